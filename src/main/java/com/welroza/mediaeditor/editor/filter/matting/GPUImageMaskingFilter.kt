/*
 * Masks the first input image with the alpha of the second input, placed inside a movable,
 * resizable, rotatable rectangle. The Kotlin properties cache position, size, rotation, opacity
 * and invert state and push each one into a shader uniform. setTexture2coordinate turns the stored
 * coordinate into the rotated value the shader reads. onInit looks up the uniform locations, and
 * onInitialized then re-sends the cached values, so properties set before the program exists take
 * effect once it is built.
 */
package com.welroza.mediaeditor.editor.filter.matting

import android.graphics.Bitmap
import android.graphics.PointF
import android.opengl.GLES20

import com.welroza.mediaeditor.editor.filter.GPUFilterGroup
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageTwoInputFilter

import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.sin

class GPUImageMaskingFilter : GPUImageTwoInputFilter(FRAGMENT_SHADER) {

    private var texture2CoordinateId: Int = 0
    private var sizeId: Int = 0
    private var alphaId: Int = 0
    private var invertId: Int = 0

    /**
     * With defaultAngle at -90 the value goes to coordinateY instead of coordinateX, swapping the
     * axes for that orientation before the rotated uniform is recomputed.
     */
    var texture2coordinateX: Float = 0f
        set(value) {
            field = value
            if (defaultAngle == -90) {
                coordinateY = value
            } else {
                coordinateX = value
            }
            setTexture2coordinate()
        }

    /**
     * With defaultAngle at -90 the value is stored on the x axis as 1 - value; otherwise it is
     * negated on the y axis. For example, 0.25 becomes 0.75 or -0.25.
     */
    var texture2coordinateY: Float = 0f
        set(value) {
            field = value
            if (defaultAngle == -90) {
                coordinateX = 1 - value
            } else {
                coordinateY = -value
            }
            setTexture2coordinate()
        }

    private val texture2coordinateF = PointF(0f, 0f)
    private val sizeF = PointF(1f, 1f)

    /**
     * Calls rotate and then recomputes the coordinate uniform, because setTexture2coordinate
     * rotates by the current radian.
     */
    var radian = 0f
        set(value) {
            field = value
            rotate(radian)
            setTexture2coordinate()
        }

    /**
     * Converts degrees to radians, so 90 becomes about 1.5708; the assignment also runs the radian
     * setter.
     */
    var angle = 0f
        set(value) {
            field = value
            radian = (value * Math.PI / 180.0).toFloat()
        }

    var alpha = 1f
        set(value) {
            field = value
            setFloat(alphaId, value)
        }

    /**
     * The shader flips the mask only when this is exactly 1.0; any other value leaves the mask as
     * is.
     */
    var invert = 0f
        set(value) {
            field = value
            setFloat(invertId, value)
        }

    /**
     * Ignores the buffers passed in and draws with the group's shared vertex buffer and flipped
     * texture buffer.
     */
    override fun onDraw(textureId: Int, cubeBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        super.onDraw(textureId, GPUFilterGroup.vertexBuffer, GPUFilterGroup.flipTextureBuffer)
    }

    override fun onInit() {
        super.onInit()
        texture2CoordinateId = GLES20.glGetUniformLocation(program, "texture2coordinate")
        sizeId = GLES20.glGetUniformLocation(program, "size")
        // The alpha property feeds this uniform, which scales the final output alpha.
        alphaId = GLES20.glGetUniformLocation(program, "mixturePercent")
        invertId = GLES20.glGetUniformLocation(program, "invert")
    }

    override fun setBitmap(bitmap: Bitmap?) {
        super.setBitmap(bitmap)
        bitmap?.let { onOutputSizeChanged(it.width, it.height) }
        // Re-assigning angle reruns rotate and setTexture2coordinate, so the pixel-scaled rotation
        // uses the output size just taken from the bitmap.
        angle = angle
    }

