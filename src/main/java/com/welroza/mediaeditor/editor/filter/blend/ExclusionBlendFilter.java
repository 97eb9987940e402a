/*
 * Exclusion blend: per channel base + overlay - 2·base·overlay, keeping the overlay's alpha. Base
 * 1 on overlay 1 gives 0, and base 0 gives the overlay. Both hooks do nothing.
 */
package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class ExclusionBlendFilter extends BlendFilter {
    /**
     * base + overlay - 2 * base * overlay, a softer difference; 0.5 and anything give 0.5.
     */
    private static final String CONTENT = "     lowp vec4 blend = vec4(base.rgb + overlay.rgb - 2.0 * base.rgb * overlay.rgb, overlay.a);\n" + END;

    public ExclusionBlendFilter() {
        // The expression uses only built-ins, so no helper functions are passed.
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
