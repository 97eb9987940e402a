package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class HueBlendFilter extends BlendFilter {
    /**
     * Helpers of the hue, saturation, color and luminosity blends, declared before main: lum is
     * the weighted lightness (0.3, 0.59, 0.11), sat the spread max - min, setSat rescales a color
     * to a given spread, and setLum shifts it to a given lightness, pulling channels that leave
     * 0..1 back toward the lightness.
     */
    static final String HSL_FUNCTIONS = " mediump float lum(mediump vec3 c) {\n" +
            "     return dot(c, vec3(0.3, 0.59, 0.11));\n" +
            " }\n" +
            " mediump float sat(mediump vec3 c) {\n" +
            "     return max(max(c.r, c.g), c.b) - min(min(c.r, c.g), c.b);\n" +
            " }\n" +
            " mediump vec3 setSat(mediump vec3 c, mediump float s) {\n" +
            "     mediump float n = min(min(c.r, c.g), c.b);\n" +
            "     mediump float x = max(max(c.r, c.g), c.b);\n" +
            "     return x > n ? (c - n) * s / (x - n) : vec3(0.0);\n" +
            " }\n" +
            " mediump vec3 setLum(mediump vec3 c, mediump float l) {\n" +
            "     c = c + (l - lum(c));\n" +
            "     mediump float n = min(min(c.r, c.g), c.b);\n" +
            "     mediump float x = max(max(c.r, c.g), c.b);\n" +
            "     if (n < 0.0) c = l + (c - l) * l / (l - n);\n" +
            "     if (x > 1.0) c = l + (c - l) * (1.0 - l) / (x - l);\n" +
            "     return c;\n" +
            " }\n";
    /**
     * Hue of the overlay with the saturation and lightness of base. A grey overlay has no hue and
     * gives grey at the lightness of base.
     */
    private static final String CONTENT = "     lowp vec4 blend = vec4(setLum(setSat(overlay.rgb, sat(base.rgb)), lum(base.rgb)), overlay.a);\n" + END;

    public HueBlendFilter() {
        super(HSL_FUNCTIONS, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
