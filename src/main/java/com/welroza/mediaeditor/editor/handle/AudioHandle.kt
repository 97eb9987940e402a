/*
 * Drives a VoicePlayer from the editor's frame clock. Each frame reaches onTime through the onFps
 * callback registered in compoundTimes. onTime seeks and pauses, or starts the player, depending
 * on where the frame falls relative to joinFps, startFps and endFps. Frame numbers become
 * microseconds through toTime, using the project fps. The setters for loop bounds, speed and
 * volume push their values straight to the player. updatePath decodes on a background thread and
 * then registers the pause and seek listeners and fills soundWaves; onDestroy removes those
 * listeners and stops the player.
 */
package com.welroza.mediaeditor.editor.handle

import com.welroza.mediaeditor.editor.Adjust
import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.audio.SoundWavesTool
import com.welroza.mediaeditor.editor.audio.VoicePlayer
import kotlin.concurrent.thread

/**
 * Audio 时间为微秒
 */
class AudioHandle(
    var path: String,
    mediaFilter: MediaFilter,
) : TimeHandle(mediaFilter, null), ISpeedTime {
    val voicePlayer =
        VoicePlayer(
            mediaFilter,
            this
        )
    override var loopStart: Int = 0
    set(value) {
        field = value
        // Loop bounds are kept in frames here, but the player receives them in microseconds.
        voicePlayer.loopStart = toTime(value)
    }

    override var loopEnd: Int = -1
    set(value) {
        field = value
        voicePlayer.loopEnd = toTime(value)
    }

    override var freezeFps: Int = -1

    override var videoSpeedFps: Float = 25F

    override var videoLengthFps: Int = 25


    override var speed: Float = 1F
    set(value) {
        // A zero or negative speed is ignored, and the previous speed stays.
        if(value <= 0F){
            return
        }
        field = value
        voicePlayer.speech = value.toDouble()
    }


    var volume: Float = 1F
        set(value) {
            field = value
            voicePlayer.volume = value
        }

    /**
     * This listener only pauses. Resuming happens when onTime starts the player on a later frame.
     */
    private val onPause = { isPause: Boolean ->
        if (isPause) {
            voicePlayer.pause()
        }
    }

    /**
     * 音频波纹
     */
    var soundWaves: MutableMap<Int, Short> = HashMap()


    fun updatePath(path: String) {
        // Decoding runs off the caller's thread. The length read and the listener registration
        // below happen only after decoding finishes.
        thread {
            voicePlayer.initMediaDecode(path)

            if (isSetLength) {
                // 设置初始时间为音频的长度
                val length = voicePlayer.getLength()
                // The length is converted from microseconds to frames. For example, 4,000,000 µs
                // at 25 fps gives 100 frames.
                endFps = (length / 1000F / 1000F * mediaFilter.videoEditorBean.fps).toInt()
                lengthFps = endFps
            }

            mediaFilter.onPauseListener.add(onPause)
            mediaFilter.addOnSeekTo(onSeek)

            SoundWavesTool.get(path, mediaFilter.videoEditorBean.fps.toFloat(), soundWaves) {
                //音频波纹回调
            }


            // The self-assignment re-runs the setter, so the current volume reaches the freshly
            // decoded player.
            volume = volume

        }
    }


    fun toTime(currentFps: Int): Long {
        // One frame at 25 fps is 40,000 µs, so frame 50 maps to 2,000,000 µs.
        return (currentFps * (1000F * 1000F / mediaFilter.videoEditorBean.fps)).toLong()
    }

    /**
     * Wrap length in frames: the loop span when loopEnd > 0 and past loopStart, otherwise the whole
     * audio length.
     */
    private fun getAudioMaxFps(): Int {
        if (loopEnd > 0 && loopEnd - loopStart > 0) {
            return loopEnd - loopStart
        }
        return lengthFps
    }

    private fun onTime(currentFps: Int) {

        if (mediaFilter.isSaveIng) {
            return
        }

        // 如果是隐藏状态就直接不走逻辑
        if (!isPlay()) {
            voicePlayer.pause()
            return
        }
        // This is the parked position used outside the active range. With startFps 0, loopStart 10
        // and a wrap of 100 frames, it is frame 10, which is 400,000 µs at 25 fps.
        val seekTime = toTime((startFps + loopStart) % getAudioMaxFps())



        if (currentFps < joinFps) {
            // 在入点之前
            voicePlayer.seekTo(seekTime)
            voicePlayer.pause()
        } else if (currentFps in
            (startFps + joinFps)..(endFps + joinFps)
        ) {
            // 在入点和出点之间
            if (mediaFilter.isPause) {
                voicePlayer.pause()
            } else {
                val audioSynTime = toTime(currentFps) - toTime(joinFps)
                // synTime only starts the player; the playback position comes from the seeks done
                // elsewhere.
                synTime(audioSynTime)
            }

        } else {
            // 在出点之后
            voicePlayer.seekTo(seekTime)
            voicePlayer.pause()
        }

    }

    fun setAdjustKey(adjust: Adjust) {
        voicePlayer.setAdjustKey(adjust)
    }

    private var isPlay = true

    fun setPlay(value: Boolean) {
        if (isPlay != value) {
            // Whenever the flag changes, the player is realigned to the current editor frame,
            // measured from joinFps.
            voicePlayer.seekTo(toTime(mediaFilter.currentFps) - toTime(joinFps))
        }
        // This check runs before isPlay is assigned, so it reflects the previous flag.
        if (!isPlay()) {
            voicePlayer.pause()
        }
        isPlay = value
    }

    /**
     * Audio counts as playing only when it is both enabled here and open on the handle.
     */
    fun isPlay() = isPlay && isOpen

    private val onSeek = object : MediaFilter.OnSeekTo {
        override fun onSeekTo(time: Int, forUser: Boolean) {
            if (!isPlay()) {
                return
            }
            // Seek targets are relative to the clip's entry frame: frame 75 with joinFps 25 at 25
            // fps seeks to 2,000,000 µs.
            voicePlayer.seekTo(toTime(time) - toTime(joinFps))
        }
    }

    private var indexFps = -1

    private fun synTime(audioSynTime: Long) {
        voicePlayer.start()
    }

    /**
     * Undoes every registration made by init and updatePath, so no callbacks reach the stopped
     * player.
     */
    override fun onDestroy() {
        voicePlayer.stop()
        mediaFilter.onPauseListener.remove(onPause)
        compoundTimes.remove(onFps)
        mediaFilter.removeOnSeekTo(onSeek)
    }

    val onFps: (fps: Int) -> Unit = {
        indexFps = it
        onTime(it)
    }

    init {
        // Registering this callback is what connects the editor's frame ticks to onTime.
        compoundTimes.add(onFps)
    }

    /**
     * Last, so that the decode thread it starts finds onSeek and the other listeners initialised.
     */
    init {
        updatePath(path)
    }


}
