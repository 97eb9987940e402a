/*
 * Supplies a color-burn fragment body to BlendFilter and adds no extra uniforms, so both init
 * hooks stay empty.
 */
package com.welroza.mediaeditor.editor.filter.blend

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter

class ColorBurnBlendFilter() : BlendFilter(null, CONTENT) {

    override fun onInit(gpuImageFilter: GPUImageFilter) {
    }

    override fun onInitialized(gpuImageFilter: GPUImageFilter) {

    }

    companion object {
        /**
         * Per channel the result is 1 - (1 - base) / overlay: base 0.5 with overlay 1.0 gives 0.5,
         * and with overlay 0.5 gives 0.0.
         */
        private const val CONTENT = """
            mediump vec4 whiteColor = vec4(1.0);
            gl_FragColor = whiteColor - (whiteColor - base) / overlay;
        """
    }

}
