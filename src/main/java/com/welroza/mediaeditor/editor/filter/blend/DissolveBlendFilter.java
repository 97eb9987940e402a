/*
 * Dissolve blend: declares the uniform mixtureDissolve and outputs mix(base, overlay,
 * mixtureDissolve) on all four components, alpha included, skipping END. Once the program exists,
 * onInitialized sets that weight to 0.5, so base 0.2 and overlay 0.8 give 0.5.
 */
package com.welroza.mediaeditor.editor.filter.blend;

import android.opengl.GLES20;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

public class DissolveBlendFilter extends BlendFilter {
    private static final String VARIATE = " uniform lowp float mixtureDissolve;\n";
    private static final String CONTENT = " gl_FragColor = mix(base, overlay, mixtureDissolve);";
    public DissolveBlendFilter() {
        super(VARIATE, CONTENT);
    }

    @Override
    public void onInit(GPUImageFilter selfFilter) {

    }

    @Override
    public void onInitialized(GPUImageFilter selfFilter) {
        // Half of each layer, as in GPUImage's dissolve; nothing else sets this uniform.
        int location = GLES20.glGetUniformLocation(selfFilter.getProgram(), "mixtureDissolve");
        // The location is captured by the lambda; glUniform1f writes to the currently bound
        // program, so it must run while selfFilter's program is in use.
        selfFilter.runOnDraw(() -> GLES20.glUniform1f(location, 0.5f));
    }
}
