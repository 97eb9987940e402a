/*
 * Linear burn: base plus overlay minus one per color channel, clamped to 0..1, with base alpha; it
 * skips END, so overlay alpha has no effect, and 0.7 and 0.6 give 0.3.
 */
package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class LinearBurnBlendFilter extends BlendFilter {
    private static final String CONTENT = "gl_FragColor = vec4(clamp(base.rgb + overlay.rgb - vec3(1.0), vec3(0.0), vec3(1.0)), base.a);";
    public LinearBurnBlendFilter() {
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
