/*
 * Composites an overlay texture onto a base image inside a movable, scalable, rotatable rectangle,
 * with optional colour keying, then blends them with either the default mix or a blend filter's
 * GLSL. Before each draw, drawChild first runs the GL work queued by the list and blend setters,
 * then sends the source through the open child filters. These ping-pong between two private
 * framebuffers, and the last result becomes the overlay texture. Setters cache values in fields so
 * that onInitialized can push them again as uniforms whenever the program is rebuilt, for example
 * after setBlend swaps the shader.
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
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageMixBlendFilter
import com.welroza.mediaeditor.editor.handle.FilterHandle
import java.nio.FloatBuffer
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedDeque

open class GPUImageBaseBlendFilter : GPUImageMixBlendFilter(null) {
    /**
     * One-shot callback, fired with the current bitmap just before the next draw and then cleared.
     */
    protected var onSaveFun: ((bitmap: Bitmap) -> Unit)? = null
    /**
     * Framebuffer ids paired with bufferTextures and bufferTextures2; ctBuff sets them and
     * deleteBuff resets buffId to -1.
     */
    private var buffId = 0
    private var buffId2 = 0
    /**
     * Colour textures attached to buffId and buffId2. A value of -1 means none are allocated,
     * which drawChild checks to create them lazily.
     */
    private var bufferTextures = -1
    private var bufferTextures2 = -1
    private var blendFilter: BlendFilter? = null
    private var blend: Int = 0

    var imageWidth = 0
    var imageHeight = 0
    var src: String? = null

    /**
     * Uniform locations, looked up in onInit after each program link.
     */
    private var texture2coordinate = 0
    private var size = 0
    private var isAlphaId = 0
    private var alphaColorId = 0
    private var toleranceId = 1

    /**
     * Shader flag kept as a float: 1.0 turns colour keying on and 0.0 turns it off.
     */
    private var isAlpha = 0.0f
    private var radian = 0f
    private var angle = 0f
    /**
     * Overlay rectangle origin and size in overlay texture space; the defaults give a centred
     * half-size rectangle.
     */
    private val texture2coordinateF = PointF(0.25f, 0.25f)
    private val sizeF = PointF(0.5f, 0.5f)
    private val alphaColor = FloatArray(4)
    /**
     * Effective scale applied to sizeF, while zoomFloat keeps the value the caller passed so it
     * can be replayed.
     */
    private var zoom = 1f
    private var mWidth = 0.5f
    private var mHeight = 0.5f

    private var alphaColorInt = Color.WHITE
    private var zoomFloat = 1.0f
    /**
     * Draw list of child filters, changed only by queued work and by onDestroy, in the order
     * drawChild runs them.
     */
    private val filters: MutableList<GPUImageFilter?> = ArrayList()

    private var tolerance = 0f
    private var filterHandles: MutableList<FilterHandle<*>> = ArrayList()

    /**
     * GL work queued from any caller. It runs only at the start of drawChild, before the child
     * filters draw. A concurrent deque, as the UI thread queues while the GL thread drains.
     */
    private val syncRunnable = ConcurrentLinkedDeque<Runnable>()

    /**
     * The fragment shader is built before super.onInit links the program. It uses the subclass
     * override if there is one, otherwise the shared header, the blend's declarations, the base
     * and overlay sampling, then the blend body or LAST_DEF, then the closing brace.
     */
    override fun onInit() {
        val glslVariate: String
        val glslContent: String
        if (blendFilter != null) {
            glslVariate = blendFilter!!.glslVariate
            glslContent = blendFilter!!.glslContent
        } else {
            glslVariate = ""
            glslContent = LAST_DEF
        }
        mFragmentShader = getGlslFragment() ?: (
                GLSL_FRAGMENT_FIRST +
                        glslVariate +
                        GLSL_FRAGMENT_TWO +
                        glslContent +
                        GLGS_FRAGMENT_END)
        super.onInit()
        texture2coordinate = GLES20.glGetUniformLocation(program, "texture2coordinate")
        size = GLES20.glGetUniformLocation(program, "size")
        isAlphaId = GLES20.glGetUniformLocation(program, "isAlpha")
        alphaColorId = GLES20.glGetUniformLocation(program, "alphaColor")
        toleranceId = GLES20.glGetUniformLocation(program, "tolerance")
        blendFilter?.onInit(this)
    }

    /**
     * Rebuilding the program loses all uniform values, so every cached setting is pushed again
     * here. Self-assigning the coordinate properties reruns their setters for the same purpose,
     * and setBlend returns at once because the index is unchanged.
     */
    override fun onInitialized() {
        super.onInitialized()
        setPoint(texture2coordinate, texture2coordinateF)
        setPoint(size, sizeF)
        setFloat(isAlphaId, isAlpha)
        setFloatVec4(alphaColorId, alphaColor)
        setFloat(toleranceId, tolerance)
        blendFilter?.onInitialized(this)
        setAlphaColor(alphaColorInt)
        setZoom(zoomFloat)
        setBlend(blend)
        this.texture2coordinateX = texture2coordinateX
        this.texture2coordinateY = texture2coordinateY
        setRadian(angle)
        setWidth(mWidth)
        setHeight(mHeight)
    }

    fun setFilterHandles(filterHandles: MutableList<FilterHandle<*>>) {
        this.filterHandles = filterHandles
    }

    open fun getMFilterHandle(): List<FilterHandle<*>> {
        return this.filterHandles
    }

    /**
     * Keeps the handle list and the draw list in step; the draw-list change is queued and takes
     * effect at the next drawChild.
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
     * Rebuilds the draw list from the handles in reverse order, so handles [A, B, C] become
     * filters [C, B, A] and the last handle draws first.
     */
    fun notifyFilter() {
        syncRunnable.add {
            filters.clear()
            for (i in filterHandles.size downTo 1)
                addItem(filterHandles[i - 1].filter)
        }
    }

    fun add(gpuImageFilter: GPUImageFilter?) {
        syncRunnable.add {
            addItem(gpuImageFilter)
        }
    }

    /**
     * Runs on the GL thread from the queue. A filter already in the list is skipped, and a null
     * argument throws at the !! once the work runs. A group queues its children ahead of itself,
     * and drawChild's drain loop runs them in the same pass because it checks the queue size
     * again.
     */
    private fun addItem(gpuImageFilter: GPUImageFilter?) {
        if (filters.contains(gpuImageFilter)) return
        if (gpuImageFilter is GPUImageFilterGroup) {
            addFilters(gpuImageFilter)
        }
        if (!gpuImageFilter!!.isInitialized) {
            gpuImageFilter.init()
        }
        // The child renders into buffers of this filter's output size, so it must match before
        // drawing.
        gpuImageFilter.onOutputSizeChanged(outputWidth, outputHeight)
        filters.add(gpuImageFilter)
    }

    private fun addFilters(gpuImageFilterGroup: GPUImageFilterGroup) {
        for (filter in gpuImageFilterGroup.filters) {
            if (filter != null && !gpuImageFilterGroup.filters.isNullOrEmpty()) {
                add(filter)
            }
        }
    }

    fun remove(gpuImageFilter: GPUImageFilter?) {
        syncRunnable.add {
            removeFiler(gpuImageFilter)
        }
    }

    /**
     * A group's children are removed and destroyed first, then the group itself; a filter not in
     * the list is still destroyed.
     */
    private fun removeFiler(gpuImageFilter: GPUImageFilter?) {
        if (gpuImageFilter is GPUImageFilterGroup) {
            removeFilers(gpuImageFilter)
        }
        filters.remove(gpuImageFilter)
        gpuImageFilter!!.destroy()
    }

    private fun removeFilers(gpuImageFilterGroup: GPUImageFilterGroup) {
        for (filter in gpuImageFilterGroup.filters) {
            if (filter != null && !gpuImageFilterGroup.filters.isNullOrEmpty()) {
                removeFiler(filter)
            }
        }
    }

    /**
     * Allocates two RGBA textures of the current output size, each attached to its own
     * framebuffer, with linear filtering and edge clamping. Both bindings are reset to 0
     * afterwards so later GL calls do not write into them.
     */
    private fun ctBuff() {
        val frameBuffers = IntArray(2)
        val textures = IntArray(2)
        GLES20.glGenFramebuffers(2, frameBuffers, 0)
        GLES20.glGenTextures(2, textures, 0)
        for (i in 0..1) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i])
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, outputWidth, outputHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE.toFloat())
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE.toFloat())
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i])
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textures[i], 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }
        bufferTextures = textures[0]
        bufferTextures2 = textures[1]
        buffId = frameBuffers[0]
        buffId2 = frameBuffers[1]
    }


    override fun onOutputSizeChanged(width: Int, height: Int) {
        super.onOutputSizeChanged(width, height)
        // The textures are sized to the output, so they are recreated on every size change, and
        // the children that draw into them take the new size.
        deleteBuff()
        ctBuff()
        for (filter in filters) {
            filter!!.onOutputSizeChanged(width, height)
        }
    }

    /**
     * GL buffers and child filters are released before super.onDestroy tears down this program.
     */
    override fun onDestroy() {
        deleteBuff()
        for (filter in filters) {
            filter!!.destroy()
        }
        filters.clear()
        if (bitmap != null) {
            bitmap?.recycle()
        }
        super.onDestroy()
    }

    /**
     * Each pair is deleted together and marked -1, so a second call is a no-op.
     */
    private fun deleteBuff() {
        if (bufferTextures != -1) {
            GLES20.glDeleteTextures(2, intArrayOf(bufferTextures, bufferTextures2), 0)
            bufferTextures = -1
        }
        if (buffId != -1) {
            GLES20.glDeleteFramebuffers(2, intArrayOf(buffId, buffId2), 0)
            buffId = -1
        }
    }

    /**
     * The children must render first because their result is the second input that super.onPreDraw
     * blends.
     */
    override fun onPreDraw(textureId: Int, cubeBuffer: FloatBuffer, textureBuffer: FloatBuffer, parBuffId: Int, indexFps: Int) {
        drawChild(true, textureId, cubeBuffer, textureBuffer, parBuffId, indexFps)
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
        // Queued list and program changes run here on the GL thread, before any child reads the
        // draw list.
        while (syncRunnable.size > 0)
            syncRunnable.removeFirst().run()
        var previousTexture = -1
        if (filters.size > 0 && bufferTextures == -1) ctBuff()
        var index = 0
        // The first open filter reads the source texture and writes into buffId, so
        // previousTexture is bufferTextures.
        while (filters.size > 0 && index < filters.size) {
            val filter = filters[index]!!
            if (!filter.isInitialized) {
                filter.init()
            }
            if (filter.isOpen) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffId)
                previousTexture = bufferTextures
                filter.onPreDraw(mFilterSourceTexture2, if (isFlip) GPUFilterGroup.flipVertexBuffer else GPUFilterGroup.vertexBuffer,
                        GPUFilterGroup.textureBuffer, buffId, indexFps)
                break
            }
            index++
        }
        // Remaining open filters ping-pong between the two framebuffers
        var i = 1
        val size = filters.size
        // Each later open filter reads what the previous one wrote. For three open filters: the
        // first writes tex0, the second (i=1) reads tex0 and writes tex1, the third (i=2) reads
        // tex1 and writes tex0, leaving previousTexture as tex0. Closed filters are skipped
        // without advancing i.
        while (index + 1 < size) {
            val filter = filters[index + 1]!!
            if (!filter.isInitialized) {
                filter.init()
            }
            if (filter.isOpen) {
                val even = i % 2 == 0
                val destFrameBuffer = if (even) buffId else buffId2
                val inputTexture = if (even) bufferTextures2 else bufferTextures
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, destFrameBuffer)

                filter.onPreDraw(inputTexture, GPUFilterGroup.flipVertexBuffer, GPUFilterGroup.textureBuffer, destFrameBuffer, indexFps)
                previousTexture = if (inputTexture == bufferTextures) bufferTextures2 else bufferTextures
                i++
            }
            index++
        }

        // With no open filter, previousTexture stays -1 and the unprocessed source becomes the
        // overlay.
        addTexture = if (previousTexture == -1) mFilterSourceTexture2 else previousTexture

        // The caller's framebuffer is restored so the blend pass draws where the caller expects.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, parBuffId)
    }


    var texture2coordinateX = 0f
        set(texture2coordinateX) {
            field = texture2coordinateX
            // With defaultAngle -90 the axes swap: X goes into coordinateY, and Y goes into
            // coordinateX as 1 minus Y, so Y=0.2 gives coordinateX=0.8.
            if (defaultAngle == -90) coordinateY = texture2coordinateX else
                coordinateX = texture2coordinateX
            setTexture2coordinate()
        }
    var texture2coordinateY = 0f
        set(texture2coordinateY) {
            field = texture2coordinateY
            if (defaultAngle == -90) coordinateX = 1.0f - texture2coordinateY else
                coordinateY = texture2coordinateY
            setTexture2coordinate()
        }

    /**
     * Rotates the origin about (0,0) in pixel space, so that non-square outputs rotate without
     * skew, then normalises again. On 100x100 with coordinates (0.5, 0) and 90 degrees, this gives
     * (0, 0.5).
     */
    private fun setTexture2coordinate() {
        val sin = Math.sin(radian.toDouble())
        val cos = Math.cos(radian.toDouble())
        val x = coordinateX * outputWidth
        val y = coordinateY * outputHeight
        val texture2coordinateX0 = (x.toDouble() * cos - y.toDouble() * sin).toFloat() / outputWidth
        val texture2coordinateY0 = (x.toDouble() * sin + y.toDouble() * cos).toFloat() / outputHeight
        texture2coordinateF.set(texture2coordinateX0, texture2coordinateY0)
        setPoint(texture2coordinate, texture2coordinateF)
    }

    /**
     * Negative sizes are ignored; setZoom pushes the scaled size uniform.
     */
    override fun setWidth(width: Float) {
        if (width >= 0) {
            mWidth = width
            sizeF.set(width, sizeF.y)
            setZoom()
        }
    }

    fun getWidth(): Float {
        return mWidth
    }

    override fun setHeight(height: Float) {
        if (height >= 0) {
            mHeight = height
            sizeF.set(sizeF.x, height)
            setPoint(size, sizeF)
            setZoom()
        }
    }

    fun getHeight(): Float {
        return mHeight
    }

    /**
     * Writes the size uniform directly without zoom; the next setZoom or setWidth call reapplies
     * zoom.
     */
    fun setXy(width: Float, height: Float) {
        sizeF.x = width
        sizeF.y = height
        setPoint(size, sizeF)
    }

    fun setWidthAndHeight(width: Float, height: Float) {
        texture2coordinateF.x = width
        texture2coordinateF.y = height
        setPoint(texture2coordinate, texture2coordinateF)
    }

    fun setIsAlpha(isAlpha: Boolean) {
        this.isAlpha = if (isAlpha) {
            1.0f
        } else {
            0.0f
        }
        setFloat(isAlphaId, this.isAlpha)
    }

    /**
     * Takes degrees, converts them to radians for rotate and for the rectangle origin, and keeps
     * the degrees for getRadian.
     */
    fun setRadian(angle: Float) {
        this.angle = angle
        setTexture2coordinate()
        radian = (angle * Math.PI / 180.toFloat()).toFloat()
        rotate(radian)
        setTexture2coordinate()
    }

    fun getRadian(): Float {
        return angle
    }

    /**
     * Takes the RGB bytes of an ARGB int and scales them to 0..1, so Color.RED gives (1, 0, 0, 1);
     * alpha is always 1.
     */
    fun setAlphaColor(color: Int) {
        alphaColorInt = color
        alphaColor[0] = (0xff0000 and color shr 16).toFloat() / 255
        alphaColor[1] = (0x00ff00 and color shr 8).toFloat() / 255
        alphaColor[2] = (0x0000ff and color).toFloat() / 255
        alphaColor[3] = 1.0f
        setFloatVec4(alphaColorId, alphaColor)
    }

    /**
     * The shader compares tolerance * 0.004 against each channel difference, so a tolerance of 10
     * keys out colours within 0.04 per channel.
     */
    fun setTolerance(tolerance: Float) {
        this.tolerance = tolerance
        setFloat(toleranceId, tolerance)
    }

    /**
     * Zoom above 1 is raised to the fifth power, so 1.2 becomes about 2.49 and a width of 0.5
     * grows to about 1.24; values up to 1 are used as given.
     */
    fun setZoom(zoom: Float) {
        zoomFloat = zoom
        this.zoom = if (zoom > 1.0f) {
            Math.pow(zoom.toDouble(), 5.0).toFloat()
        } else {
            zoom
        }
        setZoom()
    }

    private fun setZoom() {
        super.setWidth(sizeF.x * zoom)
        super.setHeight(sizeF.y * zoom)
        val pointF = PointF(sizeF.x * zoom, sizeF.y * zoom)
        setPoint(size, pointF)
    }

    fun setBlend(index: Int) {
        // Index 0 clears the blend. Index n uses BlendManager.getBlends()[n]. Repeating the current
        // index does nothing.
        if (blend == index) {
            return
        }
        blend = index
        // Any other index changes the shader, so the program is deleted and init runs again on the
        // GL thread. This calls onInit with the new blend and then onInitialized to restore the
        // uniforms.
        if (index - 1 == -1) {
            blendFilter = null
        } else {
            setBlendFilter(BlendManager.getBlend(BlendManager.getBlends()[index]))
        }
        syncRunnable.add {
            mIsInitialized = false
            GLES20.glDeleteProgram(mGLProgId)
            init()
        }
    }

    fun setBlendFilter(blendFilter: BlendFilter?) {
        this.blendFilter = blendFilter
    }

    /**
     * Hooked here so that the saved bitmap is taken just before this pass draws.
     */
    override fun onDrawArraysPre() {
        super.onDrawArraysPre()
        onSave()
    }

    private fun onSave() {
        // The callback is copied to a local and the field cleared, so the bitmap is delivered
        // exactly once per setOnSave.
        val onSaveFun = this.onSaveFun
        if (onSaveFun != null) {
            onSaveFun.invoke(getBitmap())
            this.onSaveFun = null
        }
    }

    fun setOnSave(onSaveFun: ((bitmap: Bitmap) -> Unit)?) {
        this.onSaveFun = onSaveFun
    }

    /**
     * Subclasses return a full fragment shader here to replace the assembled one.
     */
    protected open fun getGlslFragment(): String? {
        return null
    }


    companion object {
        private const val VERTEX_SHADER = "\n" +
                "                attribute vec4 position;\n" +
                "                attribute vec4 inputTextureCoordinate;\n" +
                "                attribute vec4 inputTextureCoordinate2;\n" +
                "                varying vec2 textureCoordinate;\n" +
                "                varying vec2 textureCoordinate2;\n" +
                "                void main(){\n" +
                "                    gl_Position = position;\n" +
                "                    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "                    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                "                }\n                "
        private const val GLSL_FRAGMENT_FIRST = "\n" +
                "                varying highp vec2 textureCoordinate;\n" +
                "                varying highp vec2 textureCoordinate2;\n" +
                "                uniform sampler2D inputImageTexture;\n" +
                "                uniform sampler2D inputImageTexture2;\n" +
                "                uniform lowp float mixturePercent;\n" +
                "                uniform highp vec2 size;\n" +
                "                uniform highp vec2 texture2coordinate;\n" +
                "                uniform lowp float isAlpha;\n" +
                "                uniform lowp float tolerance;\n" +
                "                uniform lowp vec4 alphaColor;\n                "
        /**
         * cube and cube2 are 1 only when textureCoordinate2 lies inside [texture2coordinate,
         * texture2coordinate + size] on that axis. Inside, the overlay is sampled with coordinates
         * remapped to 0..1, so with origin 0.25 and size 0.5 the point 0.5 samples 0.5. Outside,
         * the overlay is zero, and keyed colours are zeroed too.
         */
        private const val GLSL_FRAGMENT_TWO = "\n" +
                "                void main(){\n" +
                "                lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "                lowp float cube = step(texture2coordinate.x,textureCoordinate2.x) * step(textureCoordinate2.x,texture2coordinate.x + size.x);\n" +
                "                lowp float cube2 = step(texture2coordinate.y,textureCoordinate2.y) * step(textureCoordinate2.y,texture2coordinate.y + size.y);\n" +
                "                highp vec2 textureCoordinateToUse = vec2((textureCoordinate2.x - texture2coordinate.x) * 1.0 / size.x,(textureCoordinate2.y - texture2coordinate.y) * 1.0 / size.y);\n" +
                "                lowp vec4 overlay = texture2D(inputImageTexture2, textureCoordinateToUse) * cube * cube2;\n" +
                "                if(isAlpha != 0.0){\n" +
                "                    if(abs(overlay.r - alphaColor.r) < tolerance * 0.004 && abs(overlay.g - alphaColor.g) < tolerance * 0.004 && abs(overlay.b - alphaColor.b) < tolerance * 0.004){\n" +
                "                        overlay =  overlay * 0.0;\n" +
                "                    }\n" +
                "                }\n                "
        /**
         * The overlay is mixed over the base by its own alpha times mixturePercent, and the base
         * alpha is kept.
         */
        private const val LAST_DEF = "gl_FragColor = vec4(mix(base.rgb, overlay.rgb, overlay.a * mixturePercent), base.a);"
        private const val GLGS_FRAGMENT_END = " }"
    }

}
