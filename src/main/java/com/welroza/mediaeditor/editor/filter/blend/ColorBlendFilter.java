package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class ColorBlendFilter extends BlendFilter {
    /**
     * Hue and saturation of the overlay with the lightness of base, which tints base.
     */
    private static final String CONTENT = "     lowp vec4 blend = vec4(setLum(overlay.rgb, lum(base.rgb)), overlay.a);\n" + END;

    public ColorBlendFilter() {
        super(HueBlendFilter.HSL_FUNCTIONS, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
