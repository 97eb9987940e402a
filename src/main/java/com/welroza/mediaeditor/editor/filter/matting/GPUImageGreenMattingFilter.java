/*
 * Keys out green by scaling each pixel's existing alpha. Green-dominant pixels get a factor that
 * drops as green's lead over red and blue grows, while other pixels stay fully opaque. params is a
 * 0–255 strength that reaches the shader as a 0–1 multiplier; onInitialized sets it to 255, a
 * multiplier of 1.
 */
package com.welroza.mediaeditor.editor.filter.matting;

import android.opengl.GLES20;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class GPUImageGreenMattingFilter extends GPUImageFilter {
    /**
     * The raw factor is boosted by 1.2 and clamped to 255, and anything below 1 becomes fully
     * transparent. With multiplier 1, pixel (100,150,100) gives (255-100)*1.2 = 186, so about 73%
     * of its alpha survives. Pure green gives -306 and is removed, while a non-green pixel reaches
     * 306 and is clamped to fully kept.
     */
    public static final String MATTING_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform mediump float params;" +
            "uniform mediump vec4 bgColor;" +
            "void main()\n" +
            "{\n" +
            "   mediump vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   mediump  float r = color.r*255.0;\n" +
            "   mediump  float g = color.g*255.0;\n" +
            "   mediump float b = color.b*255.0;\n" +
            "   mediump float alpha = 0.0;\n" +
            "   mediump vec4 blend;\n\n" +

            "if(color.a < 0.1)\n" +
            "{\n" +
            "alpha = 0.0;\n" +
            "}\n" +
            "else\n" +
            "{\n" +
            "if (g >b && g >r)\n" +
            "{\n" +
            "alpha = g*2.0 - (r + b);\n" +
            "alpha = (255.0 - alpha) * params;\n" +

            "}\n" +
            "else\n" +
            "{\n" +
            "alpha = 255.0;\n" +
            "}\n\n" +

            "alpha = 1.2 * alpha;\n\n" +

            "if (alpha >255.0)\n" +
            "{\n" +
            "alpha = 255.0;\n" +
            "}\n" +

            "if (alpha < 1.0)\n" +
            "{\n" +
            "alpha = 0.0;\n" +
            "}\n\n" +

            "alpha = alpha / 255.0;\n" +
            "}\n\n" +

            "gl_FragColor = vec4(color.r, color.g, color.b,color.a * alpha);" +
            "}";


    private int paramsId;

    private float[] alphaColor = new float[4];

    public GPUImageGreenMattingFilter() {
        super(NO_FILTER_VERTEX_SHADER, MATTING_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        paramsId = GLES20.glGetUniformLocation(getProgram(),"params");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setParams(255);
    }

    /**
     * Dividing by 255 means setParams(127.5) halves the green-pixel factor: the pixel above then
     * keeps 155*0.5*1.2/255 ≈ 36% of its alpha.
     */
    public void setParams(float params) {
        setFloat(paramsId,params/255.0f);
    }

}
