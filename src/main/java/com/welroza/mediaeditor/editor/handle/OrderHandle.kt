/*
 * Plays an image sequence as a timeline clip, pushing each frame's bitmap into an
 * OrderImageAlphaBlendFilter. Construction gives OrderImageDecode the project fps, then
 * initialises and starts it. Once decoding is ready, a clip with no length yet takes the sequence
 * length as both lengthFps and endFps. The speed setter rescales the decoder rate from
 * videoSpeedFps, recomputes lengthFps and pulls endFps back inside it. draw maps a timeline frame
 * to a sequence index, honouring loop bounds, and onDestroy stops the decoder.
 */
package com.welroza.mediaeditor.editor.handle

import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.filter.OrderImageAlphaBlendFilter
import com.welroza.mediaeditor.editor.video.OrderImageDecode

class OrderHandle(
    mediaFilter: MediaFilter,
    private val gpuImageVideoFilter: OrderImageAlphaBlendFilter,
    path: String, filterHandle: FilterHandle<*>?,
    var fps: Int,
) : TimeHandle(mediaFilter, filterHandle), ISpeedTime {
    override var loopStart: Int = 0
    override var videoLengthFps: Int = 0
    /**
     * This overrides the base handle's filterHandle with the constructor value.
     */
    override var filterHandle: FilterHandle<*>? = filterHandle

    private var orderImageDecode = OrderImageDecode(fps.toFloat())

    override var loopEnd: Int = -1

    override var freezeFps: Int = -1

    override var videoSpeedFps = 25F

    override var speed: Float = 1F
        set(value) {
            if (value <= 0F) {
                return
            }
            field = value
            if (videoSpeedFps > 0) {
                // The decoder rate is the source rate times the speed. For example, a 25 fps
                // source at speed 2 decodes at 50, and lengthFps is recomputed from that.
                orderImageDecode.mFps = videoSpeedFps * value
                lengthFps = orderImageDecode.getOrderIndex(orderImageDecode.lengthFps)

                // Shrinking the length must never leave the end frame past it.
                if (endFps > lengthFps) {
                    endFps = lengthFps
                }

            } else {
                // A non-positive source rate is copied to the decoder unchanged.
                orderImageDecode.mFps = videoSpeedFps
            }
        }

    init {
        // The decoder's playback rate follows the project fps, not the fps constructor argument.
        orderImageDecode.fps = mediaFilter.videoEditorBean.fps.toFloat()
        // This runs once decoding is ready. A lengthFps of 0 means no length has been set yet, so
        // the sequence length becomes the default range and the filter is refreshed.
        orderImageDecode.onInitSuccess = {
            if (lengthFps == 0) {
                // 设置初始时间为视频的长度
                lengthFps = orderImageDecode.synLengthFps
                endFps = lengthFps
                mediaFilter.onFilterChange()
            }
            videoSpeedFps = orderImageDecode.mFps
            videoLengthFps = lengthFps
        }
        orderImageDecode.init(path)
        orderImageDecode.start()
    }

    /**
     * Frames before joinFps draw nothing. With a loop, loopStart 10, loopEnd 30 and relative frame
     * 45 give 45 % 20 + 10 = 15. A loop that ends where it starts plays the whole sequence, as in
     * VideoHandle.
     */
    fun draw(fps: Int) {
        val relativeFps = fps - this.joinFps
        if (relativeFps < 0) {
            return
        }

        val bitmap = if (loopEnd > 0 && loopEnd - loopStart > 0) {
            orderImageDecode.next((relativeFps % (loopEnd - loopStart)) + loopStart)
        } else {
            orderImageDecode.next(relativeFps)
        }

        // A null bitmap is still assigned, so the filter shows nothing for that frame.
        gpuImageVideoFilter.bitmap = bitmap
        if (bitmap != null) {
            // The filter is resized only when the bitmap dimensions differ from what it last held.
            if (bitmap.width != gpuImageVideoFilter.imageWidth || bitmap.height != gpuImageVideoFilter.imageHeight) {
                gpuImageVideoFilter.setSize(bitmap.width, bitmap.height)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The base cleanup runs first, and the decoder is stopped afterwards.
        orderImageDecode.stop()
    }

}
