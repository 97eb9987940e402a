/*
 * Lighten blend: the component-wise max of base and overlay, alpha included, and END then mixes
 * that onto base by the max alpha; example 0.3 and 0.6 give 0.6.
 */
package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class LightenBlendFilter extends BlendFilter {
    private static final String CONTENT = "   lowp vec4 blend = max(base, overlay);" + END;

    public LightenBlendFilter() {
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
