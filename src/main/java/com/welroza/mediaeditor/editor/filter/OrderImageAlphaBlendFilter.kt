package com.welroza.mediaeditor.editor.filter

import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.handle.FilterHandle
import com.welroza.mediaeditor.editor.handle.OrderHandle

import java.nio.FloatBuffer

/**
 * orderHandle is lateinit, so it must be assigned before the first onPreDraw or onDestroy.
 */
class OrderImageAlphaBlendFilter(val mediaFilter: MediaFilter, filterHandle: FilterHandle<*>? = null) : GPUImageImageFilter(mediaFilter){
    lateinit var orderHandle:OrderHandle
    var filterHandle: FilterHandle<*>? = filterHandle

    /**
     * The handle draws for this frame index before the parent filter's own pre-draw.
     */
    override fun onPreDraw(textureId: Int, cubeBuffer: FloatBuffer, textureBuffer: FloatBuffer, parBuffId: Int, indexFps: Int) {
        orderHandle.draw(indexFps)
        super.onPreDraw(textureId, cubeBuffer, textureBuffer, parBuffId, indexFps)
    }

    override fun onDestroy() {
        super.onDestroy()
        orderHandle.onDestroy()
    }
}
