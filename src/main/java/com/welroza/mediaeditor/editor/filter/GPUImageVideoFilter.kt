/*
 * Plays a video into a texture and blends it into the filter chain. A SurfaceTexture is built on
 * the texture from sTextureRender, and videoHandle decodes frames into a Surface made from it.
 * Each onPreDraw binds a framebuffer of its own, lets videoHandle and sTextureRender draw the
 * frame into texturesBuffersId, and may read the pixels back into bitmaps for callbacks. It then
 * rebinds the caller's framebuffer suBuffId and passes the texture to the parent as its second
 * source. GL ids hold -1 when nothing is allocated, and every GL call here needs the filter's GL
 * thread.
 */
package com.welroza.mediaeditor.editor.filter

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLES20.*
import android.view.Surface

import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.handle.TimeHandle
import com.welroza.mediaeditor.editor.handle.VideoHandle
import com.welroza.mediaeditor.editor.video.STextureRender

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * VideoFilter
 * 主要是解码为纹理，然后放置到渲染队列，进行画面的渲染
 */
class GPUImageVideoFilter(
    var path: String,
    val mediaFilter: MediaFilter,
    var joinFps: Int = 0,
    var resetSize: Float = 0F,
) :
    MyImageAlphaBlendFilter(mediaFilter) {
    /**
     * Setting null also drops fpsBitmap, so the next listener's first read makes a new bitmap.
     */
    var onFpsBitmap: ((Bitmap, Int) -> Unit)? = null
        set(value) {
            field = value
            if (value == null) {
                fpsBitmap = null
            }
        }
    /**
     * Reused between frames: while the size stays the same, each frame is copied into this one
     * instance and handed to onFpsBitmap again.
     */
    private var fpsBitmap: Bitmap? = null
    var videoHandle = VideoHandle(mediaFilter, this, path, null, resetSize)
    var surface: Surface? = null
    private val TAG = "GPUImageVideoFilter"
    private val sTextureRender = STextureRender()
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * -1 means not allocated; destroyBuff and onPreDraw test for it.
     */
    private var frameBuffersId = -1
    private var texturesBuffersId = -1
    var indexFps = 0
    private var isCycle = false
    var initTimeHandle: TimeHandle? = null
    var onInitComplete: ((Int) -> Unit)? = null
    var isPlayAudio = true
        set(value) {
            field = value
            videoHandle.isPlayAudio = isPlayAudio
        }

    /**
     * Creates one framebuffer whose colour attachment 0 is an RGBA texture of outputWidth x
     * outputHeight. Both are unbound at the end so that later GL calls don't draw into them by
     * accident.
     */
    private fun initBuffer() {
        val frameBuffers = IntArray(1)
        val textures = IntArray(1)

        glGenFramebuffers(1, frameBuffers, 0)
        glGenTextures(1, textures, 0)

        frameBuffersId = frameBuffers[0]
        texturesBuffersId = textures[0]

        glBindTexture(GL_TEXTURE_2D, texturesBuffersId)

        // Null data only reserves storage; the contents stay undefined until the first frame is
        // drawn.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, outputWidth, outputHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, null)
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR.toFloat())//滤波方式
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR.toFloat())
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE.toFloat()) // 环绕方式
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE.toFloat())

        //将texture附加到framebuffer的某个附属面
        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffersId)
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texturesBuffersId, 0)

        glBindTexture(GL_TEXTURE_2D, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
    }

    /**
     * Deletes only ids that exist and resets them to -1, so a second call does nothing.
     */
    private fun destroyBuff() {
        if (texturesBuffersId != -1) {
            GLES20.glDeleteTextures(1, intArrayOf(texturesBuffersId), 0)
            texturesBuffersId = -1
        }
        if (frameBuffersId != -1) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(frameBuffersId), 0)
            frameBuffersId = -1
        }
    }

    /**
     * The texture size is fixed when it is allocated, so a resize has to delete and rebuild both
     * objects.
     */
    override fun onOutputSizeChanged(width: Int, height: Int) {
        super.onOutputSizeChanged(width, height)
        destroyBuff()
        initBuffer()
    }

    /**
     * The SurfaceTexture wraps sTextureRender's texture after surfaceCreated, and updateVideo then
     * hands a Surface over it to the decoder.
     */
    private fun initVideoDecode() {
        sTextureRender.surfaceCreated()
        val textureId = sTextureRender.textureId
        surfaceTexture = SurfaceTexture(textureId)
        updateTexImage()
        updateVideo()
    }

    /**
     * The first call wraps surfaceTexture in a Surface and initialises videoHandle, passing
     * joinFps only when it is positive. Later calls reuse that surface and point the handle at the
     * current path.
     */
    fun updateVideo() {
        if (!videoHandle.isInit) {
            surface = Surface(surfaceTexture)
            if (joinFps > 0) {
                videoHandle.joinFps = joinFps
            }
            videoHandle.initVideo(surface!!)
        } else {
            videoHandle.updateVideo(path, surface!!)
        }
    }

    /**
     * Throws if initVideoDecode has not yet created surfaceTexture.
     */
    fun updateTexImage() {
        surfaceTexture!!.updateTexImage()
    }

    override fun onInitialized() {
        super.onInitialized()
        // The null check stops repeated initialisation from creating a second SurfaceTexture and
        // decoder surface.
        if (surfaceTexture == null) {
            initVideoDecode()
        }
    }

    override fun onPreDraw(
        textureId: Int,
        cubeBuffer: FloatBuffer,
        textureBuffer: FloatBuffer,
        suBuffId: Int,
        indexFps: Int,
    ) {
        if (frameBuffersId == -1) {
            initBuffer()
        }
        //输出到纹理frameBuffersId
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
        // From here on, drawing goes into texturesBuffersId instead of the caller's target.
        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffersId)
        videoHandle.draw()

        sTextureRender.drawFrame(surfaceTexture, false)
        // save() runs only when onSaveFun is set, because a safe call skips evaluating its
        // argument. It reads the offscreen framebuffer still bound here, so it captures the video
        // layer alone.
        onSaveFun?.invoke(save())
        if (onFpsBitmap != null) {
            outToBitmap()//这一步高耗时
            if (fpsBitmap != null && onFpsBitmap != null) {
                onFpsBitmap?.invoke(fpsBitmap!!, indexFps)
            }
        }
        //恢复到原frameBuffer
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
        // Restores the caller's framebuffer before the parent blend draws.
        glBindFramebuffer(GL_FRAMEBUFFER, suBuffId)

        // The parent blends this freshly drawn texture as its second source.
        mFilterSourceTexture2 = texturesBuffersId
        super.onPreDraw(textureId, cubeBuffer, textureBuffer, suBuffId, indexFps)
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyBuff()
        videoHandle.onDestroy()
        surface?.release()
    }

    /**
     * Allocates a new bitmap on every call, at 4 bytes per pixel: 1280x720 gives 3,686,400 bytes.
     * GL returns rows bottom first, and they fill the bitmap top first. Its RGBA bytes match
     * ARGB_8888's in-memory order.
     */
    private fun save(): Bitmap {
        val buf = ByteBuffer.allocateDirect(outputWidth * outputHeight * 4)
        buf.order(ByteOrder.LITTLE_ENDIAN)
        buf.rewind()
        glReadPixels(0, 0, outputWidth, outputHeight, GL_RGBA, GL_UNSIGNED_BYTE, buf)
        val bmp: Bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        buf.rewind()
        bmp.copyPixelsFromBuffer(buf)
        return bmp
    }

    /**
     * The same readback as save, but into fpsBitmap, which is reused.
     */
    private fun outToBitmap() {
        val buf = ByteBuffer.allocateDirect(outputWidth * outputHeight * 4)
        buf.order(ByteOrder.LITTLE_ENDIAN)
        buf.rewind()
        glReadPixels(0, 0, outputWidth, outputHeight, GL_RGBA, GL_UNSIGNED_BYTE, buf)
        // The bitmap is created again whenever the output size differs from its own.
        if (fpsBitmap?.width != outputWidth || fpsBitmap?.height != outputHeight) {
            fpsBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        }
        buf.rewind()
        fpsBitmap?.copyPixelsFromBuffer(buf)
    }
}
