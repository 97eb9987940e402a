package com.welroza.mediaeditor.editor.filter.gpuimage;

import android.opengl.GLES20;

/**
 * Two-input filter whose shader mixes by the uniform mixturePercent (1 by default). The second
 * input is addTexture when one is set (e.g. the output of child filters), otherwise the uploaded
 * bitmap.
 */
public class GPUImageMixBlendFilter extends GPUImageTwoInputFilter {
    /**
     * Texture drawn as the second input; -1 until set.
     */
    public int addTexture = -1;
    private int mMixLocation;
    private float mMix = 1f;

    public GPUImageMixBlendFilter(String fragmentShader) {
        super(fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        mMixLocation = GLES20.glGetUniformLocation(getProgram(), "mixturePercent");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(mMixLocation, mMix);
    }

    public void setCoordinateX(float coordinateX) {
        this.coordinateX = coordinateX;
    }

    public void setCoordinateY(float coordinateY) {
        this.coordinateY = coordinateY;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        if (addTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, addTexture);
        }
    }
}
