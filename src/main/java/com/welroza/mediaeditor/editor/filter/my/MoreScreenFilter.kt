/*
 * Repeats the input image as strips along one axis. The shader scales one coordinate by the tile
 * count and keeps the fractional part, or, with clipping on, squeezes each tile to a narrower
 * slice. Each property setter pushes its value to a uniform, and onInitialized replays them once
 * onInit has found the locations.
 */
package com.welroza.mediaeditor.editor.filter.my

import android.opengl.GLES20

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter

class MoreScreenFilter : GPUImageFilter(
    NO_FILTER_VERTEX_SHADER,
    SHADER
) {
    var isHorizontal: Boolean = false
        set(value) {
            field = value
            setFloat(horizontalId, if (value) 1f else 0f)
        }

    /**
     * The uniform receives number + 2, so the default 0 gives two tiles and 1 gives three.
     */
    var number: Float = 0f
        set(value) {
            field = value
            setFloat(numberId, value + 2)
        }
    var isClip: Boolean = false
        set(value) {
            field = value
            setFloat(clipId, if (value) 1f else 0f)
        }
    private var horizontalId = -1
    private var numberId = -1
    private var clipId = -1

    override fun onInit() {
        super.onInit()
        numberId = GLES20.glGetUniformLocation(mGLProgId, "number")
        horizontalId = GLES20.glGetUniformLocation(mGLProgId, "hor")
        clipId = GLES20.glGetUniformLocation(mGLProgId, "clip")
    }

    override fun onInitialized() {
        super.onInitialized()
        this.number = this.number
        this.isHorizontal = this.isHorizontal
        this.isClip = this.isClip
    }

    companion object {
        /**
         * When hor is 0, x and y are swapped so the tiling runs along y. Example with tile count 3
         * and x 0.5: the scaled value is 1.5 and n is 1, giving 0.5 without clipping or (0.5 +
         * 1/3)/3 ≈ 0.278 with clipping, so clipped tiles sample only 1/9..4/9 of the image.
         */
        private const val SHADER = "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nuniform highp float number;\nuniform lowp float hor;\nuniform lowp float clip;\nvoid main()\n{\n     highp float x = textureCoordinate.x;     highp float y = textureCoordinate.y;     if(hor == 0.0){       x = textureCoordinate.y;       y = textureCoordinate.x;      }      x = x * number;      lowp int n = int(x);      if(clip > 0.0){       x = (x - float(n) + 1.0 / number) / number;      }else{       x = x - float(n);      }    if(hor == 0.0){       highp float z = x;       x = y;       y = z;     }     gl_FragColor = texture2D(inputImageTexture, vec2(x,y));\n}"
    }
}
