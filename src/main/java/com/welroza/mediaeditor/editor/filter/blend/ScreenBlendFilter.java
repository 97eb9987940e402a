/*
 * Screen blend: one minus the product of both layers' complements per component, alpha included,
 * so the result is never darker than either layer; END then mixes by that alpha, and 0.5 and 0.5
 * give 0.75.
 */
package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class ScreenBlendFilter extends BlendFilter {
    private static final String CONTENT = "     mediump vec4 whiteColor = vec4(1.0);\n" +
            "     lowp vec4 blend = whiteColor - ((whiteColor - overlay) * (whiteColor - base));" + END;

    public ScreenBlendFilter() {
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
