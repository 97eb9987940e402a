/*
 * Renders an inner feather as a grayscale mask. Each pixel with alpha above 0.1 becomes a gray
 * level, also used as its alpha, that falls as more of its square neighbourhood is transparent or
 * off the texture. All other pixels pass through unchanged. onInit looks up the two uniform
 * locations, then onInitialized uploads the stored value and accuracy through the setters, so
 * constructor arguments take effect only at that point.
 */
package com.welroza.mediaeditor.editor.filter.matting;

import android.opengl.GLES20;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class GPUImageFeather2Filter extends GPUImageFilter {

    private int valueId;
    /**
     * Default 5.0; it sets both the neighbourhood half-width, counted in accuracy steps, and the
     * divisor 1.5*value*value.
     */
    private float value = 0.05f*100;
    private int accuracyId;
    private float accuracy = 0.005f;

    /**
     * Starting from 1, the shader counts neighbours that are off-texture or have alpha under 0.1,
     * stepping by accuracy across a square of half-width value*accuracy, which gives about 2*value
     * samples per axis. It then divides the count by 1.5*value*value. With the defaults (value 5,
     * and accuracy 0.0005 after setAccuracy), the half-width is 0.0025 and about 100 samples are
     * taken. A pixel with no such neighbours gets 1 - 1/37.5 ≈ 0.97.
     */
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float value;" +
            "uniform highp float accuracy;" +

            "void main()\n" +
            "{" +
            "   highp vec4 base = texture2D(inputImageTexture, textureCoordinate);" +

            "   highp float x = 0.0;" +
            "   highp float y = 0.0;" +

            "   if(base.a > 0.1){" +

            "        highp float all = (value * value  * 1.5);" +
            "       highp float al = 1.0;" +

            "       for(x=textureCoordinate.x - value * accuracy ; x<textureCoordinate.x + value * accuracy ; x = x + accuracy){" +
            "            for(y=textureCoordinate.y - value * accuracy;y<textureCoordinate.y + value * accuracy;y = y + accuracy){" +

            "               if (x<0.0 || y<0.0 || x>1.0||y>1.0){" +
            "                   al = al + 1.0;" +
            "               }else{" +
            "                   highp vec2 coordinate = vec2(x,y);" +
            "                   highp vec4 color = texture2D(inputImageTexture, coordinate);" +
            "                   if (color.a < 0.1){" +
            "                       al =  al + 1.0;" +
            "                   }" +
            "               }" +

            "             }" +
            "       }" +
            "     al = 1.0 -  (al / all);" +

            "     base.r = al;" +
            "     base.g = al;" +
            "     base.b =  al;" +
            "     base.a = al;" +
            "   }" +
            "   gl_FragColor = base;\n" +
            "}";

    public GPUImageFeather2Filter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * The arguments are only stored here; they reach the shader when onInitialized passes them to
     * the setters.
     */
    public GPUImageFeather2Filter(float value, float accuracy){
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        this.value = value;
        this.accuracy = accuracy;
    }

    @Override
    public void onInit() {
        super.onInit();
        valueId = GLES20.glGetUniformLocation(getProgram(),"value");
        accuracyId = GLES20.glGetUniformLocation(getProgram(),"accuracy");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setValue(value);
        setAccuracy(accuracy);
    }

    public void setValue(float value){
        this.value = value;
        setFloat(valueId,value);
    }

    public void setAccuracy(float accuracy){
        this.accuracy = accuracy;
        // The shader receives a tenth of the stored accuracy, so the default 0.005 samples in
        // steps of 0.0005 texture units. The field keeps the undivided value, which onInitialized
        // sends back through here.
        setFloat(accuracyId,accuracy/10);
    }
}
