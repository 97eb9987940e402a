/*
 * Runs the enabled image filters off-screen, one after another, by alternating between two
 * framebuffer-backed textures, then draws the last result through the transform filter at preview
 * size. onOutputSizeChanged sizes those textures, the filters and the transform. setPreviewSize
 * sets the on-screen viewport and is queued to the transform for the next draw. onDraw either runs
 * the whole chain or, with isCopy, only redraws the texture the chain would end in. The quad
 * buffers live in the companion and are shared by every instance.
 */
package com.welroza.mediaeditor.editor.filter

import android.opengl.GLES20
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilterGroup
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class GPUFilterGroup {
    var filters: ArrayList<GPUImageFilter>
    /**
     * Always runs last and reads the final off-screen texture; getTransform exposes it through the
     * Transform type.
     */
    val transformFilter = TransformFilter()
    fun getTransform(): Transform {
        return transformFilter
    }

    /**
     * Ids are -1 when nothing is allocated; allocation and deletion test only the first id of each
     * pair.
     */
    private var textureBufferId = -1
    private var textureBufferId2 = -1
    private var frameBuffId = -1
    private var frameBuffId2 = -1

    var width: Int = 0
    var height: Int = 0
    /**
     * width and height are still 0 at this point, so the preview size starts at 0x0 until
     * setPreviewSize or onOutputSizeChanged runs.
     */
    var previewWidth: Int = width
    var previewHeight: Int = height

    /**
     * Each new instance writes the same constant data into the shared companion buffers and
     * rewinds them to position 0.
     */
    init {
        filters = ArrayList()
        textureBuffer = ByteBuffer.allocateDirect(textureCoordinate.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        textureBuffer.put(textureCoordinate).position(0)
        flipTextureBuffer = ByteBuffer.allocateDirect(flipTextureCoordinate.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        flipTextureBuffer.put(flipTextureCoordinate).position(0)
        vertexBuffer = ByteBuffer.allocateDirect(vertexCoordinate.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        vertexBuffer.put(vertexCoordinate).position(0)
        flipVertexBuffer = ByteBuffer.allocateDirect(flipVertexCoordinate.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
        flipVertexBuffer.put(flipVertexCoordinate).position(0)
    }

    /**
     * runOnDraw defers the transform update to the draw pass, which keeps the GL work on the
     * thread that draws.
     */
    fun setPreviewSize(width: Int, height: Int) {
        this.previewWidth = width
        this.previewHeight = height
        transformFilter.runOnDraw {
            transformFilter.setPreSize(
                width,
                height
            )
        }
    }

    /**
     * Replaces both textures at the new size. The preview size is re-queued only when both
     * dimensions are set; for example 0x720 gives a product of 0 and is skipped.
     */
    fun onOutputSizeChanged(width: Int, height: Int) {
        this.width = width
        this.height = height
        deleteBuff()
        initFrameBuff()
        for (filter in filters) {
            filter.onOutputSizeChanged(width, height)
        }
        transformFilter.onOutputSizeChanged(width, height)
        if (previewWidth * previewHeight > 0) {
            setPreviewSize(previewWidth, previewHeight)
        }
    }

    /**
     * A group's children are added first, each initialized and sized to the current output, and
     * the group itself is then added too. Before onOutputSizeChanged the size passed is 0x0.
     */
    fun addFilter(gpuImageFilter: GPUImageFilter) {
        if (gpuImageFilter is GPUImageFilterGroup) {
            gpuImageFilter.filters?.forEach {
                addFilter(it)
            }
        }
        if (!gpuImageFilter.isInitialized) {
            gpuImageFilter.init()
        }
        gpuImageFilter.onOutputSizeChanged(width, height)

        filters.add(gpuImageFilter)
    }

    /**
     * Removal recurses the same way, and destroy runs on each removed filter.
     */
    fun removeFilter(gpuImageFilter: GPUImageFilter) {
        if (gpuImageFilter is GPUImageFilterGroup) {
            gpuImageFilter.filters?.forEach {
                removeFilter(it)
            }
        }
        filters.remove(gpuImageFilter)
        gpuImageFilter.destroy()
    }

    fun onInit() {
        transformFilter.onInit()
    }

    /**
     * Creates two RGBA textures of width x height with linear filtering and edge clamping.
     * textures[i] becomes the colour attachment of frameBuffs[i]. Both bindings are reset to 0
     * afterwards, so the caller's GL state is left unbound.
     */
    private fun initFrameBuff() {
        val frameBuffs = IntArray(2)
        val textures = IntArray(frameBuffs.size)

        GLES20.glGenFramebuffers(2, frameBuffs, 0)
        GLES20.glGenTextures(2, textures, 0)
        for (i in frameBuffs.indices) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i])
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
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
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffs[i])
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textures[i], 0
            )
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }
        textureBufferId = textures[0]
        textureBufferId2 = textures[1]
        frameBuffId = frameBuffs[0]
        frameBuffId2 = frameBuffs[1]
    }

    /**
     * Resets only the first id of each pair, which is enough for the -1 checks in onDraw and here.
     */
    private fun deleteBuff() {
        if (textureBufferId != -1) {
            GLES20.glDeleteTextures(2, intArrayOf(textureBufferId, textureBufferId2), 0)
            textureBufferId = -1
        }
        if (frameBuffId != -1) {
            GLES20.glDeleteFramebuffers(2, intArrayOf(frameBuffId, frameBuffId2), 0)
            frameBuffId = -1
        }
    }

    fun onDestroy() {
        transformFilter.destroy()

        filters.forEach {
            it.destroy()
        }
        deleteBuff()
    }

    var bindTexture: Int = 0
    /**
     * Filter i reads bindTexture and writes frameBuffId when i is even, frameBuffId2 when odd;
     * bindTexture then becomes that buffer's texture for the next filter. For three open filters
     * the writes go to buffer 1, 2, 1, so the result is in textureBufferId. isCopy picks the same
     * texture from the count alone: odd leads to textureBufferId, even to textureBufferId2, none
     * to the input. It then draws it without running the chain.
     */
    fun onDraw(defaultTexture: Int, isCopy: Boolean, currentFps: Int) {
        // Only filters with isOpen take part, and the list is recomputed on every call.
        val openFilters = filters.filter { it.isOpen }
        // Buffers are created lazily if onOutputSizeChanged has not yet allocated them.
        if (frameBuffId == -1) {
            initFrameBuff()
        }
        // 离屏渲染
        GLES20.glViewport(0, 0, width, height)
        bindTexture = defaultTexture
        if (isCopy) {
            bindTexture =
                if (openFilters.isEmpty()) defaultTexture else if (openFilters.size % 2 == 0) textureBufferId2 else textureBufferId
            transformFilter.onDraw(bindTexture, vertexBuffer, flipTextureBuffer)
            return
        }
        var index = 0
        openFilters.forEachIndexed { i, it ->
            val i1 = i % 2

            val frameBuff = if (i1 == 0) {
                frameBuffId
            } else {
                frameBuffId2
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuff)

            GLES20.glClearColor(0f, 0f, 0f, 0f)
            // 只有第一个滤镜使用原始纹理坐标，之后的都从帧缓冲纹理读取，使用翻转坐标
            if (index++ % 2 == 0) {
                it.onPreDraw(bindTexture, vertexBuffer, textureBuffer, frameBuff,currentFps)
            } else {
                index--
                it.onPreDraw(bindTexture, vertexBuffer, flipTextureBuffer, frameBuff,currentFps)
            }
            bindTexture = if (i1 == 0) {
                textureBufferId
            } else {
                textureBufferId2
            }
        }
        // Returns to the default framebuffer so the transform draws on screen at the preview size.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, previewWidth, previewHeight)

        // 最后一层渲染，非离屏
        transformFilter.onDraw(bindTexture,vertexBuffer,flipTextureBuffer)
    }

    /**
     * These buffers are lateinit and are assigned only in an instance's init, so reading them
     * before any GPUFilterGroup exists throws.
     */
    companion object {
        lateinit var textureBuffer: FloatBuffer
        lateinit var flipTextureBuffer: FloatBuffer
        lateinit var vertexBuffer: FloatBuffer
        lateinit var flipVertexBuffer: FloatBuffer

        /**
         * Maps the bottom-left vertex to texture (0,1), which samples the source upside down
         * relative to GL's bottom-left texture origin.
         */
        private val textureCoordinate = floatArrayOf(
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
        )
        /**
         * Maps each vertex to the matching GL texture corner, with the bottom-left vertex going to
         * (0,0).
         */
        private val flipTextureCoordinate = floatArrayOf(
                0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
        )
        /**
         * Full-screen quad in triangle-strip order: bottom-left, bottom-right, top-left,
         * top-right.
         */
        private val vertexCoordinate = floatArrayOf(
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
        )
        private val flipVertexCoordinate = floatArrayOf(
            -1.0f, 1.0f,
            1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f
        )
    }
}
