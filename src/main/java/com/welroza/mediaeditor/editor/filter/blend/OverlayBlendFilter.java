package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class OverlayBlendFilter extends BlendFilter {
    /**
     * Multiplies dark base channels and screens light ones, chosen by base: below 0.5 it is
     * 2 * base * overlay (0.25 and 0.5 give 0.25), above it 1 - 2 * (1 - base) * (1 - overlay).
     */
    private static final String CONTENT = "     lowp vec4 blend = vec4(mix(2.0 * base.rgb * overlay.rgb,\n" +
            "         vec3(1.0) - 2.0 * (vec3(1.0) - base.rgb) * (vec3(1.0) - overlay.rgb), step(0.5, base.rgb)), overlay.a);\n" + END;

    public OverlayBlendFilter() {
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
