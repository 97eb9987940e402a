/*
 * Tiles the input image into a grid by scaling both texture coordinates by number and sampling
 * their fractional parts. number is sent to its uniform when set and again in onInitialized.
 */
package com.welroza.mediaeditor.editor.filter.my

import android.opengl.GLES20

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter

class MoreScreenPlusFilter : GPUImageFilter(
    NO_FILTER_VERTEX_SHADER,
    SHADER
) {
    private var numberId = -1
    var number: Float = 0f
        set(value) {
            field = value
            setFloat(numberId, value)
        }


    override fun onInit() {
        super.onInit()
        numberId = GLES20.glGetUniformLocation(mGLProgId, "number")
    }

    override fun onInitialized() {
        super.onInitialized()
        this.number = this.number
    }

    companion object {
        /**
         * Example: number 2 gives a 2x2 grid, with x 0.75 scaling to 1.5 and sampling at 0.5. With
         * the default 0, every fragment samples (0, 0).
         */
        private const val SHADER = "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nuniform highp float number;\nvoid main()\n{\n     highp float x = textureCoordinate.x;     highp float y = textureCoordinate.y;      x = x * number;      lowp int n = int(x);       x = x - float(n);      y = y * number;      lowp int n2 = int(y);       y = y - float(n2);     gl_FragColor = texture2D(inputImageTexture, vec2(x,y));\n}"
    }
}
