/*
 * Draws the input texture into a scaled, offset sub-rectangle of the output and paints everything
 * outside it with a background color, driven by the x, y, xZoom, yZoom and bgColor uniforms of
 * FRAGMENT_SHADER. setPreSize works out that sub-rectangle from the output and content aspect
 * ratios, and refresh queues the uniform uploads for the next draw. A second program
 * (VERTEX/FRAGMENT) draws a cross-shaped marker placed by setCenterPrint. onDraw shows the marker
 * for 125 frames and then hides it. onInit must have resolved the uniform locations before any
 * queued refresh runs.
 */
package com.welroza.mediaeditor.editor.filter

import android.graphics.Color
import android.opengl.GLES20

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class TransformFilter: GPUImageFilter(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER),Transform {
    /**
     * The x, y, width and height setters ignore writes while isAvailable is false; setPreSize sets
     * the flag to true for a moment so that its own writes take effect.
     */
    override var x: Float = 0f //全局缩放之后的位置
        set(value) {
            if (isAvailable)
                field = value
        }
    override var y: Float = 0f //全局缩放之后的位置
        set(value) {
            if (isAvailable)
                field = value
        }
    override var width: Float = 0f //全局缩放之后的大小
        set(value) {
            if (isAvailable)
                field = value
        }
    override var height: Float = 0f //全局缩放之后的大小
        set(value) {
            if (isAvailable)
                field = value
        }
    override var isYInversion: Boolean = true
    override var isAvailable : Boolean = true
    override lateinit var select: MyImageAlphaBlendFilter
    /**
     * While show is true, onDraw draws the marker, and showIndex counts how many frames it has
     * been shown.
     */
    var show = false
    private var showIndex = 0

    private var xId: Int = -1
    private var yId: Int = -1
    private var xZoomId: Int = -1
    private var yZoomId: Int = -1
    private var bgColorId:Int = -1
    /**
     * Keeps the last ARGB color so that refresh can upload it again.
     */
    private var color : Int = Color.BLACK
    private var myProgId = -1
    private var mPositionHandle = -1
    private var mColorHandle = -1
    private var vertexBuffer: FloatBuffer? = null

    override fun refresh() {
        // The uniform calls go through runOnDraw instead of running at once, so they happen during
        // drawing, when the GL context is in use.
        runOnDraw {
            GLES20.glUniform1f(xId,x)
            GLES20.glUniform1f(yId,y)
            GLES20.glUniform1f(xZoomId,width)
            GLES20.glUniform1f(yZoomId,height)
            setBgColor(color)
        }
    }

    override fun onInit() {
        super.onInit()
        // A separate program is used only for the marker. x, y, xZoom, yZoom and bgColor are read
        // from the main program, while vPosition and vColor come from the marker program.
        myProgId = OpenGlUtils.loadProgram(VERTEX, FRAGMENT)
        xId = GLES20.glGetUniformLocation(program,"x")
        yId = GLES20.glGetUniformLocation(program,"y")
        xZoomId = GLES20.glGetUniformLocation(program,"xZoom")
        yZoomId = GLES20.glGetUniformLocation(program,"yZoom")
        bgColorId = GLES20.glGetUniformLocation(program,"bgColor")
        mPositionHandle = GLES20.glGetAttribLocation(myProgId, "vPosition")
        mColorHandle = GLES20.glGetUniformLocation(myProgId, "vColor")
    }

    override fun onDraw(textureId: Int, cubeBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer)
        // The marker is drawn after the base pass so that it sits on top. After 125 frames the
        // counter resets and the marker hides until setCenterPrint is called again.
        if (show){
            showIndex += 1
            drawRect()
            if (showIndex >= 125){
                showIndex = 0
                show = false
            }

        }

    }

    /**
     * Switches to the marker program and sends four 2D points from vertexBuffer as two GL_LINES
     * segments, one horizontal and one vertical. They are drawn 3 pixels wide in colorArray.
     */
    private fun drawRect() {
        GLES20.glUseProgram(myProgId)
        GLES20.glEnableVertexAttribArray(mPositionHandle)
        GLES20.glVertexAttribPointer(
                mPositionHandle, 2,
                GLES20.GL_FLOAT, false,
                0, vertexBuffer
        )
        GLES20.glUniform4fv(mColorHandle, 1, FloatBuffer.wrap(colorArray))
        GLES20.glLineWidth(3f)
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 4)
        GLES20.glDisableVertexAttribArray(mPositionHandle)
    }

    /**
     * The arguments are clip-space coordinates. For (0, 0) the points are (-0.04, 0), (0.04, 0),
     * (0, -0.05) and (0, 0.05), which makes a cross.
     */
    override fun setCenterPrint(x: Float, y: Float) {
        show = true
        if(outputWidth <=0 ) return
        triangleCoords[0] = x-0.04f
        triangleCoords[1] = y
        triangleCoords[2] = x+0.04f
        triangleCoords[3] = y
        triangleCoords[4] = x
        triangleCoords[5] = y-0.05f
        triangleCoords[6] = x
        triangleCoords[7] = y+0.05f
        // A direct buffer in native byte order, 4 bytes per float, as glVertexAttribPointer needs.
        val bb = ByteBuffer.allocateDirect(triangleCoords.size * 4)
        bb.order(ByteOrder.nativeOrder())
        vertexBuffer = bb.asFloatBuffer()
        vertexBuffer!!.put(triangleCoords)
        vertexBuffer!!.position(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        GLES20.glDeleteProgram(myProgId)
    }

    override fun onInitialized() {
        super.onInitialized()
        refresh()
    }

    /**
     * The parameters hide the width and height properties, so the properties are written through
     * this. Example: output 1080x1920 gives wht 0.5625, and content 1920x1080 gives destWht 1.778.
     * Since wht is less than destWht, landX = 0.5625/1.778 = 0.316 and x = 0.342, so the image
     * fills texture x from 0.342 to 0.658 at full height.
     */
    override fun setPreSize(width: Int, height: Int) {
        val wasAvailable = isAvailable
        isAvailable = true
        val wht = outputWidth.toFloat()/outputHeight
        val destWht = width.toFloat()/height
        var landX = 1f
        val landY : Float
        if(wht<destWht){
            landX = 1f/destWht*wht
            x = (1f-landX)/2
            y = 0f
            landY = 1f
        }else{
            landY = destWht/wht
            x = 0f
            y = -(1-landY)/2
        }
        this.width = landX
        this.height = landY
        // Puts the caller's availability back, so a locked transform stays locked after the
        // resize.
        isAvailable = wasAvailable
        refresh()
    }
    override fun setBgColor(color: Int) {
        this.color = color
        // Splits an ARGB int into RGBA floats. For example, 0xFF336699 gives (0.2, 0.4, 0.6, 1.0).
        // ushr pulls out alpha without sign extension.
        val array = floatArrayOf(
                ((0xff0000 and color) shr 16) / 255F,
                ((0xff00 and color) shr 8) / 255F,
                (0xff and color) / 255F,
                (color ushr 24) / 255F
        )
        setFloatVec4(bgColorId,array)
    }
    companion object{
        const val FRAGMENT = "\n" +
                "             precision mediump float;\n" +
                "             uniform vec4 vColor;\n" +
                "             void main() {\n" +
                "                 gl_FragColor = vColor;\n" +
                "             }\n" +
                "        "
        const val VERTEX =
            "\n" +
                    "             attribute vec4 vPosition;\n" +
                    "             void main() {\n" +
                    "                 gl_Position = vPosition;\n" +
                    "             }\n" +
                    "        "
        /**
         * mCoordinate maps an output texel into the sub-rectangle. Each pair of step calls gives 1
         * only when that axis lies in [0, 1], and anywhere else the pixel takes bgColor. y is
         * added, so with y = -0.342 and yZoom = 0.316 the image covers texture y from 0.342 to
         * 0.658.
         */
        const val FRAGMENT_SHADER =
            "\n" +
                    "                varying highp vec2 textureCoordinate;\n" +
                    "                uniform sampler2D inputImageTexture;\n" +
                    "                uniform mediump float x;\n" +
                    "                uniform mediump float y;\n" +
                    "                uniform mediump float xZoom;\n" +
                    "                uniform mediump float yZoom;\n" +
                    "                uniform mediump vec4 bgColor;\n" +
                    "                void main() {\n" +
                    "                    highp vec2 mCoordinate = vec2((textureCoordinate.x - x)/ xZoom,(textureCoordinate.y + y)/ yZoom);\n" +
                    "                    lowp float cube = step(0.0,mCoordinate.x) * step(mCoordinate.x,1.0);\n" +
                    "                    lowp float cub2 = step(0.0,mCoordinate.y) * step(mCoordinate.y,1.0);\n" +
                    "                    mediump vec4 color;\n" +
                    "                    if(cube * cub2 == 0.0){\n" +
                    "                        color = bgColor;\n" +
                    "                    }else {\n" +
                    "                        color = texture2D(inputImageTexture, mCoordinate);\n" +
                    "                    }\n" +
                    "                    gl_FragColor = color;\n" +
                    "                }\n" +
                    "        "
        /**
         * Passes the position through and hands the texture coordinate on unchanged.
         */
        const val NO_FILTER_VERTEX_SHADER =
            "\n" +
                    "                attribute vec4 position;\n" +
                    "                attribute vec4 inputTextureCoordinate;\n" +
                    "                varying vec2 textureCoordinate;\n" +
                    "                void main()\n" +
                    "                {\n" +
                    "                    gl_Position = position;\n" +
                    "                    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "                }\n" +
                    "        "
        /**
         * The marker points live in the companion object, so every instance shares them and every
         * setCenterPrint call overwrites them.
         */
        var triangleCoords = floatArrayOf(
            -0.05f, 0.0f,
            0.05f, 0.0f,
            0.0f, -0.05f,
            0.0f, 0.05f
        )
        /**
         * Opaque white marker color, passed to vColor.
         */
        var colorArray = floatArrayOf(1f, 1f, 1f, 1f)
    }
}
