/*
 * Keeps one program and one external texture, both made in surfaceCreated, which must run on the
 * GL thread before drawFrame. Until then program is 0 and textureId is NO_TEXTURE. getTextureId
 * exposes that texture. Each drawFrame reads the SurfaceTexture's current transform and optionally
 * flips it. It then clears the bound framebuffer and draws the quad through the fixed rotation.
 */
package com.welroza.mediaeditor.editor.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the external OES texture of a SurfaceTexture (decoder or camera output) as a full quad into
 * the bound framebuffer, using the SurfaceTexture's transform and a fixed rotation in degrees.
 */
public class STextureRender {
    /**
     * uMVPMatrix places the quad, here with only the rotation; uSTMatrix maps its UVs through the
     * SurfaceTexture transform.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\nuniform mat4 uSTMatrix;\nattribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n"
                    + "  gl_Position = uMVPMatrix * aPosition;\n  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n}\n";
    /**
     * Sampling an external texture needs this extension line and a samplerExternalOES instead of a
     * sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
                    + "varying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nvoid main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";
    // X, Y, Z, U, V per vertex, as a triangle strip.
    private static final float[] VERTICES = {
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f,
    };
    /**
     * Five floats of 4 bytes each give 20 bytes between vertices, used for both attributes.
     */
    private static final int STRIDE = 5 * 4;

    private final FloatBuffer vertices;
    private final float[] mvpMatrix = new float[16];
    private final float[] stMatrix = new float[16];
    private int program;
    private int textureId = OpenGlUtils.NO_TEXTURE;
    private int muMVPMatrixHandle;
    private int muSTMatrixHandle;
    private int maPositionHandle;
    private int maTextureHandle;

    public STextureRender() {
        this(0);
    }

    public STextureRender(int rotation) {
        // Direct, native-order storage, as GL needs for a client-side attribute array.
        vertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(VERTICES).position(0);
        // Rotation in degrees about z, fixed for this instance. For example, 90 turns the quad a
        // quarter turn counterclockwise, taking (1,0) to (0,1).
        Matrix.setRotateM(mvpMatrix, 0, rotation, 0f, 0f, 1f);
        // Identity until drawFrame overwrites it.
        Matrix.setIdentityM(stMatrix, 0);
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Draws the latest latched frame; invert flips it vertically.
     */
    public void drawFrame(SurfaceTexture st, boolean invert) {
        st.getTransformMatrix(stMatrix);
        if (invert) {
            // In the column-major matrix, entry 5 is the V scale and entry 13 its offset. For an
            // identity transform, v becomes 1 - v, so 0 maps to 1 and 1 maps to 0.
            stMatrix[5] = -stMatrix[5];
            stMatrix[13] = 1.0f - stMatrix[13];
        }
        // The whole bound framebuffer is cleared to transparent black first.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        vertices.position(0);
        GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, STRIDE, vertices);
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        // Offset 3 floats to reach the first U; the same stride then steps to each vertex's U and
        // V.
        vertices.position(3);
        GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, STRIDE, vertices);
        GLES20.glEnableVertexAttribArray(maTextureHandle);
        // Uniforms are set after glUseProgram because they apply to the program in use.
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, stMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(maPositionHandle);
        GLES20.glDisableVertexAttribArray(maTextureHandle);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Builds the program and the external texture; needs a current GL context.
     */
    public void surfaceCreated() {
        program = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        maPositionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        maTextureHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        muMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        muSTMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // The first bind to the external target fixes the texture's type for later binds.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // External textures allow no mipmaps and only clamp-to-edge wrapping, hence linear
        // filtering and these wrap modes.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
