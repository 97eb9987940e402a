package com.welroza.mediaeditor.editor.audio

import android.media.MediaFormat
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.ceil

/**
 * 用于获取音频的震动值
 */
object SoundWavesTool {

    fun get(path: String, fps: Float, pitchs: MutableMap<Int, Short>, onEnd: (MutableMap<Int, Short>) -> Unit) {
        // Decoding runs on a new thread, so pitchs is filled and onEnd is invoked off the caller's
        // thread.
        thread {
            VoiceDecode().run {
                onFrame = { byteArray, timeUs ->
                    byteArray?.let {
                        // Every frame the buffer (16-bit stereo) covers gets its level. At 25 fps a
                        // frame is 40 ms, so a 46 ms buffer from 1,000,000 µs gives frames 25 and 26.
                        // A later buffer overwrites the frame it shares with an earlier one.
                        val end = timeUs + it.size / 4 * 1_000_000L / sampleRateInHz
                        for (frame in (timeUs * fps / 1_000_000).toInt() until ceil(end * fps / 1_000_000).toInt())
                            pitchs[frame] = getDb(it)
                    }
                }
                setOnVoiceListener(object :VoiceDecode.OnVoiceListener{
                    override fun onStart(mediaFormat: MediaFormat) {
                    }

                    override fun onEnd(mediaFormat: MediaFormat) {
                        onEnd.invoke(pitchs)
                    }
                })
                // After onFrame is set, so the decoder makes no AudioTrack. A file without audio
                // ends at once.
                if (initMediaDecode(path)) start() else onEnd.invoke(pitchs)
            }
        }
    }

    fun getDb(bytes: ByteArray): Short {
        var db = 0.0

        // Reads 16-bit sample pairs and needs an even byte count.
        for (i in bytes.indices step 2) {
            val shortValue = VoiceMixing.byteToShort(bytes[i], bytes[i + 1])
            db += abs(shortValue.toDouble())
        }
        // This is the mean absolute sample over 32767, times 250. A mean of about 13107 reaches
        // the 100 cap. An empty array gives NaN, which becomes 0.
        db= db * 500 / (bytes.size * 32767)
        if (db >= 100) {
            db = 100.0
        }
        return db.toInt().toShort()
    }

}
