/*
 * Plays a video file as one timed layer of the editor, feeding decoded frames into a GL filter in
 * step with the editor's playback clock. initVideo wires the callbacks, starts the decoder on a
 * Surface and sets up matching audio. From then on, the decoder's onFps callback drives
 * production(), which publishes a frame index and blocks until draw() runs consume(). The callback
 * before, registered in compoundTimes, receives each player frame and seeks the decoder when it
 * drifts from the player. The producer and consumer share productionFps, frameReady and
 * isDestroyed under one lock with two conditions, and every timing property is copied to
 * audioHandle so sound follows the same range.
 */
package com.welroza.mediaeditor.editor.handle

import android.media.Image
import android.util.Log
import android.view.Surface
import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.filter.GPUImageVideoFilter
import com.welroza.mediaeditor.editor.video.VideoDecode
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs

/**
 * @用途 用于加载视频
 */
class VideoHandle(
        mediaFilter: MediaFilter,
        gpuImageVideoFilter: GPUImageVideoFilter,
        path: String,
        override var filterHandle: FilterHandle<*>?,
        var resetSize : Float = 0f
) : TimeHandle(
        mediaFilter,
        filterHandle
), ISpeedTime {

    /**
     * Kept so consume can latch decoded frames into the texture and initVideo can size the filter
     * to the video.
     */
    private val gpuImageVideoFilter = gpuImageVideoFilter

    /**
     * 文件地址
     */
    var path = path
        /**
         * Changed only inside updateVideo's stop callback, so initVideo later reloads audio from
         * the new file.
         */
        private set

    /**
     * TAG
     */
    private val TAG = "VideoHandle"

    /**
     * 视频解码器
     */
    private var videoDecode = VideoDecode(path, mediaFilter.videoEditorBean.fps.toFloat())

    /**
     * 音频播放
     */
    var audioHandle: AudioHandle? = null

    /**
     * 视频当前帧
     */
    override var videoFps: Int =0

    /**
     * 视频当前的 解码 帧
     */
    private var decodeFps: Int =0

    /**
     * 视频最大帧
     */
    val videoMaxFps: Int
        // 如果循环的结束时间大于0 并且 循环结束时间大于循环开始时间 那么视频的最大时长等于 循环结束时间 - 循环开始时间 否则等于视频的时长
        get() {
            // With loopStart 10 and loopEnd 40 the result is 30 frames; with the default loopEnd
            // of -1 it falls back to the full videoLengthFps.
            return if (loopEnd > 0 && loopEnd - loopStart > 0) loopEnd - loopStart else videoLengthFps
        }

    /**
     * 视频的长度
     */
    override var videoLengthFps = 0

    /**
     * 视频的数据填充速度 等于 用户的帧率 * 用户设置的视频播放速度
     */
    override var videoSpeedFps = 1f

    /**
     * 视频倍速
     */
    override var speed = 1f
        set(value) {
            // Zero or negative speeds are ignored, and the previous speed is kept.
            if (value <= 0) return
            field = value
            //只有开启变速才进行重新设置
            if (videoSpeedFps > 0) {
                //直接设置用户的帧率 解码器会自动计算（不需要自己重新计算）
                videoDecode.userFps = videoSpeedFps * value
                //获取解码的 合成帧
                videoLengthFps = videoDecode.getSynLength()
                //如果获取到解码视频的时长 并且 大于0
                if (videoLengthFps > 0) {
                    //设置长度
                    lengthFps = videoLengthFps
                    //如果结束的时间大于长度时间
                    if (endFps > lengthFps) {
                        //修正结束的时间
                        endFps = lengthFps
                    }
                }
                //同步变速
                audioHandle?.speed = value
            } else {
                // When videoSpeedFps is not positive, the decoder runs at that base rate unscaled
                // and audio plays at normal speed.
                videoDecode.userFps = videoSpeedFps
                //同步播放速度
                audioHandle?.speed = 1f
            }
        }

    /**
     * 视频解码的线程
     */
    var videoDecodeThread : Thread? = null

    /**
     * 是否已经销毁
     */
    private var isDestroyed = false

    // 是否有画面 生产
    private var frameReady = false

    // 合成视频初始化完成
    var isInit = false
    /**
     * Invoked at the end of the decoder's init callback, after length, speed and filter size are
     * applied.
     */
    var onInit : (()->Unit)? = null

    /**
     * 需要生产第几帧
     */
    private var productionFps  =0

    /**
     * 视频循环播放的开始位置（相对视频单独的）
     */
    override var loopStart  =0
        set(value) {
            // Forwarded so the audio loops over the same frame range as the video.
            field = value
            audioHandle?.loopStart = value
        }

    /**
     * 视频循环播放的结束位置（相对视频单独的）
     */
    override var loopEnd  =-1
        set(value) {
            field = value
            audioHandle?.loopEnd = value
        }

    /**
     * 定格视频帧
     * 当为-1的时候不启动定格
     */
    override var freezeFps = -1
        set(value) {
            // A freeze frame clears the loop range. Assigning speed below reruns the speed setter,
            // which recomputes the length. Audio is muted unless the value is -1.
            if (value != -1) {
                loopStart = 0
                loopEnd = -1
            }
            speed = 1f
            isPlayAudio = value == -1
            field = value
            audioHandle?.freezeFps =value
        }

    /**
     * 锁
     */
    private val lock: ReentrantLock = ReentrantLock()
    /**
     * 生产条件
     */
    private val production: Condition = lock.newCondition()
    /**
     * 消费条件
     */
    private val consume: Condition = lock.newCondition()

    /**
     * Counts consecutive misaligned checks in adjust. consume resets it to 0 on every pass.
     */
    private var seekIndex = 0

    /**
     * 动画每帧回调监听
     * int 生产的第几帧
     * int 当前播放器的帧
     */
    private val onFps: (Int, Int, Boolean) -> Unit = { production, consume, starting ->
        //因为音频的时长等于加上开始播放的时长（意思是 在生产的前一帧会叠加起始播放的帧）
        //为了保持音频对视频按照时间进行生产消费的正确性就必须加上loopStart
        if (loopStart + consume > 0) {
            // Converts the decoder's frame into a position inside the loop. For example, with
            // loopStart 10, decoder frame 25 becomes production(15). production drops negative
            // results.
            this.production(consume - loopStart)
        }
        // 用于判断循环的当前帧
        decodeFps = consume + joinFps
    }

    /**
     * 播放模式回调
     * int 播放器的帧
     */
    private val before:(Int)->Unit = before@{
        // 需要定格
        if (freezeFps != -1) {
            // 静音
            isPlayAudio = false
        }
        // Stores the player frame and passes it to audio before deciding whether the decoder must
        // seek.
        videoFps = it
        audioHandle?.compoundTime = it
        // With no freeze, joinFps 100, videoMaxFps 30 and videoFps 145, index is (45) % 30 = 15. A
        // videoMaxFps of 0 skips the modulo, so there is no division by zero.
        val index = if (freezeFps != -1) freezeFps %videoMaxFps else if (videoMaxFps == 0) videoFps - joinFps else  (videoFps - joinFps) % videoMaxFps
        // Index videoMaxFps against produced frame 0 (or the reverse) is the loop seam, so it
        // counts as aligned and no seek happens.
        if (productionFps == 0 && index == videoMaxFps) return@before
        if (productionFps == videoMaxFps && index  == 0) return@before
        // Before the clip's start window, and after its end, the decoder is parked at
        // loopStart+startFps so the first frame is ready when playback reaches it.
        if (videoFps < joinFps + startFps) {
            //等于的情况先seek到开始的地方 然后等待到对应的时间再开启 并把生产对应的帧
            videoDecode.seekToSync(loopStart+startFps){}
        } else if (videoFps > joinFps + endFps) {
            //等于的情况先停止解码并seek开始的地方 然后等待到对应的时间再开启
            videoDecode.seekToSync(loopStart+startFps){}
        } else {
            //如果播放器当前帧 - 解码器上一帧 大于 1帧 那么则将解码器进行seek
            if (abs(index - productionFps) > 1 && isVisible) {
                //这个地方需要加上开始的地方 否则可能会造成下一次解码使用的非关键帧解码时间不对
                videoDecode.seekToSync(index + loopStart){}
            }

        }
    }


    override var startFps: Int
        get() = super.startFps
        set(value) {
            super.startFps = value
            audioHandle?.startFps = value
        }

    override var endFps: Int
        get() = super.endFps
        set(value) {
            super.endFps = value
            audioHandle?.endFps = value
        }

    /**
     * Reruns before with the current player frame, so moving the clip on the timeline realigns the
     * decoder at once.
     */
    override var joinFps: Int = 0
        set(value) {
            field = value
            super.joinFps = value
            audioHandle?.joinFps = value
            before(videoFps)
        }

    override var lengthFps: Int
        get() = super.lengthFps
        set(value) {
            super.lengthFps = value
            audioHandle?.lengthFps = value
        }

    /**
     * 将值含义填充到合成器
     * @param fps 需要生产第几帧
     */
    private fun production(fps: Int) {
        // A local copy keeps the wait loops checking this call's decoder even if updateVideo swaps
        // the field.
        val videoDecode = this.videoDecode
        // Negative positions come from decoder frames before loopStart and are not published.
        if (fps < 0) return
        lock.withLock {
            productionFps = fps
            frameReady = true
            consume.signalAll()
            // Producer half of the handshake: publish the frame, wake the consumer, then block
            // until consume() clears frameReady, the handle is destroyed or the decoder stops. The 10
            // ms timed waits mean a missed signal costs one poll, not a hang.
            while (!isDestroyed && frameReady && videoDecode.isRun) {
                production.await(10, TimeUnit.MILLISECONDS)
            }
            //停顿状态
            while (!isDestroyed && videoDecode.isRun && freezeFps == fps) {
                production.await(10, TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * 合成器消费当前的值含义填充到GL
     */
    private fun consume() {
        lock.withLock {
            // When playing, it keeps waiting and rechecking until producer and player agree. When
            // paused, it checks once so a seek can still be requested.
            if (!mediaFilter.isPause) {
                while (adjust()) {
                    consume.await(10, TimeUnit.MILLISECONDS)
                }
            } else {
                adjust()
            }
            // Waits for a fresh frame unless paused, destroyed, stopped, or the freeze frame is
            // already produced.
            while (!isDestroyed && !mediaFilter.isPause && !frameReady && videoDecode.isRun && freezeFps != productionFps) {
                consume.await(10, TimeUnit.MILLISECONDS)
            }
            //假设上面为false的话
            seekIndex = 0
            // Latches the newest decoded image into the GL texture and clears this handle's
            // loading mark.
            gpuImageVideoFilter.updateTexImage()
            mediaFilter.removeLoad(this)
            //执行到这里说明都正确
            if (!mediaFilter.isPause) {
                // Only cleared while playing. While paused the producer stays blocked, so the
                // decoder does not run ahead.
                frameReady = false
                production.signalAll()
            }
        }
    }


    /**
     * 生产与消费的帧对比是否对比（是否需要重新对齐）
     */
    private fun adjust(): Boolean {
        // Outside the clip's window on the timeline there is nothing to align.
        if (videoFps < joinFps + startFps) return false
        if (videoFps > joinFps + endFps) return false
        val index = if (freezeFps != -1) freezeFps %videoMaxFps else if (videoMaxFps == 0) videoFps - joinFps else  (videoFps - joinFps) % videoMaxFps
        if (productionFps == 0 && index == videoMaxFps) return false
        if (productionFps == videoMaxFps && index  == 0) return false
        //第几帧和当前生产对不上
        val value = index - productionFps
        // When more than one frame apart, it marks the handle as loading and releases the producer
        // so the decoder can advance or seek. Returning true makes consume wait and check again.
        if (abs(value) > 1 && isOpen) {
            Log.d(TAG, "生产得帧不对呀$index   ----- $value")
            mediaFilter.addLoad(this)
            seekIndex++
            if (seekIndex > 150) {
                seekIndex = 0
                if (value != 0) {
                    before(videoFps)
                }
            }
            frameReady = false
            production.signalAll()
            return true
        }
        return false
    }



    /**
     * Called per render pass. It may block until a matching frame arrives.
     */
    fun draw() {
        consume()
    }


    override fun onDestroy() {
        // Stops the clock listener and the decoder first, so no new frames are produced while
        // waiters are woken.
        compoundTimes.remove(before)
        videoDecode.onFps = null
        videoDecode.stop()
        //获取对象锁
        lock.withLock {
            //标记销毁
            isDestroyed = true
            production.signalAll()
            consume.signalAll()
            //判断状态
            production.signalAll()
            consume.signalAll()
        }
        audioHandle?.onDestroy()
        super.onDestroy()
    }

    fun updateVideo(path: String,surface:Surface) {
        // The new decoder is built only after the old one reports it has stopped, then the same
        // surface is reused.
        videoDecode.onStop = {
            // initVideo reloads the audio from path, so it must name the new file.
            this.path = path
            videoDecode = VideoDecode(path, mediaFilter.videoEditorBean.fps.toFloat())
            initVideo(surface)
        }
        videoDecode.stop()
    }

    /**
     * 是否播放音频
     */
    var isPlayAudio = true
        set(value) {
            field = value
            audioHandle?.setPlay(value)
        }

    /**
     * @param surface 视频输出的 surface
     */
    fun initVideo(surface: Surface) {
        //移除后在进行绑定监听保证只会绑定一次
        compoundTimes.remove(before)
        compoundTimes.add(before)
        videoDecode.onFps = onFps
        // Runs once the decoder knows the clip length and frame size.
        videoDecode.onInitComplete = onInitComplete@{
            videoLengthFps = it
            // When isSetLength holds, the whole decoded clip becomes the playable range.
            if (isSetLength){
                endFps = it
                lengthFps = it
            }
            // Captures the decoder's base rate, then reassigns speed to rerun its setter, which
            // applies the current speed and recomputes the length.
            videoSpeedFps = videoDecode.userFps
            speed = speed
            gpuImageVideoFilter.setSize(videoDecode.width,videoDecode.height)
            // Fits the video to the output aspect. For a 1920x1080 video (1.78) in a 1080x1920
            // output (0.5625), height becomes 0.5625/1.78 ≈ 0.316 and width stays 1, both times
            // resetSize.
            if (resetSize > 0 ) {
                // If either adjust is missing, the callback returns here, skipping onFilterChange
                // and onInit.
                val widthAjust = filterHandle?.getAdjust("宽度") ?: return@onInitComplete
                val heightAdjust = filterHandle?.getAdjust("高度") ?: return@onInitComplete
                //优先以宽度为基准
                val imageRatio = videoDecode.width / videoDecode.height.toFloat()
                //优先以宽度为基准
                val rationWindow = gpuImageVideoFilter.outputWidth / gpuImageVideoFilter.outputHeight.toFloat()
                var widthValue = 1f
                var heightValue = 1f
                if (imageRatio < rationWindow) {
                    widthValue = 1 / rationWindow * imageRatio
                    heightValue = 1f
                } else {
                    heightValue =  rationWindow / imageRatio
                }
                widthValue *= resetSize
                heightValue *= resetSize
                widthAjust.setProgress(widthValue)
                heightAdjust.setProgress(heightValue)
                filterHandle?.onAdjust(widthAjust)
                filterHandle?.onAdjust(heightAdjust)
            }
            mediaFilter.onFilterChange()
            onInit?.invoke()
        }
        videoDecode.start(surface)
        // A decode error removes this layer from the editor and reports its filter handle.
        videoDecode.onError = {
            mediaFilter.removeFilter(filterHandle)
            filterHandle?.let { mediaFilter.onVideoError?.invoke(it) }
        }
        // Audio is created or reloaded only when playing audio. All timing fields are copied
        // because the handle may be new.
        if (isPlayAudio) {
            if (audioHandle != null) {
                audioHandle?.updatePath(path)
            } else {
                audioHandle = AudioHandle(path, mediaFilter)
            }
            audioHandle?.joinFps = joinFps
            audioHandle?.endFps = endFps
            audioHandle?.startFps = startFps
            audioHandle?.lengthFps = lengthFps
            audioHandle?.loopStart = loopStart
            audioHandle?.loopEnd = loopEnd
            audioHandle?.speed = speed
            audioHandle?.freezeFps = freezeFps
        }
        audioHandle?.setPlay(isPlayAudio)
        // Set once callbacks are wired and decoding has started, not when the decoder finishes
        // initialising.
        isInit = true
    }

    /**
     * 设置解码帧图像回调
     */
    fun setOnFpsBitmap(callback:(Image,Int)->Unit){
        videoDecode.onFpsToImageCallback = callback
    }

    fun removeOnFpsBitmap(){
        videoDecode.onFpsToImageCallback = null
    }
}
