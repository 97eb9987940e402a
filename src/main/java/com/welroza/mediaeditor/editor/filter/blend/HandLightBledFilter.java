package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class HandLightBledFilter extends BlendFilter {
    /**
     * Hard light: overlay with the roles swapped, so the overlay chooses. Below 0.5 it multiplies
     * (2 * base * overlay), above it screens; overlay 0.75 on base 0.5 gives 0.75.
     */
    private static final String CONTENT = "     lowp vec4 blend = vec4(mix(2.0 * base.rgb * overlay.rgb,\n" +
            "         vec3(1.0) - 2.0 * (vec3(1.0) - base.rgb) * (vec3(1.0) - overlay.rgb), step(0.5, overlay.rgb)), overlay.a);\n" + END;

    public HandLightBledFilter() {
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
