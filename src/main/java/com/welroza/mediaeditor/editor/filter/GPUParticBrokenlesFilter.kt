/*
 * Draws, on top of the parent output, a grid of coloured GL points that glide from random
 * positions to the blocks of a pixelated picture. initImage pixelates a bitmap on a worker thread
 * and takes one colour per block. It places the points centred, at the image's aspect ratio, and
 * swaps them in on the draw thread with fresh random starts. Each onDraw advances step by one up
 * to maxStep, interpolates between the start and end positions and draws the points with a program
 * of its own. The point size equals the block size. step is not reset by initImage, so callers
 * restart the motion with setStep.
 */
package com.welroza.mediaeditor.editor.filter

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES20.*

import com.welroza.mediaeditor.editor.MediaEditor
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import kotlin.concurrent.thread

class GPUParticBrokenlesFilter : GPUImageFilter() {
    companion object {
        /**
         * Positions are already in clip space, with no matrix. The point size comes from mSize and
         * each point carries its own colour.
         */
        const val VERTEX =
            "\n" +
                "             attribute vec2 vPosition;\n" +
                "             attribute vec3 mColor;\n" +
                "             uniform float mSize;\n" +
                "             varying vec3 vColor;\n" +
                "             void main() {\n" +
                "                 gl_Position = vec4(vPosition.xy,0.0,1.0);\n" +
                "                 gl_PointSize = mSize;\n" +
                "                 vColor = mColor;\n" +
                "             }\n" +
                "        "
        const val FRAGMENT =
            "\n" +
                "             precision mediump float;\n" +
                "             varying vec3 vColor;\n" +
                "             void main() {\n" +
                "                 gl_FragColor = vec4(vColor.rgb,1.0);\n" +
                "             }\n" +
                "        "
    }

    /**
     * Current x,y pairs; its length sets how many points onDraw draws.
     */
    internal var triangleCoords = floatArrayOf()
    /**
     * Target grid positions as x,y pairs, one pair per point.
     */
    internal var coords = floatArrayOf()
    /**
     * Random start positions, the same length as coords.
     */
    internal var coords2 = floatArrayOf()
    /**
     * r,g,b triples in 0..1, one per point.
     */
    internal var colors = floatArrayOf()

    /**
     * Replaced by each initBuff and overwritten in place by updateVertices, so its capacity must
     * equal triangleCoords.size.
     */
    private var vertexBuffer: FloatBuffer? = null
    internal var colorsBuffer: FloatBuffer? = null

    private var myProgId = -1
    private var mPositionHandle = -1
    private var mColorHandle = -1
    private var mSizeId = -1

    /**
     * Counts frames from 0 to maxStep.
     */
    private var step = 0
    val maxStep = 125

    fun getStep(): Int {
        return step
    }

    fun setStep(step: Int) {
        this.step = step
    }

    /**
     * Point diameter in pixels, used as gl_PointSize.
     */
    var size = 5f

    var width = 0f

    /**
     * With no image yet, initBuff gets an empty array and yields a zero-capacity buffer.
     */
    override fun onInit() {
        super.onInit()
        initBuff(triangleCoords)
        myProgId = OpenGlUtils.loadProgram(VERTEX, FRAGMENT)
        mSizeId = GLES20.glGetUniformLocation(myProgId, "mSize")
        mPositionHandle = GLES20.glGetAttribLocation(myProgId, "vPosition")
        mColorHandle = GLES20.glGetAttribLocation(myProgId, "mColor")
    }

    override fun onInitialized() {
        super.onInitialized()
    }