    override fun onInitialized() {
        super.onInitialized()
        setPoint(texture2CoordinateId, texture2coordinateF)
        setPoint(sizeId, sizeF)
        // These self-assignments run each setter, so values set before the program existed are
        // sent to their uniforms now.
        alpha = alpha
        angle = angle
        invert = invert
    }

    override fun setWidth(width: Float) {
        super.setWidth(width)
        // A negative width still reaches the superclass but leaves the size uniform unchanged;
        // otherwise only the x component is replaced.
        if (width >= 0f) {
            sizeF.set(width, sizeF.y)
            setPoint(sizeId, sizeF)
        }
    }

    override fun setHeight(height: Float) {
        super.setHeight(height)
        // Same rule as setWidth: a negative height is skipped, and otherwise only the y component
        // changes.
        if (height >= 0f) {
            sizeF.set(sizeF.x, height)
            setPoint(sizeId, sizeF)
        }
    }

    private fun setTexture2coordinate() {
        //旋转后sin值、cos值。
        val sinValue: Double = sin(radian.toDouble())
        val cosValue: Double = cos(radian.toDouble())
        //坐标乘以图片的wh，来取得宽、高的xy值。
        val xx: Float = coordinateX
        val yy: Float = coordinateY
        // Scaling to pixels before rotating keeps the rotation undistorted on non-square outputs.
        // Example: on a 200x100 output, coordinate (0.5, 0) with radian π/2 gives x=100 and y=0,
        // so newXX=0/200=0 and newYY=100/100=1.
        val x = (xx * getOutputWidth());
        val y = (yy * getOutputHeight())

        //此公式为图形旋转公式。
        val newXX: Float = (x * cosValue - y * sinValue).toFloat() / getOutputWidth()
        val newYY: Float = (x * sinValue + y * cosValue).toFloat() / getOutputHeight()

        texture2coordinateF.set(newXX, newYY)
        setPoint(texture2CoordinateId, texture2coordinateF)
    }

    companion object {
        /**
         * The shader keeps the base color and sets its alpha to mixturePercent × base alpha ×
         * mask. The mask is the second texture's alpha, sampled only inside the rectangle from
         * texture2coordinate to texture2coordinate + size, where both step products are 1 and are
         * 0 outside. Inside, the coordinate is remapped to 0..1 and its y is flipped. Example:
         * corner 0.2, size 0.5 and textureCoordinate2.x 0.45 give u = 0.5.
         */
        private const val FRAGMENT_SHADER = """
                varying highp vec2 textureCoordinate;
                varying highp vec2 textureCoordinate2;
                uniform sampler2D inputImageTexture;
                uniform sampler2D inputImageTexture2;
                uniform highp vec2 size;
                uniform highp vec2 texture2coordinate;
                uniform lowp float mixturePercent;
                uniform lowp float invert;
                void main()
                {
                    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);
                    highp vec2 texture2Coordinate = vec2(texture2coordinate.x,1.0 - texture2coordinate.y);
                    lowp float cube = step(texture2coordinate.x,textureCoordinate2.x) * step(textureCoordinate2.x,texture2coordinate.x + size.x);
                    lowp float cube2 = step(texture2coordinate.y,textureCoordinate2.y) * step(textureCoordinate2.y,texture2coordinate.y + size.y);
                    highp vec2 textureCoordinateToUse = vec2((textureCoordinate2.x - texture2coordinate.x) * 1.0 / size.x,(textureCoordinate2.y - texture2coordinate.y) * 1.0 / size.y);
                    lowp vec4 overlay = texture2D(inputImageTexture2, vec2(textureCoordinateToUse.x,1.0 - textureCoordinateToUse.y));
                    lowp float alpha = overlay.a * cube * cube2;
                    if(invert == 1.0){
                        alpha = 1.0 - alpha;
                    }
                    gl_FragColor = vec4(base.rgb, mixturePercent * base.a * alpha);
                }
        """
    }
}
