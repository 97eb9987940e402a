/*
 * Acts as the base GPUImageFilter; its override only calls super.
 */
package com.welroza.mediaeditor.editor.filter

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter

class GPUParticleFilter:GPUImageFilter() {

    override fun onInitialized() {
        super.onInitialized()
    }
}
