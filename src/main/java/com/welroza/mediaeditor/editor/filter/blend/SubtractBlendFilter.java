/*
 * Subtract blend: base rgb minus overlay rgb, carrying base alpha, which END then uses as the mix
 * weight; example 0.9 minus 0.4 gives 0.5.
 */
package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class SubtractBlendFilter extends BlendFilter {
    private static final String CONTENT = "   lowp vec4 blend = vec4(base.rgb - overlay.rgb, base.a);\n" + END;
    public SubtractBlendFilter() {
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
