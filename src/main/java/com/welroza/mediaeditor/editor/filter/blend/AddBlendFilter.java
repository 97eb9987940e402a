package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class AddBlendFilter extends BlendFilter {
    /**
     * Linear dodge: base + overlay, capped at 1; 0.5 and 0.25 give 0.75. END applies it by the
     * overlay alpha.
     */
    private static final String CONTENT = "     lowp vec4 blend = vec4(min(base.rgb + overlay.rgb, vec3(1.0)), overlay.a);\n" + END;

    public AddBlendFilter() {
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
