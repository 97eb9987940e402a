package com.welroza.mediaeditor.editor.filter;

import android.opengl.GLES20;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

/**
 * Beauty filter of the photo: smooths skin while keeping edges, whitens and adds rosiness. The
 * alpha of the input (the cut-out) is kept.
 */
public class GPUImageBeauty2Filter extends GPUImageFilter {
    /**
     * Smoothing: a bilateral average over two rings of 16 samples, 4 and 8 texels out. A sample's
     * weight falls with its colour distance from the centre (exp(-40 d²): 0.1 away gives 0.67,
     * 0.3 away 0.03), so edges and features stay sharp, and with its alpha, so the transparent
     * outside of the cut-out does not bleed in. The result is mixed in by beautyLevel.
     * Whitening: the curve log(1 + (b - 1) x) / log(b) with b = 1 + 5 * brightLevel lifts the
     * mid-tones and keeps black and white; at brightLevel 1, 0.5 becomes 0.7.
     * Rosiness: moves the colour toward red (toneLevel > 0) or away from it (< 0), most in the
     * mid-tones, at most 0.08 in red.
     */
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 singleStepOffset;\n" +
            "uniform mediump float beautyLevel;\n" +
            "uniform mediump float brightLevel;\n" +
            "uniform mediump float toneLevel;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    mediump vec3 rgb = color.rgb;\n" +
            "    if (beautyLevel > 0.0) {\n" +
            "        mediump vec3 sum = rgb;\n" +
            "        mediump float total = 1.0;\n" +
            "        for (int i = 0; i < 16; i++) {\n" +
            "            highp float a = float(i) * 0.3927;\n" +
            "            highp vec2 dir = vec2(cos(a), sin(a)) * singleStepOffset * 4.0;\n" +
            "            for (int j = 1; j <= 2; j++) {\n" +
            "                lowp vec4 s = texture2D(inputImageTexture, textureCoordinate + dir * float(j));\n" +
            "                mediump vec3 d = s.rgb - rgb;\n" +
            "                mediump float w = exp(-40.0 * dot(d, d)) * s.a / float(j);\n" +
            "                sum += s.rgb * w;\n" +
            "                total += w;\n" +
            "            }\n" +
            "        }\n" +
            "        rgb = mix(rgb, sum / total, beautyLevel);\n" +
            "    }\n" +
            "    if (brightLevel > 0.0) {\n" +
            "        mediump float b = 1.0 + 5.0 * brightLevel;\n" +
            "        rgb = log(rgb * (b - 1.0) + 1.0) / log(b);\n" +
            "    }\n" +
            "    mediump float l = dot(rgb, vec3(0.299, 0.587, 0.114));\n" +
            "    rgb += toneLevel * 0.08 * 4.0 * l * (1.0 - l) * vec3(1.0, -0.4, -0.2);\n" +
            "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n" +
            "}";

    private int beautyLevelLocation = -1;
    private int brightLevelLocation = -1;
    private int toneLevelLocation = -1;
    private int singleStepOffsetLocation = -1;
    private float beautyLevel;
    private float brightLevel;
    private float toneLevel;

    public GPUImageBeauty2Filter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        beautyLevelLocation = GLES20.glGetUniformLocation(getProgram(), "beautyLevel");
        brightLevelLocation = GLES20.glGetUniformLocation(getProgram(), "brightLevel");
        toneLevelLocation = GLES20.glGetUniformLocation(getProgram(), "toneLevel");
        singleStepOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setBeautyLevel(beautyLevel);
        setBrightLevel(brightLevel);
        setToneLevel(toneLevel);
        setStepOffset();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setStepOffset();
    }

    /**
     * One texel of the output, the unit of the smoothing radius.
     */
    private void setStepOffset() {
        if (getOutputWidth() > 0 && getOutputHeight() > 0) {
            setFloatVec2(singleStepOffsetLocation, new float[]{1f / getOutputWidth(), 1f / getOutputHeight()});
        }
    }

    public float getBeautyLevel() {
        return beautyLevel;
    }

    /**
     * Skin smoothing, -1..1; 0 and below leave the image unsmoothed.
     */
    public void setBeautyLevel(float beautyLevel) {
        this.beautyLevel = Math.max(-1f, Math.min(1f, beautyLevel));
        setFloat(beautyLevelLocation, this.beautyLevel);
    }

    public float getBrightLevel() {
        return brightLevel;
    }

    /**
     * Whitening, 0..1.
     */
    public void setBrightLevel(float brightLevel) {
        this.brightLevel = Math.max(0f, Math.min(1f, brightLevel));
        setFloat(brightLevelLocation, this.brightLevel);
    }

    public float getToneLevel() {
        return toneLevel;
    }

    /**
     * Rosiness, -1..1; 0 leaves the colour as it is.
     */
    public void setToneLevel(float toneLevel) {
        this.toneLevel = Math.max(-1f, Math.min(1f, toneLevel));
        setFloat(toneLevelLocation, this.toneLevel);
    }
}
