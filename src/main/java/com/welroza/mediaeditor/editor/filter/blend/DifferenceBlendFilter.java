/*
 * Difference blend: the absolute difference of overlay and base per color channel, carrying base
 * alpha, which END then uses as the mix weight; example 0.8 and 0.3 give 0.5.
 */
package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class DifferenceBlendFilter extends BlendFilter {
    private static final String CONTENT = "     lowp vec4 blend = vec4(abs(overlay.rgb - base.rgb), base.a);\n" + END;
    public DifferenceBlendFilter() {
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
