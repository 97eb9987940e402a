/*
 * Fades alpha toward each texture border. Within a band of width 0.001*value from an edge, alpha
 * is multiplied by the pixel's distance to that edge divided by the band width, so a corner pixel
 * near two edges gets both factors. No default is uploaded, so until setValue runs the uniform
 * keeps GL's link-time zero, which puts no pixel inside a band and leaves the image unchanged.
 */
package com.welroza.mediaeditor.editor.filter.matting;

import android.opengl.GLES20;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class GPUImageFeatherFilter extends GPUImageFilter {

    /**
     * Location of the "value" uniform, the feather width; setValue uploads to it.
     */
    private int valueId;

    /**
     * Each test shifts the coordinate by the band width and checks whether it leaves the 0..1
     * range; only alpha is scaled and RGB is untouched. For example, with value 50 the band is
     * 0.05, so a pixel at x = 0.01 keeps 0.01/0.05 = 20% of its alpha.
     */
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float value;" +
            "void main()\n" +
            "{" +
            "   highp vec4 base = texture2D(inputImageTexture, textureCoordinate);" +
            "   highp float i = 0.0;" +
            "   highp float accuracy = 0.001;" +

            "       highp vec2 coordinate = vec2(textureCoordinate.x - accuracy * value,textureCoordinate.y);" +
            "       if(coordinate.x < 0.0){" +
            "           base.a =  base.a * (textureCoordinate.x) / (accuracy * value);" +
            "       }" +
            "       coordinate = vec2(textureCoordinate.x + accuracy * value,textureCoordinate.y);" +
            "       if(coordinate.x > 1.0){" +
            "           base.a =  base.a * (1.0 - textureCoordinate.x) / (accuracy * value);" +
            "       }" +
            "       coordinate = vec2(textureCoordinate.x,textureCoordinate.y + accuracy * value);" +
            "       if(coordinate.y > 1.0){" +
            "           base.a =  base.a * (1.0  - textureCoordinate.y) / (accuracy * value);" +
            "       }" +
            "       coordinate = vec2(textureCoordinate.x,textureCoordinate.y - accuracy * value);" +
            "       if(coordinate.y < 0.0){" +
            "          base.a =  base.a * (textureCoordinate.y) / (accuracy * value);" +
            "       }" +
            "   gl_FragColor = base;\n" +
            "}";

    public GPUImageFeatherFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        valueId = GLES20.glGetUniformLocation(getProgram(),"value");
    }

    /**
     * The value only goes to the shader; no field keeps it, so there is nothing for a later
     * initialisation to re-send.
     */
    public void setValue(float value){
        setFloat(valueId,value);
    }
}
