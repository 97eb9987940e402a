package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class DivideBlendFilter extends BlendFilter {
    /**
     * base / overlay, clamped to 0..1; 0.25 over 0.5 gives 0.5. A black overlay channel counts as
     * 0.0001, so any base above 0.0001 turns white.
     */
    private static final String CONTENT = "     lowp vec4 blend = vec4(clamp(base.rgb / max(overlay.rgb, vec3(0.0001)), 0.0, 1.0), overlay.a);\n" + END;

    public DivideBlendFilter() {
        super(null, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {

    }
}