    /**
     * Queued for the draw thread, then run on a new thread. onSuccess is called on that thread,
     * only when outputHeight > 0, and also when filtering gives no bitmap. The new points are
     * drawn from the next frame on.
     */
    fun initImage(
        bitmap: Bitmap,
        pixel: Int,
        onSuccess: () -> Unit
    ) {
        runOnDraw {
            thread {
                // The guard keeps the aspect maths below from dividing by a zero outputHeight.
                if (outputHeight > 0) {
                    val pixelationFilter = GPUImagePixelationFilter()
                    pixelationFilter.setPixel(pixel.toFloat())
                    val gpuImage = GPUImage(MediaEditor.context)
                    gpuImage.setImage(bitmap)
                    gpuImage.setFilter(pixelationFilter)
                    val bitmap = gpuImage.bitmapWithFilterApplied
                    if (bitmap != null) {
                        val bw: Int
                        val bh: Int
                        val bwStep: Float
                        val bhStep: Float

                        // A relatively narrower image fills the output height, otherwise the
                        // width. bwStep and bhStep are the placed image's width and height as
                        // parts of the output's, so the grid spans x from -bwStep to bwStep and y
                        // from bhStep (the image's top) to -bhStep.
                        if (bitmap.width.toFloat() / bitmap.height.toFloat() < outputWidth.toFloat() / outputHeight) {
                            bh = outputHeight
                            bwStep = (outputHeight.toFloat() / outputWidth) * (bitmap.width.toFloat() / bitmap.height.toFloat())
                            bw = (outputHeight * (bitmap.width.toFloat() / bitmap.height.toFloat())).toInt()
                            bhStep = 1f
                        } else {
                            bw = outputWidth
                            bhStep = (outputWidth.toFloat() / outputHeight) * (bitmap.height.toFloat() / bitmap.width.toFloat())
                            bh = (outputWidth * (bitmap.height.toFloat() / bitmap.width.toFloat())).toInt()
                            bwStep = 1f
                        }

                        // Integer division drops leftover pixels: 960/20 gives 48 columns and
                        // 1920/20 gives 96 rows. A pixel larger than bw gives no points, and a
                        // pixel of 0 throws ArithmeticException on the worker thread.
                        val lineSize = bw / pixel
                        val rowSize = bh / pixel

                        size = pixel.toFloat()

                        val coords = FloatArray(lineSize * rowSize * 2)
                        val colors = FloatArray(lineSize * rowSize * 3)
                        var coordIndex = 0
                        var colorIndex = 0
                        for (r in 0 until rowSize) {
                            for (line in 0 until lineSize) {
                                // Column centres are mapped to -1..1 and scaled: column 0 of 48
                                // gives (0.5/48*2-1)*0.889 ≈ -0.870. Row 0 is at the top:
                                // 1-0.5/96*2 ≈ 0.990.
                                coords[coordIndex] =
                                    ((line + 0.5f) / lineSize * 2 - 1) * bwStep
                                coords[coordIndex + 1] =
                                    (1 - (r + 0.5f) / rowSize * 2) * bhStep

                                // Samples the image at the block's centre; alpha is ignored.
                                val rgb = bitmap.getPixel(((line + 0.5f) / lineSize * bitmap.width).toInt(),
                                    ((r + 0.5f) / rowSize * bitmap.height).toInt())
                                // `and` and `shr` share precedence and apply left to right.
                                // 0xFF336699 gives 0.2, 0.4 and 0.6.
                                colors[colorIndex] = (rgb and 0xff0000 shr 16) / 255f
                                colors[colorIndex + 1] = (rgb and 0xff00 shr 8) / 255f
                                colors[colorIndex + 2] = (0xff and rgb) / 255f
                                coordIndex += 2
                                colorIndex += 3
                            }
                        }

                        // GL reads client arrays from direct buffers in native order.
                        val cc = ByteBuffer.allocateDirect(colors.size * 4)
                        cc.order(ByteOrder.nativeOrder())
                        val colorsBuffer = cc.asFloatBuffer()
                        colorsBuffer.put(colors)
                        colorsBuffer.position(0)

                        // The new points take the place of the old on the GL thread, before its
                        // next draw, so onDraw never mixes arrays and buffers of two pictures.
                        // coords2 holds the random start points. triangleCoords stays zero-filled
                        // until the first updateVertices.
                        runOnDraw {
                            this.coords = coords
                            this.colors = colors
                            this.colorsBuffer = colorsBuffer
                            coords2 = FloatArray(coords.size)
                            triangleCoords = FloatArray(coords.size)
                            initBuff(coords2)
                        }
                    }
                    // May run before the swap queued above has taken effect on the draw thread.
                    onSuccess()
                }
            }
        }
    }

    /**
     * Fills buff in place with random values from -1 to 1 in steps of 0.01, so coords2 gets its
     * starts here. It then copies buff into a new vertexBuffer.
     */
    internal fun initBuff(buff: FloatArray) {
        //数据赋值
        val range = -100..100
        for (i in buff.indices) {
            buff[i] = range.random().toFloat() / 100f
        }
        val bb = ByteBuffer.allocateDirect(buff.size * 4)
        bb.order(ByteOrder.nativeOrder())
        vertexBuffer = bb.asFloatBuffer()
        vertexBuffer!!.put(buff)
        vertexBuffer!!.position(0)
    }

    /**
     * Linear interpolation: step 0 is the start and maxStep the grid point. Start -1, end 0.5,
     * step 25 gives -1 + 1.5/125*25 = -0.7.
     */
    private fun updateVertices(step: Int) {

        // Needs coords, coords2 and triangleCoords to be the same length, which the swap in
        // initImage sets up together.
        for (i in coords2.indices) {
            val start = coords2[i]
            val endPoint = coords[i]
            // Moves 1/maxStep of the distance per step, so at step == maxStep the point sits
            // exactly on coords.
            val diff = (endPoint - start) / maxStep
            triangleCoords[i] = start + (diff * step)
        }
        vertexBuffer!!.put(triangleCoords)
        vertexBuffer!!.position(0)
    }

    override fun onDraw(
        textureId: Int,
        cubeBuffer: FloatBuffer,
        textureBuffer: FloatBuffer,
    ) {
        super.onDraw(textureId, cubeBuffer, textureBuffer)
        // Before any image only the parent draws.
        if (triangleCoords.isEmpty()) {
            return
        }
        // Step increments first, so the first drawn frame is step 1. At maxStep the update stops
        // and vertexBuffer keeps its last positions. If a new image arrives while step is already
        // maxStep, the points stay at their random starts until setStep lowers it.
        if (step < maxStep) {
            step++
            updateVertices(step)
        }

        glUseProgram(myProgId)

        glUniform1f(mSizeId, size)

        glEnableVertexAttribArray(mPositionHandle)
        glEnableVertexAttribArray(mColorHandle)

        // Stride 8 is two packed floats per point; the colour stride of 12 is three.
        glVertexAttribPointer(
            mPositionHandle,
            2,
            GL_FLOAT,
            false,
            2 * 4,
            vertexBuffer
        )
        glVertexAttribPointer(
            mColorHandle,
            3,
            GL_FLOAT,
            false,
            3 * 4,
            colorsBuffer
        )
        glDrawArrays(GL_POINTS, 0, triangleCoords.size / 2)
        glDisableVertexAttribArray(mPositionHandle)
        glDisableVertexAttribArray(mColorHandle)
    }
}
