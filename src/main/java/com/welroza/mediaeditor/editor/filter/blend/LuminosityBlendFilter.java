/*
 * Luminosity blend built on the shared HSL helpers; both hooks are empty.
 */
package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class LuminosityBlendFilter extends BlendFilter {
    /**
     * Lightness of the overlay with the hue and saturation of base.
     */
    private static final String CONTENT = "     lowp vec4 blend = vec4(setLum(base.rgb, lum(overlay.rgb)), overlay.a);\n" + END;

    public LuminosityBlendFilter() {
        // HSL_FUNCTIONS is passed because CONTENT calls lum and setLum. For example, base red
        // (1,0,0) under a grey 0.6 overlay becomes about (1, 0.43, 0.43).
        super(HueBlendFilter.HSL_FUNCTIONS, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
