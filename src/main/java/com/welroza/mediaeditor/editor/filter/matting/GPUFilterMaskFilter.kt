/*
 * Draws a texture over the base image as an alpha-weighted overlay on top of
 * MyImageAlphaBlendFilter. It routes each incoming texture into the second source slot before the
 * parent draw runs, and tears down its own GL and bitmap resources on destroy.
 */
package com.welroza.mediaeditor.editor.filter.matting

import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.filter.MyImageAlphaBlendFilter

import java.nio.FloatBuffer

class GPUFilterMaskFilter(mediaFilter: MediaFilter) : MyImageAlphaBlendFilter(mediaFilter) {

    /**
     * RGB moves toward the overlay in proportion to overlay alpha; the output alpha is the sum of
     * both alphas rather than a mix.
     */
    override var glslEnd : String = "gl_FragColor = vec4(mix(base.rgb, overlay.rgb, overlay.a), base.a + overlay.a);"

    override fun drawChild(isFlip: Boolean, textureId: Int, cubeBuffer: FloatBuffer, textureBuffer: FloatBuffer, parBuffId: Int, indexFps: Int) {
        // The texture being drawn is also bound as the second source, so the parent's blend reads
        // it as the overlay.
        mFilterSourceTexture2 = textureId
        super.drawChild(isFlip, textureId, cubeBuffer, textureBuffer, parBuffId, indexFps)
    }

    override fun onDestroy() {
        // Buffers are released first, then child filters are destroyed and the list is emptied, so
        // a later draw finds no stale children; the texture id is reset to -1.
        deleteBuff()
        filters.forEach {
            it.destroy()
        }
        filters.clear()
        bitmap?.recycle()
        mFilterSourceTexture2 = -1
        transformFilerHandle?.onDestroy()
        maskingFilerHandle?.onDestroy()
    }
}
