/*
 * Keys out pixels close to a chosen color by lowering their alpha in a fragment shader. Uniform
 * locations are looked up in onInit, and onInitialized then pushes the cached key color,
 * tolerances, strength and floor. Settings made before the program exists therefore reach the
 * shader once it is ready. Each setter caches its value in a field and sends it to its uniform, so
 * the fields and the uniforms stay in step.
 */
package com.welroza.mediaeditor.editor.filter.matting

import android.graphics.Color
import android.opengl.GLES20

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter

class GPUImageColorMattingFilter : GPUImageFilter(NO_FILTER_VERTEX_SHADER, COLOR_MATTING_SHADER) {
    /**
     * Uniform locations, valid only after onInit has run against the compiled program.
     */
    private var paramsId = 0
    private var floorId = 0
    private var alphaColorId = 0
    /**
     * Per-channel tolerance in 0..255 units; the shader scales it by 0.004, so r = 25 allows a red
     * difference below 0.1, and 0 matches nothing.
     */
    private var r = 0
    private var rId = 0
    private var g = 0
    private var gId = 0
    private var b = 0
    private var bId =0
    private var alpha = 0f
    // 透明颜色
    private val alphaColor = FloatArray(4)
    /**
     * Cached key color, WHITE by default, which gives alphaColor (1, 1, 1, 1).
     */
    private var color = Color.WHITE
    // 幅度
    private var params = 1f
    // 抠图等级
    private var floor = 0.05f

    override fun onInit() {
        super.onInit()
        alphaColorId = GLES20.glGetUniformLocation(program, "alphaColor")
        rId = GLES20.glGetUniformLocation(program, "r")
        gId = GLES20.glGetUniformLocation(program, "g")
        bId = GLES20.glGetUniformLocation(program, "b")
        paramsId = GLES20.glGetUniformLocation(program, "params")
        floorId = GLES20.glGetUniformLocation(program, "floor")
    }

    override fun onInitialized() {
        super.onInitialized()

        // Order matters only in that all locations are already resolved here; each call re-sends
        // its stored value.
        setAlphaColor(color)
        setParams(params)
        setFloorLevel(floor)
        setR(r)
        setG(g)
        setB(b)
    }

    fun setAlphaColor(color: Int) {
        this.color = color
        // Only the RGB bytes of the ARGB int are used and the key's alpha is forced to 1;
        // Color.GREEN (0xFF00FF00) becomes (0, 1, 0, 1).
        alphaColor[0] = (color and 0xff0000 shr 16) / 255.0f
        alphaColor[1] = (color and 0x00ff00 shr 8) / 255.0f
        alphaColor[2] = (color and 0x0000ff) / 255.0f
        alphaColor[3] = 1.0f

        setFloatVec4(alphaColorId, alphaColor)
    }
    fun setR(r:Int) {
        this.r = r
        setFloat(rId, r.toFloat())
    }
    fun setG(g:Int) {
        this.g = g
        setFloat(gId, g.toFloat())
    }
    fun setB(b:Int) {
        this.b = b
        setFloat(bId, b.toFloat())
    }
    /**
     * Sets one tolerance for all three channels and uploads the same value to each uniform.
     */
    fun setAll(rgb:Int) {
        r = rgb
        g = rgb
        b = rgb
        setFloat(rId, rgb.toFloat())
        setFloat(gId, rgb.toFloat())
        setFloat(bId, rgb.toFloat())
    }
    // 设置幅度
    fun setParams(params: Float) {
        this.params = params
        setFloat(paramsId, this.params)
    }
    // 设置抠图等级
    fun setFloorLevel(floor: Float) {
        // Any computed alpha below this level is forced to 0; the default of 0.05 clears nearly
        // transparent pixels.
        this.floor = floor
        setFloat(floorId, this.floor)
    }


    companion object {
        /**
         * A pixel whose three channels all fall inside their tolerance starts with alpha 0, and
         * every other pixel starts with 1. A gain, contrast and brightness curve driven by params
         * then reshapes that value. For an unmatched pixel with params 1, gain is 255, contrast is
         * 255 + 55 = 310, and brightness is 310 + 255 × 310/256 ≈ 618.8. That makes alpha about
         * 2.43, which the over-0.9 test caps at 1.0. The result multiplies the texture's own
         * alpha, so existing transparency is kept.
         */
        const val COLOR_MATTING_SHADER = "\n" +
                "            varying highp vec2 textureCoordinate;\n" +
                "            uniform sampler2D inputImageTexture;\n" +
                "            uniform lowp float r;\n" +
                "            uniform lowp float g;\n" +
                "            uniform lowp float b;\n" +
                "            uniform mediump float params;\n" +
                "            uniform mediump float floor;\n" +
                "             uniform lowp vec4 alphaColor;\n" +
                "            void main()\n" +
                "            {\n" +
                "                lowp vec4 overlay = texture2D(inputImageTexture, textureCoordinate);\n" +
                "                highp float alpha = 1.0;\n" +
                "                 if(abs(overlay.r - alphaColor.r) < r * 0.004 && abs(overlay.g - alphaColor.g) < g * 0.004 && abs(overlay.b - alphaColor.b) < b * 0.004){\n" +
                "                       alpha = 0.0;\n" +
                "                   }\n" +
                "                highp float alphaGain = 255.0*pow(alpha, 1.25 / params);\n" +
                "                \n" +
                "                highp float alphaContrast = 0.0;\n" +
                "                \n" +
                "                alphaContrast = alphaGain + (alphaGain - 200.0)*params;\n" +
                "                \n" +
                "                highp float alphaBrightness = alphaContrast + 255.0*pow(alphaContrast / 256.0, 1.0 / params);\n" +
                "                \n" +
                "                alpha = alphaBrightness / 255.0;\n" +
                "                \n" +
                "                if (alpha > 0.9){\n" +
                "                    alpha = 1.0; \n" +
                "                  }\n" +
                "                  \n" +
                "                if (alpha < floor){\n" +
                "                    alpha = 0.0; \n" +
                "                }\n" +
                "                \n" +
                "                overlay.a = overlay.a *  alpha;\n" +
                "               gl_FragColor = overlay;\n" +
                "            }\n" +
                "        "
    }
}
