/*
 * Keeps media editor state for photo editing by finding or building an image layer in MediaFilter,
 * with a beauty filter nested under it, and forwarding slider values and the chosen bitmap to
 * them. The setters do nothing until init has set the beauty filter field. A bitmap assigned
 * before the layer exists stays in the field and is pushed to the layer at the end of init.
 */
package com.welroza.idphoto.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import androidx.lifecycle.ViewModel
import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.filter.GPUGifImageFilter
import com.welroza.mediaeditor.editor.filter.GPUImageBeauty2Filter
import com.welroza.mediaeditor.editor.filter.GPUImageImageFilter
import com.welroza.mediaeditor.editor.filter.MyImageAlphaBlendFilter
import com.welroza.mediaeditor.editor.handle.FilterHandle
import com.welroza.mediaeditor.editor.handle.TimeHandle

class ImageSizeViewModel : ViewModel() {
    /**
     * Obtained via getInstance; the layers looked up or added below live in this object's
     * filterHandlers list.
     */
    val mediaFilter: MediaFilter = MediaFilter.getInstance()
    var gpuImageBeauty2Filter: GPUImageBeauty2Filter? = null
    var selectColor = Color.WHITE
    fun init() {
        // Existing handlers mean a layer was built before, so it is reused by name instead of
        // adding a second one.
        if (mediaFilter.filterHandlers.size > 0) {
            try {
                gpuImageImageFilter = mediaFilter.filterHandlers.first { it.name == "image" }.filter as GPUImageImageFilter
                // If either first lookup finds no match or a cast fails, the catch keeps what was
                // already assigned, so the image filter may be set while the beauty filter stays
                // null.
                gpuImageBeauty2Filter =
                    gpuImageImageFilter!!.getMFilterHandle()!!.first { it.name == "mf2" }.filter as GPUImageBeauty2Filter
            } catch (e: Exception) {

            }
            return
        }
        mediaFilter.filterHandlers.forEach {
            mediaFilter.removeFilter(it)
        }
        mediaFilter.transform?.setBgColor(Color.WHITE)
        val blend = addImageBlendFilter()
        mediaFilter.addFilter(blend)
        gpuImageBeauty2Filter = GPUImageBeauty2Filter()
        // Named mf2 so the reuse branch of a later init finds it under the image handle.
        blend.addChild(FilterHandle(mediaFilter, "mf2", gpuImageBeauty2Filter!!))
        // A photo that arrived before the layer existed is handed to it now (null is ignored).
        saveBitmap = saveBitmap
    }

    fun setWhitening(value: Int) {
        // Scales the slider value to a fraction, e.g. 50 becomes 0.5.
        gpuImageBeauty2Filter?.setBrightLevel(value / 100f)
    }

    fun setBeautySkin(value: Int) {
        // Centres the value on 100: 100 gives 0, 150 gives 0.5 and 0 gives -1.
        gpuImageBeauty2Filter?.setBeautyLevel(value / 100f - 1)
    }

    fun setRosy(value: Int) {
        gpuImageBeauty2Filter?.setToneLevel(value / 100f - 1)
    }

    private var gpuImageImageFilter: GPUImageImageFilter? = null
    var saveBitmap: Bitmap? = null
        set(value) {
            // A null assignment leaves the stored bitmap unchanged.
            value ?: return
            field = value
            kotlin.run {
                // Looks up the image layer if init has not cached it; a failed lookup leaves it
                // null, so only the field is stored.
                if (gpuImageImageFilter == null) {
                    try {

                        gpuImageImageFilter =
                            mediaFilter.filterHandlers.first { it.name == "image" }.filter as GPUImageImageFilter
                    } catch (e: Exception) {
                    }
                }
            }
            // Sizes the filter to the bitmap, e.g. 600 by 800 pixels, then sets it as the bitmap
            // and clears src.
            gpuImageImageFilter?.setSize(value.width, value.height)
            gpuImageImageFilter?.bitmap = value
            gpuImageImageFilter?.src = null
        }

    @SuppressLint("WrongConstant")
    fun addImageBlendFilter(joinFps: Int = 0): FilterHandle<MyImageAlphaBlendFilter> {
        // Overwrites the cached image filter, so later saveBitmap calls target this new layer.
        gpuImageImageFilter = GPUImageImageFilter(mediaFilter)
        val imageAlphaBlendFilter = FilterHandle(mediaFilter,
            "image", ArrayList(),
            gpuImageImageFilter!!,
            { handle, adjust ->
                val filter = handle.filter as MyImageAlphaBlendFilter
                // The adjust name selects which property takes adjust.progress; the frame-sync
                // case sets keepFps only when progress is exactly 1f, and the last two cases apply
                // only when the filter is a GPUGifImageFilter.
                when (adjust.name) {
                    "模糊倍速" -> filter.blurTime = adjust.progress
                    "同步帧" -> {
                        (handle.filter as? GPUGifImageFilter)?.keepFps = adjust.progress == 1f
                    }
                    "帧比" -> {
                        (handle.filter as? GPUGifImageFilter)?.speed = adjust.progress
                    }
                }
            }) {
            // The trailing lambda builds another handle by calling this method again with the
            // default joinFps of 0.
            addImageBlendFilter()
        }
        // The time range starts at joinFps and spans the whole timeline, e.g. totalFps 300 gives
        // endFps and lengthFps of 300.
        val timeHandle = TimeHandle(mediaFilter, imageAlphaBlendFilter)
        timeHandle.endFps = mediaFilter.videoEditorBean.totalFps
        timeHandle.lengthFps = mediaFilter.videoEditorBean.totalFps
        timeHandle.joinFps = joinFps
        imageAlphaBlendFilter.timeHandle = timeHandle
        imageAlphaBlendFilter.onInit()
        return imageAlphaBlendFilter
    }

}
