/*
 * init runs onInit, which compiles the program and looks up its locations, then the onInitialized
 * hook, where subclasses queue their default uniforms. Callers on any thread hand GL work to
 * runOnDraw. onDraw binds the program, drains that queue, and only then draws the quad, so queued
 * uniforms land on this program. destroy deletes the program and clears mIsInitialized, after
 * which a queued setter rebuilds it through ifNeedInit. Subclasses hook in at onInit,
 * onInitialized, onDrawArraysPre and onDestroy.
 */
package com.welroza.mediaeditor.editor.filter.gpuimage;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * Base filter of the engine, after GPUImage's GPUImageFilter: one program drawing the input
 * texture on a quad. Shaders stay writable until onInit, the filter can be closed (isOpen), knows
 * the size of its source image, and draws through onPreDraw into the framebuffer the caller bound.
 * Uniform setters are queued and run on the GL thread at the next draw.
 */
public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * FIFO of GL work, guarded by its own monitor: filled from any thread and emptied on the GL
     * thread at each draw.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<>();
    protected String mVertexShader;
    protected String mFragmentShader;
    /**
     * These handles are set in onInit and are 0 until then; the location lookups give -1 for names
     * the shaders lack.
     */
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;
    /**
     * Set only by onOutputSizeChanged; 0 until it is called.
     */
    protected int mOutputWidth;
    protected int mOutputHeight;
    /**
     * True from onInit until destroy. While false, onDraw drains the queue but draws nothing.
     */
    protected boolean mIsInitialized;
    private boolean mIsOpen = true;
    /**
     * Size of the source image this filter shows, set through setSize; 0 until known.
     */
    public int imageWidth;
    public int imageHeight;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(final String vertexShader, final String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    public void init() {
        // Order matters: onInitialized may queue uniforms that use the locations onInit found.
        onInit();
        onInitialized();
    }

    public void onInit() {
        mGLProgId = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        mIsInitialized = true;
    }

    public void onInitialized() {
    }

    public void ifNeedInit() {
        // Every queued setter calls this, so a value set after destroy rebuilds the program first.
        if (!mIsInitialized) init();
    }

    public final void destroy() {
        mIsInitialized = false;
        GLES20.glDeleteProgram(mGLProgId);
        // Runs after the program is deleted; subclasses free their own GL objects here.
        onDestroy();
    }

    public void onDestroy() {
    }

    public void onOutputSizeChanged(final int width, final int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * Size of the source image; subclasses pass it on to their children.
     */
    public void setSize(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * Draws this filter for frame indexFps into targetFrameBuffer, which the caller has bound.
     * Filters that prepare other inputs first (children, decoded frames) override this.
     */
    public void onPreDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer,
                          int targetFrameBuffer, int indexFps) {
        onDraw(textureId, cubeBuffer, textureBuffer);
    }

    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        // The program is bound before the queue runs, so the glUniform calls inside the tasks
        // target this program.
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return;
        }
        // The position is reset to 0 so GL reads each buffer from its first vertex, two floats per
        // vertex.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        // NO_TEXTURE skips the bind and leaves unit 0 as it was.
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        // Hook between the standard setup and the draw; the two-input filters bind their second
        // texture on unit 3 here.
        onDrawArraysPre();
        // Four vertices as a strip make the two triangles of the full quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        // This unbinds on the active unit, which is unit 3 when onDrawArraysPre switched it.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    protected void onDrawArraysPre() {
    }

    protected void runPendingOnDrawTasks() {
        // The lock is held while tasks run, so runOnDraw from another thread waits. A task that
        // queues another on this thread reenters the monitor, and the new task runs in the same
        // loop.
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public void setOpen(boolean open) {
        mIsOpen = open;
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    public int getProgram() {
        return mGLProgId;
    }

    protected void setInteger(final int location, final int intValue) {
        runOnDraw(() -> {
            // The value is captured now and applied at the next draw; ifNeedInit first builds the
            // program if it does not exist.
            ifNeedInit();
            GLES20.glUniform1i(location, intValue);
        });
    }

    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(() -> {
            ifNeedInit();
            GLES20.glUniform1f(location, floatValue);
        });
    }

    protected void setFloatVec2(final int location, final float[] arrayValue) {
        runOnDraw(() -> {
            ifNeedInit();
            // FloatBuffer.wrap shares the array, so any change made to it before the draw is what
            // gets sent.
            GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(arrayValue));
        });
    }

    protected void setFloatVec3(final int location, final float[] arrayValue) {
        runOnDraw(() -> {
            ifNeedInit();
            GLES20.glUniform3fv(location, 1, FloatBuffer.wrap(arrayValue));
        });
    }

    protected void setFloatVec4(final int location, final float[] arrayValue) {
        runOnDraw(() -> {
            ifNeedInit();
            GLES20.glUniform4fv(location, 1, FloatBuffer.wrap(arrayValue));
        });
    }

    protected void setFloatArray(final int location, final float[] arrayValue) {
        runOnDraw(() -> {
            ifNeedInit();
            // The count is the array length, so a 4-element array fills uniform floats 0 to 3.
            GLES20.glUniform1fv(location, arrayValue.length, FloatBuffer.wrap(arrayValue));
        });
    }

    protected void setPoint(final int location, final PointF point) {
        // x and y are copied now, so later changes to the PointF are not seen, unlike with the
        // array setters.
        final float[] vec2 = {point.x, point.y};
        runOnDraw(() -> {
            ifNeedInit();
            GLES20.glUniform2fv(location, 1, vec2, 0);
        });
    }

    protected void setUniformMatrix3f(final int location, final float[] matrix) {
        runOnDraw(() -> {
            ifNeedInit();
            // false means no transpose, so the array must already be column-major.
            GLES20.glUniformMatrix3fv(location, 1, false, matrix, 0);
        });
    }

    protected void setUniformMatrix4f(final int location, final float[] matrix) {
        runOnDraw(() -> {
            ifNeedInit();
            GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
        });
    }

    /**
     * Queues work for the GL thread; it runs at the start of the next onDraw.
     */
    public void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            // Appended at the tail; tasks run in the order they were queued.
            mRunOnDraw.addLast(runnable);
        }
    }
}
