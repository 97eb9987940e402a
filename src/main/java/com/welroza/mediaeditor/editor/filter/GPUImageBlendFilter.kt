/*
 * Draws a base texture and blends a second texture over it, bound on texture unit 3 as
 * inputImageTexture2. That second texture is either an uploaded bitmap or the output of a chain of
 * child filters, which drawChild renders through two alternating framebuffers before the parent
 * draw. The shared vertex shader spreads nine samples of the second texture along
 * directionalTexelStep, and the fragment shader averages them into a directional blur whose size
 * and angle come from the frame-to-frame movement read from the transform handle. Changes to the
 * child list are queued in syncRunnable from any thread and applied on the GL thread at the start
 * of drawChild. A blend mode or a custom glslEnd can replace the final colour statement, which
 * rebuilds the program.
 */
package com.welroza.mediaeditor.editor.filter

import android.graphics.Bitmap
import android.graphics.PointF
import android.opengl.GLES20
import com.welroza.mediaeditor.editor.Adjust
import com.welroza.mediaeditor.editor.FilterUtils
import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.filter.blend.BlendFilter
import com.welroza.mediaeditor.editor.filter.blend.BlendManager
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilterGroup
import com.welroza.mediaeditor.editor.filter.matting.GPUImageMaskingFilter
import com.welroza.mediaeditor.editor.handle.FilterHandle
import com.welroza.mediaeditor.editor.tools.MutableFilterList
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Subclasses can pass complete shader sources; a non-null fragmentShader replaces the assembled
 * one whole, so blend and glslEnd then have no effect on the fragment stage.
 */
