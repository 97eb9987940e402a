/*
 * Keeps a camera filter's time range covering the whole video. Both at construction and on every
 * setFront call, endFps and lengthFps are set to the project's total frame count.
 */
package com.welroza.mediaeditor.editor.handle

import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.filter.GPUImageCameraFilter

class CameraXHandle(
    var id: Int,
    mediaFilter: MediaFilter,
    var handler: FilterHandle<*>?,
    var gpuImageCameraFilter: GPUImageCameraFilter
) : TimeHandle(mediaFilter, handler) {
    init {
        setFront(false)
    }

    /**
     * 时长铺满整个视频
     */
    fun setFront(isFront: Boolean) {
        endFps = mediaFilter.videoEditorBean.totalFps
        lengthFps = mediaFilter.videoEditorBean.totalFps
    }

}
