/*
 * Multiply blend: overlay times base, plus each layer weighted by the other's transparency, and
 * END mixes by the resulting alpha; with both alphas 1, 0.5 and 0.4 give 0.2.
 */
package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class MultiplyBlendFilter extends BlendFilter {
    private static final String CONTENT = "     lowp vec4 blend = overlay * base + overlay * (1.0 - base.a) + base * (1.0 - overlay.a);" + END;

    public MultiplyBlendFilter() {
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