open class GPUImageBlendFilter(
    mediaFilter: MediaFilter,
    val vertexShader: String? = null,
    val fragmentShader: String? = null,
) :
    GPUImageFilter() {
    companion object {

        /**
         * With directionalTexelStep at zero, all eight offset coordinates equal
         * textureCoordinate2, so the nine samples in the fragment shader read the same texel.
         */
        private const val VERTEX_SHADER = """
                attribute vec4 position;
                attribute vec4 inputTextureCoordinate;
                attribute vec4 inputTextureCoordinate2;
                uniform mediump vec2 directionalTexelStep;
                varying highp vec2 textureCoordinate;
                varying highp vec2 textureCoordinate2;

                varying mediump vec2 oneStepBackTextureCoordinate;
                varying mediump vec2 twoStepsBackTextureCoordinate;
                varying mediump vec2 threeStepsBackTextureCoordinate;
                varying mediump vec2 fourStepsBackTextureCoordinate;
                varying mediump vec2 oneStepForwardTextureCoordinate;
                varying mediump vec2 twoStepsForwardTextureCoordinate;
                varying mediump vec2 threeStepsForwardTextureCoordinate;
                varying mediump vec2 fourStepsForwardTextureCoordinate;

                void main(){
                    gl_Position = position;
                    textureCoordinate = inputTextureCoordinate.xy;
                    textureCoordinate2 = inputTextureCoordinate2.xy;


                    oneStepBackTextureCoordinate = inputTextureCoordinate2.xy - directionalTexelStep;
                    twoStepsBackTextureCoordinate = inputTextureCoordinate2.xy - 2.0 * directionalTexelStep;
                    threeStepsBackTextureCoordinate = inputTextureCoordinate2.xy - 3.0 * directionalTexelStep;
                    fourStepsBackTextureCoordinate = inputTextureCoordinate2.xy - 4.0 * directionalTexelStep;
                    oneStepForwardTextureCoordinate = inputTextureCoordinate2.xy + directionalTexelStep;
                    twoStepsForwardTextureCoordinate = inputTextureCoordinate2.xy + 2.0 * directionalTexelStep;
                    threeStepsForwardTextureCoordinate = inputTextureCoordinate2.xy + 3.0 * directionalTexelStep;
                    fourStepsForwardTextureCoordinate = inputTextureCoordinate2.xy + 4.0 * directionalTexelStep;
                }
                """

        /**
         * onInit puts a blend filter's glslVariate right after these declarations and before main.
         */
        private const val GLSL_FRAGMENT_FIRST = """
                varying highp vec2 textureCoordinate;
                varying highp vec2 textureCoordinate2;

                varying mediump vec2 oneStepBackTextureCoordinate;
                varying mediump vec2 twoStepsBackTextureCoordinate;
                varying mediump vec2 threeStepsBackTextureCoordinate;
                varying mediump vec2 fourStepsBackTextureCoordinate;
                varying mediump vec2 oneStepForwardTextureCoordinate;
                varying mediump vec2 twoStepsForwardTextureCoordinate;
                varying mediump vec2 threeStepsForwardTextureCoordinate;
                varying mediump vec2 fourStepsForwardTextureCoordinate;

                uniform sampler2D inputImageTexture;
                uniform sampler2D inputImageTexture2;

                """

        /**
         * The weights sum to one: 0.18 + 2 × (0.15 + 0.12 + 0.09 + 0.05) = 1.0, so a zero step
         * returns the overlay sample unchanged and a non-zero step gives a weighted average along
         * one line. main is left open here for the end statement.
         */
        private const val GLSL_FRAGMENT_TWO = """
                void main(){
                    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);
                    lowp vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);
                    
                    overlay = overlay * 0.18;
                    overlay += texture2D(inputImageTexture2, oneStepBackTextureCoordinate) * 0.15;
                    overlay += texture2D(inputImageTexture2, twoStepsBackTextureCoordinate) *  0.12;
                    overlay += texture2D(inputImageTexture2, threeStepsBackTextureCoordinate) * 0.09;
                    overlay += texture2D(inputImageTexture2, fourStepsBackTextureCoordinate) * 0.05;
                    overlay += texture2D(inputImageTexture2, oneStepForwardTextureCoordinate) * 0.15;
                    overlay += texture2D(inputImageTexture2, twoStepsForwardTextureCoordinate) *  0.12;
                    overlay += texture2D(inputImageTexture2, threeStepsForwardTextureCoordinate) * 0.09;
                    overlay += texture2D(inputImageTexture2, fourStepsForwardTextureCoordinate) * 0.05;
                """

        /**
         * Default end statement: overlay colour mixed over base by overlay alpha, with the two
         * alphas added; the sum is clamped when written to a normalized colour buffer.
         */
        private const val LAST_DEF = "gl_FragColor = vec4(mix(base.rgb, overlay.rgb, overlay.a), base.a + overlay.a);"
        private const val GLGS_FRAGMENT_END = """}"""


        /**
         * One (u, v) pair per vertex for inputTextureCoordinate2, copied into a direct buffer by
         * setRotation.
         */
        private val TEXTURE_NO_ROTATION = floatArrayOf(
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
        )
    }

    /**
     * Holds the mask filter and then the transform filter, in that order, whenever each handle
     * exists; both setters clear and refill it the same way, so the order holds whichever flag
     * changes last. It is given to mutableFilterList as lastFilter.
     */
    val superFilter: ArrayList<GPUImageFilter> = ArrayList()

    private val mMediaFilter = mediaFilter

    private var changeFloat: FloatArray? = null
    /**
     * Direct, native-order buffer, because glVertexAttribPointer reads from the buffer's own
     * memory.
     */
    protected var mTexture2CoordinatesBuffer: FloatBuffer? = null

    var transformFilerHandle: FilterHandle<GPUImageTransformFilter>? = null
    var maskingFilerHandle: FilterHandle<GPUImageMaskingFilter>? = null

    /**
     * Assigning any value, even the current one, destroys the previous transform handle and, for
     * true, builds a fresh one.
     */
    var isOpenTransform: Boolean = false
        get() = field
        set(value) {
            field = value
            transformFilerHandle?.onDestroy()
            transformFilerHandle = if (field) {
                FilterUtils.getTransformFilterHandle(mediaFilter = mMediaFilter)
            } else {
                null
            }
            superFilter.clear()
            // The new filter is sized to the current output before it joins superFilter.
            transformFilerHandle?.filter?.onOutputSizeChanged(
                getOutputWidth(),
                getOutputHeight()
            )

            maskingFilerHandle?.filter?.let {
                superFilter.add(it)
            }
            transformFilerHandle?.filter?.let {
                superFilter.add(it)
            }
        }

    /**
     * This block must stay below superFilter, mMediaFilter, mTexture2CoordinatesBuffer and both
     * handle fields: Kotlin runs initializers in declaration order, and the isOpenTransform setter
     * and setRotation read or write them. A later `= null` initializer would overwrite what
     * setRotation stored.
     */
    init {
        setRotation()
        isOpenTransform = true
    }

    /**
     * Only swaps the list reference; filters is rebuilt from it only when notifyFilter runs.
     */
    fun setFilterHandles(filterHandles: MutableList<FilterHandle<*>>) {
        this.filterHandles = filterHandles
    }

    /**
     * Returns the live list, so changes made through it affect what notifyFilter later rebuilds.
     */
    open fun getMFilterHandle(): List<FilterHandle<*>> {
        return this.filterHandles
    }

    /**
     * 是否开启扣图
     */
    var isOpenMask: Boolean = false
        set(value) {
            // Same rebuild pattern as isOpenTransform. The callback passed to the mask filter
            // reads onMaskFilterClick when it fires, so that handler may be set after the mask is
            // turned on.
            field = value
            maskingFilerHandle?.onDestroy()
            maskingFilerHandle = if (value) {
                FilterUtils.getMaskingFilter(
                    mediaFilter = mMediaFilter,
                    parentFilter = this
                ) { bitmap, gpuMaskFilter ->
                    onMaskFilterClick?.invoke(
                        bitmap,
                        gpuMaskFilter
                    )
                }
            } else {
                null
            }
            superFilter.clear()
            maskingFilerHandle?.filter?.onOutputSizeChanged(
                getOutputWidth(),
                getOutputHeight()
            )
            maskingFilerHandle?.filter?.let {
                superFilter.add(it)
            }
            transformFilerHandle?.filter?.let {
                superFilter.add(it)
            }
        }

    var onMaskFilterClick: ((bitmap: Bitmap, gpuMaskFilter: GPUImageMaskingFilter) -> Unit)? =
        null

    /**
     * Both locations are looked up in onInit, after each program is built.
     */
    protected var mFilterSecondTextureCoordinateAttribute = 0
    protected var mFilterInputTextureUniform2 = 0


    /**
     * -1 means no texture exists; the bitmap setter creates it, and onDestroy deletes it.
     */
    var mFilterSourceTexture2 = -1
    /**
     * Multiplier applied in drawChild; a move of 0.1 at zoom 1 gives a blurSize of 0.1 × 1 × 30 =
     * 3.
     */
    var blurTime: Float = 30.0f


    /**
     * Allocates 8 floats × 4 bytes = 32 bytes; flip sets the limit to 8 and the position back to 0
     * so the vertex attribute reads from the start.
     */
    private fun setRotation() {
        val textureCoord: FloatBuffer =
            ByteBuffer.allocateDirect(TEXTURE_NO_ROTATION.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer()
        changeFloat = FloatArray(8)
        textureCoord.put(TEXTURE_NO_ROTATION)
        textureCoord.flip()
        mTexture2CoordinatesBuffer = textureCoord
    }

    /**
     * When non-empty, it ends the fragment shader instead of the blend content or LAST_DEF.
     */
    protected open var glslEnd = ""


    /**
     * Picks the final statement in this order: glslEnd, then the blend filter's content plus its
     * variables, then LAST_DEF. With blend 0 and no glslEnd the shader is FIRST + TWO + LAST_DEF +
     * "}". glsl stays empty whenever glslEnd is used.
     */
    override fun onInit() {
        var glsl = ""
        val end = if (this.glslEnd.isNotEmpty()) {
            this.glslEnd
        } else {
            if (null != blendFilter) {
                glsl = blendFilter!!.glslVariate
                blendFilter!!.glslContent
            } else {
                LAST_DEF
            }
        }
        this.mFragmentShader = this.fragmentShader
            ?: (GLSL_FRAGMENT_FIRST + glsl + GLSL_FRAGMENT_TWO + end + GLGS_FRAGMENT_END)

        mVertexShader = this.vertexShader ?: VERTEX_SHADER
        super.onInit()
        // Locations are read only after super.onInit, once getProgram() returns the new program.
        mFilterSecondTextureCoordinateAttribute =
            GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2")

        mFilterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2")
        directionalTexelStepId = GLES20.glGetUniformLocation(mGLProgId, "directionalTexelStep")
        // Runs the bitmap setter again so the picture is uploaded after a program rebuild; the
        // setter ignores null.
        bitmap = bitmap
        blendFilter?.onInit(this)
    }

    override fun onInitialized() {
        super.onInitialized()
        blendFilter?.onInitialized(this)

        blend = blend
    }

    /**
     * Prefers the assigned bitmap; without one it reads the currently bound framebuffer into
     * fpsBitmap and hands that on.
     */
    protected fun onSave() {
        if (bitmap != null) {
            onSaveFun?.invoke(bitmap!!)
        }
        if (bitmap == null) {
            outToBitmap()
            // 这边强转非空
            if (fpsBitmap != null) {
                onSaveFun?.invoke(fpsBitmap!!)
            }
        }
    }

    /**
     * One-shot: onDrawArraysPre calls it once and then clears it, so each setOnSave yields one
     * bitmap.
     */
    protected var onSaveFun: ((bitmap: Bitmap) -> Unit)? = null

    fun setOnSave(onSave: ((bitmap: Bitmap) -> Unit)?) {
        onSaveFun = onSave
    }

    /**
     * Reused between saves while the output size is unchanged.
     */
    private var fpsBitmap: Bitmap? = null

    var src: String? = null

    private var blendFilter: BlendFilter? = null

    /**
     * Texture sampled as inputImageTexture2; drawChild sets it to the chain result or to
     * mFilterSourceTexture2.
     */
    var addTexture: Int = -1

    override fun onDrawArraysPre() {
        super.onDrawArraysPre()
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3)
        // Falls back to the bitmap texture only while addTexture is still -1; after that the
        // existing value is kept.
        addTexture = if (addTexture == -1 && mFilterSourceTexture2 != -1) {
            mFilterSourceTexture2
        } else addTexture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, addTexture)
        // Sampler unit 3 matches the GL_TEXTURE3 unit activated above.
        GLES20.glUniform1i(mFilterInputTextureUniform2, 3)
        // Rewound because glVertexAttribPointer reads from the buffer's current position.
        mTexture2CoordinatesBuffer!!.position(0)
        GLES20.glVertexAttribPointer(
            mFilterSecondTextureCoordinateAttribute,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mTexture2CoordinatesBuffer
        )

        if (null != onSaveFun) {
            onSave()
            onSaveFun = null
        }
    }

    /**
     * 0 means no blend filter; n selects BlendManager.getBlends()[n]. The program is deleted and
     * rebuilt inside runOnDraw, so onInit picks the matching shader.
     */
    var blend = 0//混合状态
        set(value) {
            if (field == value) return
            field = value
            // field - 1 equals -1 only for blend 0, which clears the blend filter; any other value
            // looks up the blend by index field.
            blendFilter = when (field.minus(1)) {
                -1 -> null
                else -> {
                    BlendManager.getBlend(BlendManager.getBlends()[field])
                }
            }
            runOnDraw {
                // Marked uninitialized while the old program is deleted and init() builds the
                // replacement, which also runs onInit's shader selection.
                mIsInitialized = false
                GLES20.glDeleteProgram(mGLProgId)
                init()
                // Draws this frame, and sets the queued uniforms, on the new program.
                GLES20.glUseProgram(mGLProgId)
            }
        }

    /**
     * Turning the blur off zeroes the step so the nine taps meet on one texel. Turning it on
     * changes nothing until drawChild sees movement.
     */
    var openBlur: Boolean = false
        set(value) {
            field = value
            if (!value) {
                blurSize = 0F
                recalculateTexelOffsets()
            }
        }

    // 混合下的角度
    private var blurAngle = 60f

    private var blurSize = 0f


    private var directionalTexelStepId = 0

    /**
     * Runs in three stages: update the motion blur from this and the previous frame, apply queued
     * list changes, then render each open child filter and leave its result in addTexture. The
     * parent framebuffer is bound again at the end.
     */
    open fun drawChild(
        isFlip: Boolean,
        textureId: Int,
        cubeBuffer: FloatBuffer,
        textureBuffer: FloatBuffer,
        parBuffId: Int,
        indexFps: Int
    ) {
        if (openBlur) {
            // Both adjusts are looked up once by their labels and cached; with no transform handle
            // they stay null and no blur is computed.
            if (cacheAdjust == null) {
                transformFilerHandle?.let {
                    cacheAdjust = it.getAdjust("坐标")
                    cacheZoomAdjust = it.getAdjust("缩放")
                }
            }
            cacheAdjust?.apply {
                // 获取缩放调节
                val zoomAdjust = cacheZoomAdjust ?: return@apply
                // 当前帧与上一帧的坐标
                val x = getTimeValue(indexFps) ?: 0F
                val y = getTimeValue2(indexFps) ?: 0F
                val lastX = getTimeValue(indexFps - 1) ?: 0F
                val lastY = getTimeValue2(indexFps - 1) ?: 0F
                // No movement since the previous frame gives a zero step and an unblurred overlay.
                if (x == lastX && lastY == y) {
                    blurSize = 0f
                    recalculateTexelOffsets()
                } else {
                    // Angle of the movement in degrees plus 90. Moving right by 0.1 (lastX 0, x
                    // 0.1, same y) gives atan2(0, -0.1) = 180°, so 270°, which
                    // recalculateTexelOffsets turns into a purely horizontal step.
                    val angle =
                        Math.atan2((lastY - y).toDouble(), (lastX - x).toDouble())
                            .toFloat() * (180 / Math.PI) + 90

                    val dis =
                        sqrt((lastX - x) * (lastX - x) + (lastY - y) * (lastY - y))
                    val max = max(getOutputWidth(), getOutputHeight())

                    // With no output size yet the previous blurSize and angle stay in place.
                    if (dis > 0f && max > 0) {
                        blurAngle = angle.toFloat()
                        blurSize = dis * min(zoomAdjust.progress, zoomAdjust.progress2) * blurTime
                        recalculateTexelOffsets()
                    }
                }
            }
        }

        // Mutations queued from other threads are applied here, on the GL thread, before any
        // filter is drawn; runnables queued while draining run in the same loop.
        while (syncRunnable.size > 0) {
            syncRunnable.removeFirst().run()
        }

        // Framebuffers are made lazily at the current output size once a child exists.
        if (mutableFilterList.getSize() > 0 && bufferTextures == -1) {
            ctBuff()
        }
        var currentTexture: Int = -1
        var index = 0
        var count: Int
        // The first open filter reads the bitmap texture mFilterSourceTexture2 and writes into
        // buffId, whose texture is bufferTextures. Closed filters are skipped, and isFlip chooses
        // the texture coordinates only for this first pass.
        while (index < mutableFilterList.getSize()) {
            val filter = mutableFilterList[index]
            if (!filter.isInitialized()) {
                filter.init()
            }
            if (filter.isOpen()) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffId)
                filter.onPreDraw(
                    mFilterSourceTexture2,
                    GPUFilterGroup.flipVertexBuffer,
                    if (isFlip) {
                        GPUFilterGroup.textureBuffer
                    } else {
                        GPUFilterGroup.flipTextureBuffer
                    },
                    buffId,
                    indexFps
                )
                currentTexture = bufferTextures
                break
            } else {
                index++
            }
        }
        // Steps past the filter just drawn; if none was open, index is already past the end and
        // the next loop does nothing.
        index++
        count = 1
        // 在两个帧缓冲之间交替渲染
        while (index < mutableFilterList.getSize()) {
            val gpuImageFilter = mutableFilterList[index]
            if (!gpuImageFilter.isInitialized()) {
                gpuImageFilter.init()
            }
            if (gpuImageFilter.isOpen()) {
                // Passes alternate so no pass reads the texture it writes: count 1 reads
                // bufferTextures into buffId2, count 2 reads bufferTextures2 into buffId, and so
                // on.
                val buff = if (count % 2 == 0) buffId else buffId2
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buff)
                val t = if (count % 2 == 0) bufferTextures2 else bufferTextures
                gpuImageFilter.onPreDraw(
                    t,
                    GPUFilterGroup.flipVertexBuffer,
                    GPUFilterGroup.textureBuffer,
                    buff,
                    indexFps
                )
                // The result is the texture not read: reading bufferTextures leaves the result in
                // bufferTextures2, and the reverse.
                currentTexture = bufferTextures
                if (t == currentTexture) {
                    currentTexture = bufferTextures2
                }
                count++
            }
            index++
        }
        // With no open filter the overlay is the bitmap texture itself.
        addTexture = if (currentTexture == -1) mFilterSourceTexture2 else currentTexture
        // Restores the caller's framebuffer so the parent draw lands in the caller's target.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, parBuffId)
    }

    private var cacheAdjust: Adjust? = null
    private var cacheZoomAdjust: Adjust? = null

    /**
     * bufferTextures at -1 means the pair has not been created or was deleted.
     */
    private var buffId: Int = 0
    private var buffId2: Int = 0
    private var bufferTextures: Int = -1
    private var bufferTextures2: Int = -1

    /**
     * Makes two RGBA textures at the output size with linear filtering and edge clamping, each
     * attached as colour attachment 0 of its own framebuffer. Contents are undefined until drawn.
     * Callers replacing an existing pair call deleteBuff first.
     */
    private fun ctBuff() {
        val buff = IntArray(2)
        val buffTextures = IntArray(2)
        GLES20.glGenFramebuffers(2, buff, 0)
        GLES20.glGenTextures(2, buffTextures, 0)

        for (i in 0..1) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buffTextures[i])
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                getOutputWidth(),
                getOutputHeight(),
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                null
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

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buff[i])
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                buffTextures[i], 0
            )

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }
        bufferTextures = buffTextures[0]
        bufferTextures2 = buffTextures[1]
        buffId = buff[0]
        buffId2 = buff[1]
    }


    /**
     * The framebuffers are remade at the new size even with no children. Mask, transform and
     * children get the new sizes, and the texel step is recomputed because it divides by the
     * output dimensions.
     */
    override fun onOutputSizeChanged(width: Int, height: Int) {
        super.onOutputSizeChanged(width, height)
        deleteBuff()
        ctBuff()
        transformFilerHandle?.filter?.setSize(imageWidth, imageHeight)
        transformFilerHandle?.filter?.onOutputSizeChanged(getOutputWidth(), getOutputHeight())
        maskingFilerHandle?.filter?.setSize(imageWidth, imageHeight)
        maskingFilerHandle?.filter?.onOutputSizeChanged(getOutputWidth(), getOutputHeight())

        filters.forEach {
            it.setSize(imageWidth, imageHeight)
            it.onOutputSizeChanged(getOutputWidth(), getOutputHeight())
        }
        this.recalculateTexelOffsets()
    }


    /**
     * Sizing of mask, transform and children is deferred to the draw thread and uses the output
     * size current at that time.
     */
    override fun setSize(imageWidth: Int, imageHeight: Int) {
        super.setSize(imageWidth, imageHeight)
        runOnDraw {
            transformFilerHandle?.filter?.setSize(imageWidth, imageHeight)
            transformFilerHandle?.filter?.onOutputSizeChanged(getOutputWidth(), getOutputHeight())
            maskingFilerHandle?.filter?.setSize(imageWidth, imageHeight)
            maskingFilerHandle?.filter?.onOutputSizeChanged(getOutputWidth(), getOutputHeight())
            filters.forEach {
                it.setSize(imageWidth, imageHeight)
                it.onOutputSizeChanged(getOutputWidth(), getOutputHeight())
            }
        }
    }

    /**
     * The assigned bitmap is recycled here, so a caller must not use it after destroying this
     * filter.
     */
    override fun onDestroy() {
        deleteBuff()

        filters.onEach {
            it.destroy()
        }
        filters.clear()
        bitmap?.recycle()
        GLES20.glDeleteTextures(1, intArrayOf(mFilterSourceTexture2), 0)
        mFilterSourceTexture2 = -1
        transformFilerHandle?.onDestroy()
        maskingFilerHandle?.onDestroy()
        super.onDestroy()
    }

    /**
     * Resets the -1 sentinels so a second call does nothing and the next drawChild with children
     * creates new buffers.
     */
    protected fun deleteBuff() {
        if (bufferTextures != -1) {
            GLES20.glDeleteTextures(2, intArrayOf(bufferTextures, bufferTextures2), 0)
            bufferTextures = -1
        }
        if (buffId != -1) {
            GLES20.glDeleteFramebuffers(2, intArrayOf(this.buffId, this.buffId2), 0)
            buffId = -1
        }
    }

    /**
     * Children render first so addTexture holds this frame's chain result before the superclass
     * draw binds it in onDrawArraysPre.
     */
    override fun onPreDraw(
        textureId: Int,
        cubeBuffer: FloatBuffer,
        textureBuffer: FloatBuffer,
        parBuffId: Int,
        indexFps: Int
    ) {
        drawChild(true, textureId, cubeBuffer, textureBuffer, parBuffId, indexFps)
        super.onPreDraw(textureId, cubeBuffer, textureBuffer, parBuffId, indexFps)
    }

    private fun outToBitmap() {
        // Four bytes per pixel in RGBA order, the byte layout copyPixelsFromBuffer expects for
        // ARGB_8888. The bitmap is allocated again whenever the output size differs from its own.
        val b = ByteBuffer.allocateDirect(getOutputWidth() * getOutputHeight() * 4)
        // Byte order does not affect single-byte reads and writes.
        b.order(ByteOrder.LITTLE_ENDIAN)
        b.rewind()
        // Rows come back bottom row first, as glReadPixels returns them, and are copied in that
        // order.
        GLES20.glReadPixels(
            0,
            0,
            getOutputWidth(),
            getOutputHeight(),
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            b
        )
        // Also true while fpsBitmap is null, which creates it on the first save.
        if (fpsBitmap?.width != getOutputWidth() || fpsBitmap?.height != getOutputHeight()) {
            fpsBitmap = Bitmap.createBitmap(
                getOutputWidth(),
                getOutputHeight(),
                Bitmap.Config.ARGB_8888
            )
        }
        b.rewind()
        fpsBitmap?.copyPixelsFromBuffer(b)
    }


    var bitmap: Bitmap? = null
        set(value) {
            // Null and recycled bitmaps are ignored and the previous one is kept.
            if (null == value)
                return
            if (value.isRecycled) return
            field = value
            // Child handles receive this filter's image size now; the texture upload waits for the
            // draw thread.
            transformFilerHandle?.filter?.imageWidth = imageWidth
            transformFilerHandle?.filter?.imageHeight = imageHeight
            maskingFilerHandle?.filter?.imageHeight = imageHeight
            maskingFilerHandle?.filter?.imageWidth = imageWidth
            runOnDraw {
                // Checked again on the draw thread, since the bitmap may be recycled between
                // assignment and upload.
                if (null != this.bitmap && this.bitmap!!.isRecycled) return@runOnDraw
                //设置滤镜img
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3)
                // A picture of another size gets a texture made at its size; the same size keeps the sub-image upload.
                if (this.bitmap!!.width to this.bitmap!!.height != textureSize) {
                    GLES20.glDeleteTextures(1, intArrayOf(mFilterSourceTexture2), 0)
                    mFilterSourceTexture2 = -1
                    textureSize = this.bitmap!!.width to this.bitmap!!.height
                }
                mFilterSourceTexture2 = OpenGlUtils.loadTexture(this.bitmap, mFilterSourceTexture2, false)
            }
        }

    /** The size mFilterSourceTexture2 was made at. */
    private var textureSize = 0 to 0

    /**
     * Step in texture units for the shader: k.x = blurSize × sin(180° + angle) × f / side, k.y =
     * blurSize × cos(angle) / side, where side is the shorter output dimension. f comes from
     * integer division, so 1920 × 1080 gives f = 1; blurSize 3 at 270° then gives k = (3 / 1080,
     * 0) ≈ (0.0028, 0).
     */
    private fun recalculateTexelOffsets() {

        val k = PointF(0F, 0F)

        val max = getOutputWidth() * getOutputHeight()
        if (max <= 0) return
        if (getOutputWidth() > getOutputHeight()) {
            val f = (getOutputWidth() / getOutputHeight()).toFloat()
            k.x = (blurSize * sin((180 + blurAngle) * Math.PI / 180.0) * f / getOutputHeight()).toFloat()
            k.y = (blurSize * cos(blurAngle * Math.PI / 180.0) / getOutputHeight()).toFloat()
        } else {
            val f = (getOutputHeight() / getOutputWidth()).toFloat()
            k.x = (blurSize * sin((180 + blurAngle) * Math.PI / 180.0) * f / getOutputWidth()).toFloat()
            k.y = (blurSize * cos(blurAngle * Math.PI / 180.0) / getOutputWidth()).toFloat()
        }

        setFloatVec2(
            directionalTexelStepId,
            floatArrayOf(k.x, k.y))
    }

    /**
     * 绘制前依次执行的任务
     * Queued from any thread and drained on the GL thread, so a concurrent deque.
     */
    val syncRunnable: ConcurrentLinkedDeque<Runnable> = ConcurrentLinkedDeque()

    /**
     * The handle list changes at once; the filter itself joins filters at the next drain.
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
     * Queues a full rebuild of filters from filterHandles; removed entries are dropped without
     * being destroyed. With an empty handle list nothing is queued and filters stays as it is.
     */
    open fun notifyFilter() {
        if (filterHandles.size > 0) {
            syncRunnable.add {
                filters.clear()
                val count = filterHandles.size
                for (i in 0 until count) {
                    addItem(filterHandles[i].filter)
                }
            }
        }
    }

    fun add(gpuImageFilter: GPUImageFilter?) {
        syncRunnable.add {
            addItem(gpuImageFilter)
        }
    }

    /**
     * Unlike add, this changes filters at once instead of at the next drain in drawChild.
     */
    fun addSync(gpuImageFilter: GPUImageFilter?) {
        addItem(gpuImageFilter)
    }

    protected val filters: MutableList<GPUImageFilter> = mutableListOf()
    /**
     * Wraps filters itself, so drawChild sees every change made to filters.
     */
    val mutableFilterList: MutableFilterList = MutableFilterList(filters).apply {
        lastFilter = superFilter
    }
    private var filterHandles: MutableList<FilterHandle<*>> = mutableListOf()

    /**
     * A filter already present is skipped. For a group, each member is queued through add and the
     * group is added too; when this runs during a drain the members join in the same frame. A null
     * argument throws at the assertion.
     */
    private fun addItem(gpuImageFilter: GPUImageFilter?) {
        if (this.filters.contains(gpuImageFilter)) {
            return
        }
        if (gpuImageFilter is GPUImageFilterGroup) {
            this.addFilters(gpuImageFilter)
        }
        if (!gpuImageFilter!!.isInitialized()) {
            gpuImageFilter.init()
        }
        gpuImageFilter.setSize(imageWidth, imageHeight)
        gpuImageFilter.onOutputSizeChanged(getOutputWidth(), getOutputHeight())
        this.filters.add(gpuImageFilter)
    }

    /**
     * Each member goes through add, so group members are queued rather than added here.
     */
    private fun addFilters(gpuImageFilterGroup: GPUImageFilterGroup) {
        val filters = gpuImageFilterGroup.getFilters()
        for (filter in filters) {
            if (null != filter && !filters.isEmpty()) {
                this.add(filter)
            }
        }
    }

    fun remove(gpuImageFilter: GPUImageFilter?) {
        syncRunnable.add {
            removeFiler(gpuImageFilter)
        }
    }

    /**
     * Group members are removed and destroyed first, recursively, then the filter itself; destroy
     * runs even when the filter was not in the list. A null argument throws.
     */
    private fun removeFiler(gpuImageFilter: GPUImageFilter?) {
        if (gpuImageFilter is GPUImageFilterGroup) {
            removeFilers(gpuImageFilter)
        }

        this.filters.remove(gpuImageFilter)
        gpuImageFilter!!.destroy()
    }

    private fun removeFilers(gpuImageFilterGroup: GPUImageFilterGroup) {
        val filters = gpuImageFilterGroup.getFilters()
        for (filter in filters) {
            if (null != filter && !filters.isEmpty()) {
                this.removeFiler(filter)
            }
        }
    }
}
