/*
 * Mixes several audio sources into one output file through a chain of builder calls. init picks an
 * encoder for the output url and wires VoiceMixingManage's callbacks, so each mixed frame goes to
 * the encoder and the end of mixing stops it. Sources, maximum length and listeners are then
 * passed to the manager, and start runs it. Each builder method returns this mixer so the calls
 * can be chained.
 */
package com.welroza.mediaeditor.editor.audio

import android.content.Context
import com.blankj.utilcode.util.RomUtils

class AudioMixer(context: Context) {
    private val voiceMixingManage = VoiceMixingManage(context)

    /**
     * Huawei ROMs get VoiceEncodeHuawei. The encoder is set up before any mixed frame arrives.
     */
    fun init(url: String): AudioMixer {
        val encode = if (RomUtils.isHuawei()) VoiceEncodeHuawei(url) else {
            VoiceEncode(url)
        }
        encode.init()
        // Each mixed frame goes to the encoder with its timestamp, unchanged.
        voiceMixingManage.onFrame = { data, time ->
            encode.addData(data, time)
        }
        // The encoder only receives onEnd when mixing ends, so a callback passed to setOnEnd after
        // init still reaches it; stop follows.
        voiceMixingManage.onEnd = {
            encode.onEnd=onEnd
            encode.stop()
        }
        voiceMixingManage.init()
        return this
    }

    fun addVoice(
        volume: Float,
        joinTime: Long,
        startTime: Long,
        endTime: Long,
        url: String?
    ): AudioMixer {
        voiceMixingManage.addVoice(volume, joinTime, startTime, endTime, url)
        return this
    }

    fun addPCMVoice(
        volume: Float,
        joinTime: Int,
        startTime: Int,
        endTime: Int,
        url: String
    ): AudioMixer {
        voiceMixingManage.addPCMVoice(volume, joinTime, startTime, endTime, url)
        return this
    }

    fun addVoice(
        joinTime: Long,
        startTime: Long,
        endTime: Long,
        voicePlayer: VoicePlayer
    ): AudioMixer {
        voiceMixingManage.addVoice(joinTime, startTime, endTime, voicePlayer)
        return this
    }

    fun setMaxLength(length: Long): AudioMixer {
        voiceMixingManage.setMaxTime(length)
        return this
    }

    fun start() = run {
        voiceMixingManage.start()
        this
    }

    /**
     * This is read only inside the end callback that init installs.
     */
    private var onEnd :(() -> Unit)?=null
    fun setOnEnd(onEnd :(() -> Unit)?)=run{
        this@AudioMixer.onEnd=onEnd
        this
    }
    fun setOnLogListener(onLogListener: (String, Boolean) -> Unit) = run {
        voiceMixingManage.onLogListener = onLogListener
        this
    }

    fun setOnProgress(onProgress: ((Long, Long) -> Unit)?) = run {
        voiceMixingManage.onProgress = onProgress
        this
    }

    companion object {
        fun with(context: Context) = AudioMixer(context)
    }

}
