/*
 * Normal blend: each color channel is overlay plus base color scaled by base alpha and by
 * overlay's transparency, alpha follows the over formula, and END then mixes the result onto base
 * by that alpha.
 */
package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class NormalBlendFilter extends BlendFilter {
    /**
     * Example: overlay r 0.2 with alpha 0.5 on base r 0.8 with alpha 1 gives r = 0.2 + 0.8 * 0.5 =
     * 0.6 and a = 0.5 + 0.5 = 1, so END outputs 0.6.
     */
    private static final String CONTENT = "     lowp vec4 blend;\n" +
            "     \n" +
            "     blend.r = overlay.r + base.r * base.a * (1.0 - overlay.a);\n" +
            "\n" +
            "     blend.g = overlay.g + base.g * base.a * (1.0 - overlay.a);\n" +
            "     \n" +
            "     blend.b = overlay.b + base.b * base.a * (1.0 - overlay.a);\n" +
            "     \n" +
            "     blend.a = overlay.a + base.a * (1.0 - overlay.a);\n" +
            "     \n" + END;

    public NormalBlendFilter() {
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
