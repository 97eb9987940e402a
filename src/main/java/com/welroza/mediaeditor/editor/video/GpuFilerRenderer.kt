/*
 * Renders a frame sequence through a GPU filter chain on one dedicated EGL thread, to an on-screen
 * preview surface and optionally to an encoder input surface with per-frame presentation times.
 * Callers on other threads do not touch GL directly: they queue tasks with runSyn, and the render
 * thread drains that queue at the start of each frame, so surfaces, filters and textures are
 * created on the thread that owns the context. Each loop pass draws the frame at the current
 * index, advances the index, wraps it or stops at the total, and sleeps to hold the frame rate.
 * Tasks queued before start(surface) wait for that thread's first drain; pause, seekTo and next
 * steer the index.
 */
package com.welroza.mediaeditor.editor.video

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.view.Surface
import com.welroza.mediaeditor.editor.bean.VideoEditorBean
import com.welroza.mediaeditor.editor.filter.GPUFilterGroup
import com.welroza.mediaeditor.editor.filter.Transform
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.LinkedList

class GpuFilerRenderer(videoEditorBean: VideoEditorBean) {

    /**
     * Called on the render thread with the frame index, once before the frame is drawn
     * (onBeforeFps) and once after it is swapped (onAfterFps).
     */
    interface OnFps {
        fun onFps(currentFps: Int)
    }

    /**
     * Called on the render thread once the draw loop exits, before the filter group and EGL
     * objects are released.
     */
    interface OnEnd {
        fun onEnd()
    }

    /**
     * Unlike pause(), setting this blocks the render thread inside onDraw; clearing it wakes that
     * wait through pauseRenderObject.
     */
    var isPauseRender = false
        set(isPauseRender) {
            field = isPauseRender
            if (!isPauseRender) {
                synchronized(pauseRenderObject) { pauseRenderObject.notifyAll() }
            }
        }
    var onBeforeFps: OnFps? = null
    var onAfterFps: OnFps? = null
    var onEnd: OnEnd? = null
    /**
     * Called on the render thread each time the frame index reaches totalFps and wraps to 0,
     * whether or not the renderer then stops.
     */
    var onPlayEnd: (() -> Unit)? = null
    /**
     * Holds the single config chosen in initEGLContext; surface tasks read configs[0], so they can
     * only run after the thread has set up EGL.
     */
    private lateinit var configs: Array<EGLConfig?>
    private lateinit var videoEditorBean: VideoEditorBean
    private var renderWidth = 0
    private var renderHeight = 0
    /**
     * Preview size saved while a screenshot temporarily switches the preview to the render size;
     * zero means nothing was saved.
     */
    private var prvWidth = 0
    private var prvHeight = 0
    // Filled from any thread and drained on the render thread; each add and take locks the list.
    private val syncRunnable: MutableList<Runnable> = Collections.synchronizedList(LinkedList())
    /**
     * EGL surface for the on-screen preview; saveEGLSurface below is the encoder's. Either may be
     * null, and onDraw then skips it.
     */
    private var preEGLSurface: EGLSurface? = null
    private var preSurface: Surface? = null
    private var saveEGLSurface: EGLSurface? = null
    private var saveSurface: Surface? = null
    private var mEGLDisplay = EGL14.EGL_NO_DISPLAY
    private var mEGLContext = EGL14.EGL_NO_CONTEXT
    private var eglThread: EGLThread? = null
    /**
     * Input texture handed to the filter group each frame; setDefaultBitmap points it at
     * bgTexture.
     */
    private var defaultTexture = OpenGlUtils.NO_TEXTURE
    private var onScreenshotLister: ((Bitmap) -> Unit)? = null
    private val gpuImageFilterGroup: GPUFilterGroup = GPUFilterGroup()
    private var fps = 0f
    /**
     * Target time per frame, set in setVideoEditorBean.
     */
    private var unitFpsNs: Long = 0
    /**
     * A frame count at which the index wraps, not a rate; currentFps is the index of the next
     * frame to draw.
     */
    var totalFps: Long = 0
    var currentFps = 0
    /**
     * Keeps drawing but holds the frame index and skips the encoder surface.
     */
    var isPause = false
        private set

