/*
 * A plain GPUImageFilter whose onInit only defers to its parent.
 */
package com.welroza.mediaeditor.editor.filter

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter

class GPUImageLamplightFilter :GPUImageFilter() {

    override fun onInit() {
        super.onInit()
    }
}
