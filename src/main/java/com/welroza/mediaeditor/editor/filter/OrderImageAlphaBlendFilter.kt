/*
 * Runs an image-based filter that, before each frame is drawn, advances an OrderHandle to that
 * frame index. The handle is built from the folder path, the optional filter handle and the
 * editor's fps.
 */
package com.welroza.mediaeditor.editor.filter

import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.handle.FilterHandle
import com.welroza.mediaeditor.editor.handle.OrderHandle

import java.nio.FloatBuffer

/**
 * Shows the image sequence in the folder at path, one image per frame, through its orderHandle.
 */
class OrderImageAlphaBlendFilter(val mediaFilter: MediaFilter, path: String, filterHandle: FilterHandle<*>? = null) : GPUImageImageFilter(mediaFilter){
    var orderHandle = OrderHandle(mediaFilter, this, path, filterHandle, mediaFilter.videoEditorBean.fps)
    var filterHandle: FilterHandle<*>? = filterHandle

    override fun onPreDraw(textureId: Int, cubeBuffer: FloatBuffer, textureBuffer: FloatBuffer, parBuffId: Int, indexFps: Int) {
        // The handle advances before the parent's pre-draw, so its work for this frame index is
        // done before the base filter draws.
        orderHandle.draw(indexFps)
        super.onPreDraw(textureId, cubeBuffer, textureBuffer, parBuffId, indexFps)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The base filter is destroyed first and the handle after it.
        orderHandle.onDestroy()
    }
}