    /**
     * 是否重复播放
     */
    var isRepeat = true
    /**
     * When false, frames are drawn back to back with no pacing sleep.
     */
    var isWaitFpsTime = true

    /**
     * 放慢播放比例
     */
    var slowDown = 1f

    /**
     * Set only by the task queued in next().
     */
    private var isNext = false
    /**
     * Texture id for the default bitmap; it is passed back into loadTexture as the previously used
     * id on each call.
     */
    private var bgTexture = OpenGlUtils.NO_TEXTURE
    private val pauseRenderObject = Object()

    init {
        setVideoEditorBean(videoEditorBean)
    }

    /**
     * Copies sizes, rate and frame count out of the bean once; later changes to the bean are not
     * read.
     */
    private fun setVideoEditorBean(videoEditorBean: VideoEditorBean) {
        this.videoEditorBean = videoEditorBean
        renderWidth = videoEditorBean.width
        renderHeight = videoEditorBean.height
        fps = videoEditorBean.fps.toFloat()
        totalFps = videoEditorBean.totalFps.toLong()
        // Example: fps 30 gives 1,000,000,000 / 30 = 33,333,333 ns after truncation.
        unitFpsNs = (1000000000.0 / fps).toLong()
    }

    fun addFilter(gpuImageFilter: GPUImageFilter?) {
        // Handles without a filter (audio) have nothing to draw.
        runSyn { gpuImageFilter?.let { gpuImageFilterGroup.addFilter(it) } }
    }

    fun removeFilter(gpuImageFilter: GPUImageFilter?) {
        runSyn { gpuImageFilter?.let { gpuImageFilterGroup.removeFilter(it) } }
    }

    fun getFilters(): ArrayList<GPUImageFilter> {
        return gpuImageFilterGroup.filters
    }

    @Synchronized
    fun start(surface: Surface): EGLThread? {
        // A previous thread is no longer the renderer's thread: it leaves its loop, drains no new
        // task and releases its EGL objects before the new thread starts.
        val oldThread = eglThread
        eglThread = EGLThread()
        oldThread?.stopEGL()
        oldThread?.join()
        // Only queued; the task needs the display and config that the new thread creates in
        // initEGLContext before its first drain.
        addPreSurface(surface)
        eglThread!!.start()
        return eglThread
    }

    /**
     * Resumes index advance only; the thread keeps looping while paused, so nothing needs waking.
     */
    fun start() {
        isPause = false
    }

    fun pause() {
        isPause = true
    }

    /**
     * Runs directly on the caller's thread, not through the queue; screenshot calls it on the
     * render thread.
     */
    fun setPreviewSize(width: Int, height: Int) {
        gpuImageFilterGroup.setPreviewSize(width, height)
    }

    /**
     * 设置默认的bitmap
     */
    fun setDefaultBitmap(bitmap: Bitmap?, recycle: Boolean) {
        // Queued because the upload needs the GL context that is current only on the render
        // thread.
        runSyn {
            bgTexture = OpenGlUtils.loadTexture(bitmap, bgTexture, recycle)
            defaultTexture = bgTexture
        }
    }

    /**
     * Gets and initializes the default display, picks one RGBA8888 ES2 window config and creates
     * an ES 2.0 context that shares with none. A failure throws out of run() before the draw loop
     * starts.
     */
    private fun initEGLContext() {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (mEGLDisplay === EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException("unable to get EGL14 display")
        }
        val version = IntArray(2)
        // On success the major and minor version land in version[0] and version[1].
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            mEGLDisplay = null
            throw RuntimeException("unable to initialize EGL14")
        }

