package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class SoftLightBlendFilter extends BlendFilter {
    /**
     * Soft light: an overlay below 0.5 darkens base by (1 - 2 * overlay) * base * (1 - base),
     * above 0.5 it lightens base toward d, where d is sqrt(base), or a cubic for base up to 0.25.
     * Overlay 0.5 leaves base as it is.
     */
    private static final String CONTENT = "     mediump vec3 d = mix(((16.0 * base.rgb - 12.0) * base.rgb + 4.0) * base.rgb, sqrt(base.rgb), step(0.25, base.rgb));\n" +
            "     lowp vec4 blend = vec4(mix(base.rgb - (1.0 - 2.0 * overlay.rgb) * base.rgb * (1.0 - base.rgb),\n" +
            "         base.rgb + (2.0 * overlay.rgb - 1.0) * (d - base.rgb), step(0.5, overlay.rgb)), overlay.a);\n" + END;

    public SoftLightBlendFilter() {
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
