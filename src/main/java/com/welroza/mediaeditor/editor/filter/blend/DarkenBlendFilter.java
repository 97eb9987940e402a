package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class DarkenBlendFilter extends BlendFilter {
    /**
     * Per-channel minimum of base and overlay, applied by the overlay alpha; 0.7 and 0.2 give 0.2.
     */
    private static final String CONTENT = "     lowp vec4 blend = vec4(min(base.rgb, overlay.rgb), overlay.a);\n" + END;

    public DarkenBlendFilter() {
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