        val attribList = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_NONE
        )
        configs = arrayOfNulls(1)
        val numConfigs = IntArray(1)
        if (!EGL14.eglChooseConfig(
                mEGLDisplay,
                attribList,
                0,
                configs,
                0,
                configs.size,
                numConfigs,
                0
            )
        ) {
            throw RuntimeException("unable to find RGB888+recordable ES2 EGL config")
        }
        // Configure context for OpenGL ES 2.0.
        val attrib_list = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        )
        mEGLContext = EGL14.eglCreateContext(
            mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
            attrib_list, 0
        )
        if (mEGLContext == null) throw RuntimeException("null context")
    }

    /**
     * Binds the context to the surface for both draw and read; GL calls after it target that
     * surface until the next switch.
     */
    private fun makeCurrent(eglSurface: EGLSurface?) {
        if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
            throw java.lang.RuntimeException("eglMakeCurrent failed")
        }
    }

    /**
     * Swaps the preview surface in a queued task: the same Surface again is a no-op, and a
     * different one has the old EGL surface destroyed first. The new surface is left current, with
     * a viewport of renderWidth by renderHeight as they stand when the task runs.
     */
    fun addPreSurface(surface: Surface?) {
        runSyn {
            if (preSurface == surface) return@runSyn
            if (preSurface != null) {
                preSurface = null
                EGL14.eglDestroySurface(mEGLDisplay, preEGLSurface)
                preEGLSurface = null
            }
            val preSurfaceAttr = intArrayOf(
                EGL14.EGL_NONE
            )
            preEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], surface, preSurfaceAttr, 0)
            preSurface = surface
            if (preEGLSurface == null) throw RuntimeException("surface was null")
            makeCurrent(preEGLSurface)
            GLES20.glViewport(0, 0, renderWidth, renderHeight)
        }
    }

    /**
     * The sizes are stored at once, so an already queued surface task uses them for its viewport;
     * the filter group's resize waits for the render thread.
     */
    fun setRenderSize(renderWidth: Int, renderHeight: Int) {
        this.renderWidth = renderWidth
        this.renderHeight = renderHeight
        runSyn { gpuImageFilterGroup.onOutputSizeChanged(renderWidth, renderHeight) }
    }

    /**
     * Adds the encoder input surface and leaves it current; from then on each unpaused frame is
     * drawn a second time into it.
     */
    fun addSaveSurface(surface: Surface?) {
        runSyn {
            val surfaceAttr = intArrayOf(
                EGL14.EGL_NONE
            )
            saveEGLSurface =
                EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], surface, surfaceAttr, 0)
            saveSurface = surface
            if (saveEGLSurface == null) throw RuntimeException("surface was null")
            makeCurrent(saveEGLSurface)
            GLES20.glViewport(0, 0, renderWidth, renderHeight)
        }
    }

    /**
     * Queued so the surface is destroyed between frames on the render thread.
     */
    fun removePreSurface() {
        runSyn {
            preSurface = null
            EGL14.eglDestroySurface(mEGLDisplay, preEGLSurface)
            preEGLSurface = null
        }
    }

    /**
     * Does nothing without an encoder surface; an error while destroying it is ignored.
     */
    fun removeSaveSurface() {
        runSyn {
            try {
                if (saveEGLSurface != null) {
                    saveSurface = null
                    EGL14.eglDestroySurface(mEGLDisplay, saveEGLSurface)
                    saveEGLSurface = null
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Only enqueues; tasks run in the order added, on the render thread at the start of a frame or
     * at the thread's first drain.
     */
    fun runSyn(runnable: Runnable) {
        syncRunnable.add(runnable)
    }

    /**
     * Requires start(surface) to have run; the thread itself then calls onEnd and releases EGL.
     */
    fun stop() {
        eglThread!!.stopEGL()
    }

    fun getTransform(): Transform {
        return gpuImageFilterGroup.getTransform()
    }

    /**
     * Sets the next frame index without the queue; a value at or past totalFps is drawn once and
     * then wraps to 0.
     */
    fun seekTo(currentFps: Int) {
        this.currentFps = currentFps
    }

    private fun onDraw() {
        val time = System.nanoTime()
        // Blocks the whole thread until isPauseRender is cleared. pause() instead keeps drawing
        // the same frame.
        // The flag is read under the lock, so clearing it cannot slip in between the check and
        // the wait.
        synchronized(pauseRenderObject) {
            if (isPauseRender) pauseRenderObject.wait()
        }
        // After a stop, including one that woke the wait above, this frame is skipped.
        if (!eglThread!!.isRun) return
        runSyn()
        // Taken before the index moves, so both surfaces get the time of the frame being drawn.
        val presentationTimeNsec = computePresentationTimeNsec(fps, currentFps)
        if (onBeforeFps != null) onBeforeFps!!.onFps(currentFps)
        // Draws into whichever surface is current, normally the preview made current at the end of
        // the previous frame.
        gpuImageFilterGroup.onDraw(defaultTexture, false, currentFps)
        if (onScreenshotLister != null) screenshot()
        if (saveEGLSurface != null && !isPause) {
            // The encoder gets the same frame again from the last filter's texture; a frame
            // redrawn while paused is not a new video frame.
            makeCurrent(saveEGLSurface)
            gpuImageFilterGroup.onDraw(defaultTexture, true, currentFps)
            EGLExt.eglPresentationTimeANDROID(mEGLDisplay, saveEGLSurface, presentationTimeNsec)
            EGL14.eglSwapBuffers(mEGLDisplay, saveEGLSurface)
        }
        if (preEGLSurface != null) {
            makeCurrent(preEGLSurface)
            EGLExt.eglPresentationTimeANDROID(mEGLDisplay, preEGLSurface, presentationTimeNsec)
            EGL14.eglSwapBuffers(mEGLDisplay, preEGLSurface)
        }
        if (onAfterFps != null) onAfterFps!!.onFps(currentFps)
        if (!isPause) currentFps++
        if (currentFps >= totalFps) {
            currentFps = 0
            if (onPlayEnd != null) {
                onPlayEnd!!.invoke()
            }
            if (!isRepeat) {
                eglThread!!.stopEGL()
            }
        }
        val costTime = System.nanoTime() - time
        if (isWaitFpsTime) {
            // Only the time left after the frame's own work is slept, divided by slowDown: at 25
            // fps a 10 ms frame leaves 30,000,000 ns, and slowDown 2 makes that 15 ms.
            val sleep = unitFpsNs - costTime
            if (sleep > 0) Thread.sleep((sleep / slowDown).toLong() / 1000000)
        }
        if (isNext) {
            isNext = false
            pause()
        }
    }

    /**
     * Steps one frame while paused: the task clears isPause, that frame advances the index, and
     * onDraw pauses again at its end.
     */
    fun next() {
        runSyn {
            isNext = true
            start()
        }
    }

    private fun runSyn() {
        // Stops draining once the thread is stopped, and the remaining tasks stay queued. Only the
        // renderer's one thread drains; the list locks itself, not the task while it runs.
        while (syncRunnable.size > 0) {
            if (!eglThread!!.isRun) return
            syncRunnable.removeAt(0).run()
        }
    }

    /**
     * Creates EGL, runs the draw loop, then tears down the filters and EGL on this same thread,
     * the one the context is current on.
     */
    inner class EGLThread : Thread() {
        /**
         * Written from other threads through stopEGL and read by the loop, hence volatile.
         */
        @Volatile
        var isRun = false

        fun stopEGL() {
            // Clearing isPauseRender first wakes a thread blocked in onDraw so it can see isRun
            // false and leave.
            isPauseRender = false
            isRun = false
        }

        override fun run() {
            // A second run of the same thread object returns at once.
            if (isRun) return
            isRun = true
            initEGLContext()
            // Drains before onInit so queued surface tasks make a surface current before the
            // filter group initializes.
            runSyn()
            gpuImageFilterGroup.onInit()
            gpuImageFilterGroup.onOutputSizeChanged(renderWidth, renderHeight)
            // Also ends once start(surface) installs a newer thread.
            while (isRun && eglThread === this) {
                try {
                    onDraw()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (onEnd != null) onEnd!!.onEnd()
            gpuImageFilterGroup.onDestroy()
            release()
        }
    }

    /**
     * Destroys both EGL surfaces, the context and the display connection, then resets every
     * handle. At the end of run it executes on the render thread, where eglReleaseThread unbinds
     * that thread's current context.
     */
    fun release() {
        if (mEGLDisplay !== EGL14.EGL_NO_DISPLAY) {
            if (preEGLSurface != null) EGL14.eglDestroySurface(mEGLDisplay, preEGLSurface)
            if (saveEGLSurface != null) EGL14.eglDestroySurface(mEGLDisplay, saveEGLSurface)
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(mEGLDisplay)
        }
        mEGLDisplay = EGL14.EGL_NO_DISPLAY
        mEGLContext = EGL14.EGL_NO_CONTEXT
        // A later start builds its surfaces anew on the new display.
        preEGLSurface = null
        preSurface = null
        saveEGLSurface = null
        saveSurface = null
    }

    fun printscreen(onScreenshotLister: ((Bitmap) -> Unit)?) {
        this.onScreenshotLister = onScreenshotLister
    }

    /**
     * Captures at render resolution, over two frames when needed: if the preview size differs,
     * this frame only saves it and switches the preview to the render size, and the listener,
     * still set, fires on a later frame. Once the sizes match, the transform filter's output is
     * drawn into a temporary framebuffer, read back and delivered, and the saved size is restored.
     */
    private fun screenshot() {
        if (onScreenshotLister == null) return
        if (renderWidth == gpuImageFilterGroup.previewWidth && renderHeight == gpuImageFilterGroup.previewHeight) {
            val fFrame = IntArray(1)
            val fFrameTex = IntArray(1)
            GLES20.glGenFramebuffers(1, fFrame, 0)
            GLES20.glGenTextures(1, fFrameTex, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fFrameTex[0])
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                renderWidth, renderHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR.toFloat()
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR.toFloat()
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE.toFloat()
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE.toFloat()
            )
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fFrame[0])
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, fFrameTex[0], 0
            )
            gpuImageFilterGroup.transformFilter.onDraw(
                gpuImageFilterGroup.bindTexture,
                GPUFilterGroup.vertexBuffer,
                GPUFilterGroup.flipTextureBuffer
            )
            // Four bytes per RGBA pixel: 720 by 1280 needs 3,686,400 bytes.
            val buffer = ByteBuffer.allocateDirect(
                4 * gpuImageFilterGroup.previewWidth * gpuImageFilterGroup.previewHeight
            )
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            buffer.rewind()
            val matrix = Matrix()
            // glReadPixels returns rows from the bottom up, so the copy is flipped vertically.
            matrix.setScale(1f, -1f)
            GLES20.glReadPixels(
                0, 0,
                gpuImageFilterGroup.previewWidth,
                gpuImageFilterGroup.previewHeight,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer
            )
            val bitmap = Bitmap.createBitmap(
                gpuImageFilterGroup.previewWidth,
                gpuImageFilterGroup.previewHeight,
                Bitmap.Config.ARGB_8888
            )
            buffer.rewind()
            bitmap.copyPixelsFromBuffer(buffer)
            val finalBitmap = Bitmap.createBitmap(
                bitmap, 0, 0,
                bitmap.width, bitmap.height, matrix, true
            )
            if (onScreenshotLister != null) onScreenshotLister?.invoke(finalBitmap)
            // One-shot: printscreen must be called again for another capture.
            onScreenshotLister = null
            // Restores the size saved in the else branch; with nothing saved the product is 0 and
            // the size stays.
            if (prvWidth * prvHeight > 0) setPreviewSize(prvWidth, prvHeight)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glDeleteFramebuffers(1, intArrayOf(fFrame[0]), 0)
        } else {
            prvWidth = gpuImageFilterGroup.previewWidth
            prvHeight = gpuImageFilterGroup.previewHeight
            setPreviewSize(renderWidth, renderHeight)
            gpuImageFilterGroup.onOutputSizeChanged(renderWidth, renderHeight)
        }
    }

    fun setReList() {

    }

    companion object {
        /**
         * Frame index times the frame period, computed in Float and then truncated: fps 30 and
         * frame 3 give 3 × 33,333,333.3 ≈ 100,000,000 ns.
         */
        fun computePresentationTimeNsec(fps: Float, frameIndex: Int): Long {
            val ONE_BILLION = 1000000000L
            return (frameIndex * (ONE_BILLION / fps)).toLong()
        }
    }
}
