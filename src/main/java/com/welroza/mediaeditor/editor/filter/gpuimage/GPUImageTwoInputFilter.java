package com.welroza.mediaeditor.editor.filter.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Filter with a second texture, sampled as inputImageTexture2 on texture unit 3 through its own
 * coordinates (inputTextureCoordinate2). The second texture is a bitmap uploaded on the GL thread;
 * its coordinates can be rotated about the overlay placed at coordinateX/Y with the set width and
 * height.
 */
public class GPUImageTwoInputFilter extends GPUImageFilter {
    private static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";
    private static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };

    protected int mFilterSecondTextureCoordinateAttribute;
    protected int mFilterInputTextureUniform2;
    protected int mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    protected FloatBuffer mTexture2CoordinatesBuffer;
    private Bitmap mBitmap;
    /**
     * -90 swaps the axes of the overlay (the callers then also swap their coordinates).
     */
    protected int defaultAngle = 0;
    protected float coordinateX = 0f;
    protected float coordinateY = 0f;
    private float overlayWidth = 1f;
    private float overlayHeight = 1f;

    public GPUImageTwoInputFilter(String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    public GPUImageTwoInputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        setTexture2Coordinates(TEXTURE_NO_ROTATION);
    }

    @Override
    public void onInit() {
        super.onInit();
        mFilterSecondTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        mFilterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
    }

    /**
     * A bitmap set before the program existed is uploaded again for it.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        if (mBitmap != null && !mBitmap.isRecycled()) {
            setBitmap(mBitmap);
        }
    }

    /**
     * Null or recycled bitmaps are ignored. The upload runs on the GL thread on unit 3 and reuses
     * the texture already made.
     */
    public void setBitmap(final Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        mBitmap = bitmap;
        runOnDraw(() -> {
            if (mBitmap.isRecycled()) return;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            mFilterSourceTexture2 = OpenGlUtils.loadTexture(mBitmap, mFilterSourceTexture2, false);
        });
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture2}, 0);
        mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture2);
        GLES20.glUniform1i(mFilterInputTextureUniform2, 3);
        mTexture2CoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mFilterSecondTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0,
                mTexture2CoordinatesBuffer);
    }

    /**
     * Overlay width as a fraction of the output; used as the rotation pivot's offset.
     */
    public void setWidth(float width) {
        overlayWidth = width;
    }

    public void setHeight(float height) {
        overlayHeight = height;
    }

    /**
     * Rotates the second texture's coordinates by radian about a pivot built from coordinateX/Y
     * plus half the overlay size, in output pixels. At 0 the coordinates are the unrotated ones.
     */
    public void rotate(float radian) {
        float outputWidth = getOutputWidth();
        float outputHeight = getOutputHeight();
        if (defaultAngle == -90) {
            outputWidth = getOutputHeight();
            outputHeight = getOutputWidth();
        }
        double sin = Math.sin(radian);
        double cos = Math.cos(radian);
        float xx = (float) (coordinateX * cos - coordinateY * sin) / getOutputWidth();
        float yy = (float) (coordinateX * sin + coordinateY * cos) / getOutputHeight();
        float x1 = (xx + overlayWidth / 2) * outputWidth;
        float y1 = (yy + overlayHeight / 2) * outputHeight;
        float i1X = -x1;
        float i1Y = -y1;
        float i2X = outputWidth - x1;
        float i3Y = outputHeight - y1;
        float[] c = new float[8];
        c[4] = (float) (i1X * cos - i1Y * sin + x1) / outputWidth;
        c[5] = (float) (i1X * sin + i1Y * cos + y1) / outputHeight;
        c[6] = (float) (i2X * cos - i1Y * sin + x1) / outputWidth;
        c[7] = (float) (i2X * sin + i1Y * cos + y1) / outputHeight;
        c[0] = (float) (i1X * cos - i3Y * sin + x1) / outputWidth;
        c[1] = (float) (i1X * sin + i3Y * cos + y1) / outputHeight;
        c[2] = (float) (i2X * cos - i3Y * sin + x1) / outputWidth;
        c[3] = (float) (i2X * sin + i3Y * cos + y1) / outputHeight;
        if (defaultAngle == -90) {
            c = new float[]{c[4], c[5], c[0], c[1], c[6], c[7], c[2], c[3]};
        }
        setTexture2Coordinates(c);
    }

    private void setTexture2Coordinates(float[] coordinates) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coordinates.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coordinates).flip();
        mTexture2CoordinatesBuffer = buffer;
    }
}
