/*
 * Draws a second picture over the input image inside a movable, resizable rectangle, with optional
 * removal of one colour and a mix amount or a pluggable blend shader. Before each draw, onPreDraw
 * runs a chain of child filters over the second picture's texture through two ping-pong
 * framebuffers. The result is bound as the overlay on texture unit 3. Changes to the chain or
 * blend mode made off the GL thread are queued in syncRunnable and applied at the start of
 * drawChild. Setters cache their values and push them to shader uniforms, and onInitialized
 * replays them all after each program build so a rebuilt program keeps its state.
 */
package com.welroza.mediaeditor.editor.filter

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.opengl.GLES20
import com.welroza.mediaeditor.editor.filter.blend.BlendFilter
import com.welroza.mediaeditor.editor.filter.blend.BlendManager
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilterGroup
import com.welroza.mediaeditor.editor.handle.FilterHandle
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.math.cos
import kotlin.math.sin

/**
 * A non-null vertexShader or fragmentShader is used verbatim in onInit, replacing the composed
 * shader, so any blend filter's shader text is then ignored.
 */
open class GPUImageSuperBlendFilter constructor(
    val vertexShader: String? = null,
    val fragmentShader: String? = null
) : GPUImageFilter() {

    companion object {
        /**
         * Declarations only; onInit inserts the blend filter's glslVariate right after this and
         * before main.
         */
        private const val GLSL_FRAGMENT_FIRST =
            """
                varying highp vec2 textureCoordinate;
                varying highp vec2 textureCoordinate2;
                uniform sampler2D inputImageTexture;
                uniform sampler2D inputImageTexture2;
                uniform lowp float mixturePercent;
                uniform highp vec2 size;
                uniform highp vec2 texture2coordinate;
                uniform lowp float isAlpha;
                uniform lowp float tolerance;
                uniform lowp vec4 alphaColor;
                """

        /**
         * Maps the rectangle [texture2coordinate, texture2coordinate + size] onto the whole
         * overlay. With origin (0.25,0.25) and size (0.5,0.5), a fragment at (0.5,0.5) samples the
         * overlay at (0.5,0.5), and one at (0.1,0.5) gets cube 0, a zero overlay and so plain
         * base. Colour keying zeroes the overlay when every RGB channel is within tolerance*0.004
         * of alphaColor; tolerance 50 allows a difference of less than 0.2.
         */
        private const val GLSL_FRAGMENT_TWO =
            """
                void main(){
                lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);
                lowp float cube = step(texture2coordinate.x,textureCoordinate2.x) * step(textureCoordinate2.x,texture2coordinate.x + size.x);
                lowp float cube2 = step(texture2coordinate.y,textureCoordinate2.y) * step(textureCoordinate2.y,texture2coordinate.y + size.y);
                highp vec2 textureCoordinateToUse = vec2((textureCoordinate2.x - texture2coordinate.x) * 1.0 / size.x,(textureCoordinate2.y - texture2coordinate.y) * 1.0 / size.y);
                lowp vec4 overlay = texture2D(inputImageTexture2, textureCoordinateToUse) * cube * cube2;
                if(isAlpha != 0.0){
                    if(abs(overlay.r - alphaColor.r) < tolerance * 0.004 && abs(overlay.g - alphaColor.g) < tolerance * 0.004 && abs(overlay.b - alphaColor.b) < tolerance * 0.004){
                        overlay =  overlay * 0.0;
                    }
                }
                """

        private const val LAST_DEF =
            "gl_FragColor = vec4(mix(base.rgb, overlay.rgb, overlay.a * mixturePercent), base.a);"
        private const val GLGS_FRAGMENT_END = "}"

        /**
         * Passes both coordinate sets through; the second set comes from
         * mTexture2CoordinatesBuffer, bound in onDrawArraysPre.
         */
        private const val VERTEX_SHADER = "" +
                "\n" +
                "                attribute vec4 position;\n" +
                "                attribute vec4 inputTextureCoordinate;\n" +
                "                attribute vec4 inputTextureCoordinate2;\n" +
                "                varying vec2 textureCoordinate;\n" +
                "                varying vec2 textureCoordinate2;\n" +
                "                void main(){\n" +
                "                    gl_Position = position;\n" +
                "                    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "                    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                "                }\n                ";

        /**
         * Four corners as (x,y) pairs. rotate() writes changeFloat in the same slot order, so at
         * zero rotation it reproduces these values.
         */
        private val TEXTURE_NO_ROTATION = floatArrayOf(
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
        )
    }

    protected var mFilterSecondTextureCoordinateAttribute = 0
    protected var mFilterInputTextureUniform2 = 0
    protected var mTexture2CoordinatesBuffer: FloatBuffer? = null
    private var texture2CoordinateId: Int = 0
    /**
     * coordinateX and coordinateY hold the rectangle origin in 0..1 units before rotation;
     * setTexture2coordinate and rotate both read them.
     */
    private var coordinateX: Float = 0f
    private var coordinateY: Float = 0f
    private var sizeId: Int = 0
    private var isAlphaId: Int = 0
    private var alphaColorId: Int = 0
    private var toleranceId: Int = 1
    private var mixturePercentId: Int = 0
    /**
     * Eight floats, the four rotated corners from rotate(); copy() turns them into the second
     * coordinate buffer.
     */
    private lateinit var changeFloat: FloatArray
    private var rotate = 0.0
    /**
     * Setting it rebuilds the rotated corner coordinates first, then the rotated origin uniform.
     */
    var radian: Float = 0.0f
        set(value) {
            field = value
            rotate(value.toDouble())
            setTexture2coordinate()
        }
    private var blendFilter: BlendFilter? = null

    /**
     * Texture name for the uploaded bitmap; -1 means none has been uploaded.
     */
    var mFilterSourceTexture2 = -1
    /**
     * Null or recycled bitmaps are ignored and the previous one is kept. The upload is deferred to
     * the GL thread on texture unit 3 and reuses mFilterSourceTexture2 while the size stays. The
     * bitmap can be recycled before that runs, so it is checked again there. Once set, the bitmap
     * is recycled by onDestroy.
     */
    var bitmap: Bitmap? = null
        set(bm) {
            if (bm == null || bm.isRecycled) return
            field = bm
            runOnDraw {
                if (bitmap?.isRecycled != true) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3)
                    // A picture of another size gets a texture made at its size; the same size keeps the sub-image upload.
                    if (bitmap!!.width to bitmap!!.height != textureSize) {
                        GLES20.glDeleteTextures(1, intArrayOf(mFilterSourceTexture2), 0)
                        mFilterSourceTexture2 = -1
                        textureSize = bitmap!!.width to bitmap!!.height
                    }
                    mFilterSourceTexture2 =
                        OpenGlUtils.loadTexture(bitmap, mFilterSourceTexture2, false)
                }
            }
        }

    /** The size mFilterSourceTexture2 was made at. */
    private var textureSize = 0 to 0
    protected var onSaveFun: ((Bitmap) -> Unit)? = null

    /**
     * Kept in the field so onInitialized can send it again to a rebuilt program.
     */
    var tolerance: Float = 0f
        get() = field
        set(value) {
            field = value
            setFloat(toleranceId, field)
        }
    /**
     * Updates the origin and recomputes the rotated texture2coordinate uniform.
     */
    var texture2coordinateX: Float = 0f
        set(value) {
            field = value
            if (defaultAngle == -90) {
                coordinateY = field
            } else {
                coordinateX = field
            }
            setTexture2coordinate()
        }
    var texture2coordinateY: Float = 0f
        set(value) {
            field = value
            if (defaultAngle == -90) {
                coordinateX = 1 - field
            } else {
                coordinateY = field
            }
            setTexture2coordinate()
        }

    var src: String? = null

    /**
     * Texture that onDrawArraysPre binds as the overlay: the last child output, or the bitmap
     * texture when no child ran.
     */
    var addTexture: Int = -1
    /**
     * Origin and size default to a centred rectangle covering half of each axis.
     */
    private val texture2coordinateF = PointF(0.25f, 0.25f)
    private val sizeF = PointF(0.5f, 0.5f)
    private val alphaColorF = FloatArray(4)
    private var mZoom = 1f
    /**
     * Negative values are ignored; the field and sizeF change together so onInitialized can replay
     * them.
     */
    var width: Float = 0.5f
        set(value) {
            if (value < 0f) return
            field = value
            sizeF.set(value, sizeF.y)
            setPoint(sizeId, sizeF)
        }
    var height: Float = 0.5f
        set(value) {
            if (value < 0f) return
            field = value
            sizeF.set(sizeF.x, value)
            setPoint(sizeId, sizeF)
        }
    var alphaColor: Int = Color.WHITE
        set(value) {
            field = value
            // Unpacks the RGB bytes of an ARGB int into 0..1. For 0xFF336699 this gives 0.2, 0.4
            // and 0.6. Alpha is forced to 1 because the shader compares only RGB.
            alphaColorF[0] = (field and 0x00ff0000).shr(16) / 0xff.toFloat()
            alphaColorF[1] = (field and 0x0000ff00).shr(8) / 0xff.toFloat()
            alphaColorF[2] = (field and 0x000000ff) / 0xff.toFloat()
            alphaColorF[3] = 1f
            setFloatVec4(alphaColorId, alphaColorF)
        }
    /**
     * Scales overlay alpha in the default mix; with 0.5 and an opaque overlay, the result is half
     * base and half overlay.
     */
    var max: Float = 1f
        set(value) {
            field = value
            setFloat(mixturePercentId, field)
        }

    /**
     * Child filters run over the second picture in list order. It is changed and iterated on the
     * GL thread by drawChild and the runnables it drains.
     */
    protected val filters = mutableListOf<GPUImageFilter?>()
    private var filterHandles: MutableList<FilterHandle<*>> =
        mutableListOf<FilterHandle<*>>()

    private var blend: Int = 0

    // Queued from the UI thread and drained on the GL thread, so a concurrent deque.
    private val syncRunnable = ConcurrentLinkedDeque<Runnable>()

    /**
     * -1 means the ping-pong textures do not exist yet; drawChild creates them lazily when this is
     * -1.
     */
    private var bufferTextures = -1
    private var bufferTextures2 = -1
    private var buffId = 0
    private var buffId2 = 0

    private var defaultAngle = 0

    private var isAlpha: Float = 0f

    /**
     * Builds the coordinate buffer and changeFloat at construction, before any setter can call
     * rotate().
     */
    init {
        setRotation()
    }

    /**
     * Keeps the caller's list itself, not a copy, so later add and remove calls also change the
     * caller's list.
     */
    fun setFilterHandles(filterHandles: MutableList<FilterHandle<*>>) {
        this.filterHandles = filterHandles
    }

    open fun getMFilterHandle(): MutableList<FilterHandle<*>> {
        return filterHandles
    }

    /**
     * The handle is recorded at once, but its filter joins the chain only when the queue is
     * drained on the next draw.
     */
    fun add(filterHandle: FilterHandle<*>) {
        filterHandles.add(filterHandle)
        add(filterHandle.filter)
    }

    fun remove(filterHandle: FilterHandle<*>) {
        filterHandles.remove(filterHandle)
        remove(filterHandle.filter)
    }

    /**
     * Rebuilds the chain from the handles in reverse, so the last handle's filter runs first.
     * Cleared filters are not destroyed here.
     */
    fun notifyFilter() {
        syncRunnable.add(Runnable {
            filters.clear()
            for (i in filterHandles.size downTo 1) {
                addItem(filterHandles[i - 1].filter)
            }
        })
    }

    fun add(gpuImageFilter: GPUImageFilter?) {
        syncRunnable.add(Runnable {
            addItem(gpuImageFilter)
        })
    }

    /**
     * Adds on the calling thread with no queueing; it changes filters directly, which drawChild
     * iterates on the GL thread, so call it from there.
     */
    fun addSync(gpuImageFilter: GPUImageFilter?) {
        addItem(gpuImageFilter)
    }

    private fun addItem(gpuImageFilter: GPUImageFilter?) {
        // Duplicates are skipped, so a filter queued twice is initialised and drawn once.
        if (filters.contains(gpuImageFilter)) return
        // The children of a group are only queued here through add(), and the group itself is
        // still appended. They are picked up later in the same drain loop in drawChild.
        if (gpuImageFilter is GPUImageFilterGroup) {
            addFilters(gpuImageFilter)
        }
        if (!gpuImageFilter!!.isInitialized) {
            gpuImageFilter.init()
        }
        // A new child gets the current output size so it draws at the ping-pong buffer size.
        gpuImageFilter.onOutputSizeChanged(outputWidth, outputHeight)
        filters.add(gpuImageFilter)
    }

    private fun addFilters(gpuImageFilterGroup: GPUImageFilterGroup) {
        val gpuImageFilterGroupFilters = gpuImageFilterGroup.filters
        for (childItem in gpuImageFilterGroupFilters) {
            if (childItem != null && gpuImageFilterGroupFilters.isNotEmpty())
                add(childItem)
        }
    }

    fun remove(gpuImageFilter: GPUImageFilter?) {
        syncRunnable.add(Runnable {
            removeFiler(gpuImageFilter)
        })
    }

    /**
     * Children of a group are removed and destroyed immediately, not queued, before the group
     * itself.
     */
    private fun removeFiler(gpuImageFilter: GPUImageFilter?) {
        if (gpuImageFilter is GPUImageFilterGroup) {
            removeFilers(gpuImageFilter)
        }
        filters.remove(gpuImageFilter)
        gpuImageFilter!!.destroy()
    }

    private fun removeFilers(gpuImageFilterGroup: GPUImageFilterGroup) {
        val gpuImageFilterGroupFilters = gpuImageFilterGroup.filters
        for (childItem in gpuImageFilterGroupFilters) {
            if (childItem != null && gpuImageFilterGroupFilters.isNotEmpty())
                removeFiler(childItem)
        }
    }

    /**
     * Creates two framebuffers, each with an RGBA texture of the current output size, linear
     * filtering and edge clamping. Both are unbound afterwards so later draws do not write into
     * them by accident.
     */
    private fun ctBuff() {
        val id = IntArray(2)
        val textureId = IntArray(2)
        GLES20.glGenFramebuffers(2, id, 0)
        GLES20.glGenTextures(2, textureId, 0)
        for (i in 0 until 2) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[i])
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, outputWidth,
                outputHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat()
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat()
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE.toFloat()
            )
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE.toFloat()
            )
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id[i])
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId[i], 0
            )
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }
        bufferTextures = textureId[0]
        bufferTextures2 = textureId[1]
        buffId = id[0]
        buffId2 = id[1]
    }

    /**
     * The ping-pong buffers must match the output size, so they are recreated, and the children
     * that draw into them take the new size.
     */
    override fun onOutputSizeChanged(width: Int, height: Int) {
        super.onOutputSizeChanged(width, height)
        // Old buffers must go before ctBuff replaces the ids, or their GL objects would never be
        // deleted.
        deleteBuff()
        ctBuff()
        for (filter in filters) {
            filter!!.onOutputSizeChanged(width, height)
        }
    }

    /**
     * Destroys the children, recycles the bitmap and deletes its texture, so the filter cannot be
     * reused without a new bitmap.
     */
    override fun onDestroy() {
        deleteBuff()
        for (filter in filters) {
            filter!!.destroy()
        }
        filters.clear()
        bitmap?.recycle()
        GLES20.glDeleteTextures(1, intArrayOf(mFilterSourceTexture2), 0)
        mFilterSourceTexture2 = -1
        super.onDestroy()
    }

    /**
     * Only the first id of each pair is reset to -1; drawChild keys its lazy rebuild on
     * bufferTextures.
     */
    protected fun deleteBuff() {
        if (this.bufferTextures != -1) {
            GLES20.glDeleteTextures(2, intArrayOf(bufferTextures, bufferTextures2), 0)
            this.bufferTextures = -1
        }
        if (this.buffId != -1) {
            GLES20.glDeleteFramebuffers(2, intArrayOf(buffId, buffId2), 0)
            buffId = -1
        }
    }

    override fun onPreDraw(
        textureId: Int,
        cubeBuffer: FloatBuffer,
        textureBuffer: FloatBuffer,
        parBuffId: Int,
        indexFps: Int
    ) {
        // The overlay chain must run first, because this filter's own draw samples addTexture,
        // which drawChild sets.
        drawChild(
            true, textureId, cubeBuffer,
            textureBuffer, parBuffId, indexFps
        )
        super.onPreDraw(textureId, cubeBuffer, textureBuffer, parBuffId, indexFps)
    }

    open fun drawChild(
        isFlip: Boolean,
        textureId: Int,
        cubeBuffer: FloatBuffer,
        textureBuffer: FloatBuffer,
        parBuffId: Int,
        indexFps: Int
    ) {
        // Drains queued changes on the GL thread. Runnables queued while draining, such as group
        // children, run in the same loop.
        while (syncRunnable.size > 0) {
            syncRunnable.removeFirst().run()
        }
        if (filters.size > 0 && bufferTextures == -1) {
            ctBuff()
        }
        var previousTexture = -1
        var i = 0
        // Finds the first open child. It reads the bitmap texture and writes buffer 1, and only
        // this pass uses the isFlip texture choice.
        if (filters.size > 0) {
            while (i < filters.size) {
                val filter = filters[i]!!
                if (!filter.isInitialized) {
                    filter.init()
                }
                if (filter.isOpen) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffId)
                    previousTexture = bufferTextures
                    filter.onPreDraw(
                        mFilterSourceTexture2,
                        GPUFilterGroup.flipVertexBuffer,
                        if (isFlip) GPUFilterGroup.textureBuffer else GPUFilterGroup.flipTextureBuffer,
                        buffId,
                        indexFps
                    )
                    i++
                    break
                }
                i++
            }
        }
        var destFrameBuffer: Int
        var inputTexture: Int
        var position = 1
        val count = filters.size
        // Later open children alternate buffers. With three open children A, B and C: A draws
        // source to texture 1, B draws texture 1 to texture 2, C draws texture 2 to texture 1, and
        // addTexture ends as texture 1. Closed children are skipped without advancing position.
        while (i < count) {
            val filter = filters[i]!!
            if (!filter.isInitialized) {
                filter.init()
            }
            if (filter.isOpen) {
                destFrameBuffer = if (position % 2 == 0) buffId else buffId2
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, destFrameBuffer)
                inputTexture = if (position % 2 == 0) bufferTextures2 else bufferTextures
                filter.onPreDraw(
                    inputTexture, GPUFilterGroup.flipVertexBuffer,
                    GPUFilterGroup.textureBuffer, destFrameBuffer, indexFps
                )
                // Records the texture just written, the one that is not the input.
                previousTexture = if (inputTexture == bufferTextures) {
                    bufferTextures2
                } else {
                    bufferTextures
                }
                ++position
            }
            i++
        }
        // With no open child, the overlay is the raw bitmap texture.
        addTexture =
            if (previousTexture == -1) mFilterSourceTexture2 else previousTexture
        // Restores the caller's framebuffer so this filter's own draw lands where the parent
        // expects.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, parBuffId)
    }

    /**
     * Rotates the origin by radian in pixel space and normalises it back. With an output of
     * 1000x500, origin (0.5,0.5) and radian pi/2: w=500, h=250, x1=(0-250)/1000=-0.25,
     * y1=(500+0)/500=1.0.
     */
    private fun setTexture2coordinate() {
        val sin = sin(radian.toDouble())
        val cos = cos(radian.toDouble())
        val x = coordinateX
        val y = coordinateY
        val w = x * outputWidth
        val h = y * outputHeight
        val x1 = (w * cos - h * sin).toFloat() / outputWidth
        val y1 = (w * sin + h * cos).toFloat() / outputHeight
        texture2coordinateF.set(x1, y1)
        setPoint(texture2CoordinateId, texture2coordinateF)
    }

    /**
     * Sets the size uniform directly without touching width and height, so the replay in
     * onInitialized puts those fields back.
     */
    fun setXy(width: Float, height: Float) {
        sizeF.x = width
        sizeF.y = height
        setPoint(sizeId, sizeF)
    }

    /**
     * Writes the origin uniform directly, with no rotation. The next change to
     * texture2coordinateX, texture2coordinateY, angle or radian recomputes it from coordinateX and
     * coordinateY.
     */
    fun setWidthAndHeight(width: Float, height: Float) {
        texture2coordinateF.x = width
        texture2coordinateF.y = height
        setPoint(texture2CoordinateId, texture2coordinateF)
    }

    /**
     * The shader tests isAlpha != 0.0, so it is sent as 1.0 or 0.0.
     */
    fun setIsAlpha(isAlpha: Boolean) {
        this.isAlpha = if (isAlpha) 1.0f else 0.0f
        setFloat(isAlphaId, this.isAlpha)
    }

    /**
     * Index 0 means no blend; index n uses BlendManager.getBlends()[n]. The program is rebuilt on
     * the GL thread so onInit can compose the new fragment shader.
     */
    fun setBlend(index: Int) {
        if (blend == index) return
        blend = index
        if ((index - 1) == -1) {
            blendFilter = null
        } else {
            // Indexes BlendManager.getBlends() directly, so index must be within that list.
            setBlendFilter(BlendManager.getBlend(BlendManager.getBlends()[index]))
        }
        // Deleting and rebuilding the program has to happen on the GL thread, so it waits for the
        // next drawChild drain.
        syncRunnable.add(Runnable {
            mIsInitialized = false
            GLES20.glDeleteProgram(mGLProgId)
            init()
        })
    }

    fun setBlendFilter(blendFilter: BlendFilter?) {
        this.blendFilter = blendFilter
    }

    fun setOnSave(onSave: ((Bitmap) -> Unit)?) {
        this.onSaveFun = onSave
    }

    /**
     * Passes the current bitmap to the callback. It does nothing when no bitmap is set.
     */
    protected fun onSave() {
        bitmap?.run {
            onSaveFun?.invoke(this)
        }
    }

    /**
     * The buffer is direct and in native order so GL can read it through glVertexAttribPointer.
     */
    private fun setRotation() {
        val texture2Buff =
            ByteBuffer.allocateDirect(TEXTURE_NO_ROTATION.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer()
        changeFloat = FloatArray(8)
        texture2Buff.put(TEXTURE_NO_ROTATION)
        texture2Buff.flip()
        mTexture2CoordinatesBuffer = texture2Buff
    }

    override fun onInit() {
        val glslVariate: String
        val glslContent: String
        if (blendFilter != null) {
            glslVariate = blendFilter!!.glslVariate
            glslContent = blendFilter!!.glslContent
        } else {
            glslVariate = ""
            glslContent =
                "gl_FragColor = vec4(mix(base.rgb, overlay.rgb, overlay.a * mixturePercent), base.a);"
        }
        // Without a blend filter, the default mix line replaces the blend's shader code.
        mFragmentShader =
            fragmentShader ?: (GLSL_FRAGMENT_FIRST + glslVariate + GLSL_FRAGMENT_TWO + glslContent + GLGS_FRAGMENT_END)
        mVertexShader = vertexShader ?: VERTEX_SHADER
        // The shader strings must be set before super.onInit, because the uniform lookups after it
        // use the program that results.
        super.onInit()
        mixturePercentId = GLES20.glGetUniformLocation(program, "mixturePercent")
        mFilterSecondTextureCoordinateAttribute =
            GLES20.glGetAttribLocation(program, "inputTextureCoordinate2")
        mFilterInputTextureUniform2 = GLES20.glGetUniformLocation(program, "inputImageTexture2")

        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute)

        // Re-running the setter queues a fresh upload of the current bitmap for the rebuilt
        // program.
        bitmap = bitmap
        texture2CoordinateId = GLES20.glGetUniformLocation(program, "texture2coordinate")
        sizeId = GLES20.glGetUniformLocation(program, "size")
        isAlphaId = GLES20.glGetUniformLocation(program, "isAlpha")
        alphaColorId = GLES20.glGetUniformLocation(program, "alphaColor")
        toleranceId = GLES20.glGetUniformLocation(program, "tolerance")
        // The blend filter looks up its own uniforms once this program exists.
        blendFilter?.onInit(this)
    }

    /**
     * After each program build, replays every cached value into the new uniform locations.
     * Re-running the setters also recomputes derived values such as alphaColorF and the rotated
     * coordinates.
     */
    override fun onInitialized() {
        super.onInitialized()
        setPoint(texture2CoordinateId, texture2coordinateF)
        setPoint(sizeId, sizeF)
        setFloat(isAlphaId, isAlpha)
        setFloatVec4(alphaColorId, alphaColorF)
        setFloat(toleranceId, tolerance)
        blendFilter?.onInitialized(this)
        alphaColor = alphaColor
        setBlend(blend)
        texture2coordinateX = texture2coordinateX
        texture2coordinateY = texture2coordinateY
        angle = angle
        width = width
        height = height
        max = max
        // Repeats the angle at the next draw, so the rotation is computed again when that draw
        // runs.
        runOnDraw {
            angle = angle
        }
    }

    /**
     * Takes degrees; 90 becomes about 1.5708 radians. The first setTexture2coordinate uses the old
     * radian, and the radian setter then recomputes it with the new one.
     */
    var angle = 0f
        set(value) {
            field = value
            setTexture2coordinate()
            radian = (value * Math.PI / 180f).toFloat()
        }

    override fun onDrawArraysPre() {
        super.onDrawArraysPre()
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute)
        // Bind texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3)
        // Falls back to the bitmap texture if no chain has run yet.
        if (addTexture == -1 && mFilterSourceTexture2 != -1) {
            addTexture = mFilterSourceTexture2
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, addTexture)
        GLES20.glUniform1i(mFilterInputTextureUniform2, 3)
        // Rewinds the buffer before handing it to GL, which reads from its current position.
        mTexture2CoordinatesBuffer!!.position(0)
        GLES20.glVertexAttribPointer(
            mFilterSecondTextureCoordinateAttribute, 2,
            GLES20.GL_FLOAT, false, 0, mTexture2CoordinatesBuffer
        )
        // One-shot: the callback is cleared after this draw even when no bitmap was set to pass to
        // it.
        if (onSaveFun != null) {
            onSave()
            onSaveFun = null
        }
    }

    /**
     * Copies changeFloat into a new direct buffer and replaces mTexture2CoordinatesBuffer, so the
     * next onDrawArraysPre uses the new corners.
     */
    private fun copy() {
        val texture2Buff = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        val v1 = changeFloat[0]
        val v2 = changeFloat[1]
        val v3 = changeFloat[2]
        val v4 = changeFloat[3]
        val v5 = changeFloat[4]
        val v6 = changeFloat[5]
        val v7 = changeFloat[6]
        val v8 = changeFloat[7]
        if (defaultAngle == -90) {
            changeFloat[0] = v5
            changeFloat[1] = v6
            changeFloat[2] = v1
            changeFloat[3] = v2
            changeFloat[4] = v7
            changeFloat[5] = v8
            changeFloat[6] = v3
            changeFloat[7] = v4
        }
        texture2Buff.put(changeFloat)
        texture2Buff.flip()
        mTexture2CoordinatesBuffer = texture2Buff
    }

    /**
     * Rotates the four corners of the full output by the given radians around a pivot near the
     * rectangle centre, in pixels, and stores them normalised in changeFloat.
     */
    protected open fun rotate(rotate: Double) {
        this.rotate = rotate
        var outputWidth: Float = outputWidth.toFloat()
        var outputHeight: Float = outputHeight.toFloat()
        if (defaultAngle == -90) {
            outputHeight = this.outputWidth.toFloat()
            outputWidth = this.outputHeight.toFloat()
        }
        val sin = sin(rotate)
        val cos = cos(rotate)
        val x = this.coordinateX
        val y = this.coordinateY
        // The rotated origin is divided by the field sizes, while the corners below use the local
        // sizes.
        val xx = (x * cos - y * sin).toFloat() / this.outputWidth
        val yy = (x * sin + y * cos).toFloat() / this.outputHeight
        val xPadding = xx + width / 2
        val yPadding = yy + height / 2
        val x1 = ((xPadding) * outputWidth)
        val y1 = ((yPadding) * outputHeight)

        // Corners (0,0), (W,0), (0,H) and (W,H) are shifted so the pivot is at zero, rotated, then
        // shifted back. At pi with a pivot of (250,125), corner (0,0) lands at (500,250).
        val i1X = 0.0f - x1
        val i1Y = 0.0f - y1
        val i1XXX = (i1X * cos - i1Y * sin + x1)
        val i1YYY = (i1X * sin + i1Y * cos + y1)

        val i2XXX = ((outputWidth - x1) * cos - i1Y * sin + x1)
        val i2YYY = ((outputWidth - x1) * sin + i1Y * cos + y1)

        val i3XXX = (i1X * cos - (outputHeight - y1) * sin + x1)
        val i3YYY = (i1X * sin + (outputHeight - y1) * cos + y1)

        val i4XXX = ((outputWidth - x1) * cos - (outputHeight - y1) * sin + x1)
        val i4YYY = ((outputWidth - x1) * sin + (outputHeight - y1) * cos + y1)
        val outSize = 1.0f / 1.0f
        // Slots match TEXTURE_NO_ROTATION: (0,0) goes to 4-5, (W,0) to 6-7, (0,H) to 0-1 and (W,H)
        // to 2-3. At zero rotation this gives exactly that table.
        changeFloat[4] = i1XXX.toFloat() / outputWidth / outSize
        changeFloat[5] = i1YYY.toFloat() / outputHeight / outSize
        changeFloat[6] = i2XXX.toFloat() / outputWidth / outSize
        changeFloat[7] = i2YYY.toFloat() / outputHeight / outSize
        changeFloat[0] = i3XXX.toFloat() / outputWidth / outSize
        changeFloat[1] = i3YYY.toFloat() / outputHeight / outSize
        changeFloat[2] = i4XXX.toFloat() / outputWidth / outSize
        changeFloat[3] = i4YYY.toFloat() / outputHeight / outSize
        copy()
    }
}
