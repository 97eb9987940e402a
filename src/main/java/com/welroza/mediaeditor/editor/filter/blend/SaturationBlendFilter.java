package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class SaturationBlendFilter extends BlendFilter {
    /**
     * Saturation of the overlay with the hue and lightness of base; a grey overlay turns base
     * grey.
     */
    private static final String CONTENT = "     lowp vec4 blend = vec4(setLum(setSat(base.rgb, sat(overlay.rgb)), lum(base.rgb)), overlay.a);\n" + END;

    public SaturationBlendFilter() {
        super(HueBlendFilter.HSL_FUNCTIONS, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
