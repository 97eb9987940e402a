/*
 * Keys out green backgrounds. The shader turns green's lead over red and blue into an alpha and
 * pulls spilled green down to the red-blue average. It then reshapes that alpha with a gain,
 * contrast and brightness curve driven by params and cuts it against floor. onInit finds both
 * uniform locations, onInitialized pushes the stored params and floor, and each setter stores and
 * uploads its value.
 */
package com.welroza.mediaeditor.editor.filter.matting;

import android.opengl.GLES20;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class GPUImageGreenFilter extends GPUImageFilter {
    /**
     * Worked example with params 1 and floor 0.05: pixel (100,150,100) has green excess 2*150-200
     * = 100, so alpha starts at 155/255 ≈ 0.61. The gain step gives about 137, contrast gives
     * 137+(137-200) ≈ 74, brightness gives 74+255*74/256 ≈ 147, so the final alpha is about 0.58,
     * and green drops to 100. A gray pixel ends at alpha 1. Pixels whose source alpha is under 0.1
     * get alpha 0 but keep their RGB, and the output alpha replaces rather than scales the source
     * alpha.
     */
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;" +
            "uniform sampler2D inputImageTexture;" +
            "uniform mediump float params;" +
            "uniform mediump float floor;" +
            "void main()" +
            "{" +
            "    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);" +

            "    highp float r = color.r*255.0;" +
            "    highp float g = color.g*255.0;" +
            "    highp float b = color.b*255.0;" +
            "    highp float alpha = 0.0;" +

            "    if(color.a < 0.1){" +
            "        alpha = 0.0;" +
            "    }else{" +
            "        if (g >b && g >r){" +
            "            alpha = g*2.0 - (r + b);" +
            "            alpha = 255.0 - alpha;" +
            "        }else{" +
            "            alpha = 255.0;" +
            "        }" +
            "        if (alpha >255.0){" +
            "            alpha = 255.0;" +
            "        }" +

            "        if (alpha < 1.0){" +
            "            alpha = 1.0;" +
            "        }" +

            "        highp float diffrb = (color.b + color.r) / 2.0;" +
            "        if (color.g > diffrb)" +
            "        {" +
            "            color.g = (color.r + color.b) / 2.0; " +
            "        }" +

            "        alpha = alpha / 255.0; " +

            "        highp float alphaGain = 255.0*pow(alpha, 1.25 / params); " +

            "        highp float alphaContrast = 0.0; " +
            "        alphaContrast = alphaGain + (alphaGain - 200.0)*params; " +

            "        highp float alphaBrightness = alphaContrast + 255.0*pow(alphaContrast / 256.0, 1.0 / params); " +
            "        alpha = alphaBrightness / 255.0; " +

            "        if (alpha > 0.9){" +
            "            alpha = 1.0;" +
            "         }" +

            "        if (alpha < floor){" +
            "            alpha = 0.0;" +
            "         }" +

            "    }" +

            "    gl_FragColor = vec4(color.r, color.g, color.b, alpha);" +
            "}";

    private int paramsId;
    /**
     * Default 1. It must not be 0, because the shader divides both curve exponents by it; it also
     * scales the contrast step.
     */
    private float params = 1f;

    private int floorId;
    /**
     * Cut-off on the 0..1 alpha scale: after the curve, any alpha below it becomes 0.
     */
    private float floor = 0.05f;

    public GPUImageGreenFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }

    @Override
    public void onInit() {
        super.onInit();
        paramsId = GLES20.glGetUniformLocation(getProgram(),"params");
        floorId = GLES20.glGetUniformLocation(getProgram(),"floor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setParams(params);
        setFloorLevel(floor);
    }

    public void setParams(float params) {
        this.params = params;
        setFloat(paramsId,params);
    }

    public void setFloorLevel(float floor){
        this.floor = floor;
        setFloat(floorId,floor);
    }
}
