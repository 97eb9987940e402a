package com.welroza.mediaeditor.editor.audio

import android.media.MediaFormat
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * 用于获取音频的震动值
 */
object SoundWavesTool {

    fun get(path: String, fps: Float, pitchs: MutableMap<Int, Short>, onEnd: (MutableMap<Int, Short>) -> Unit) {
        // Decoding runs on a new thread, so pitchs is filled and onEnd is invoked off the caller's
        // thread.
        thread {
            VoiceDecode().run {
                onFrame = { byteArray, lone ->
                    byteArray?.let {
                        // frame index from the timestamp in microseconds
                        val millis=lone/1000
                        // At 25 fps a bucket is 40 ms, so 1,000,000 µs lands in index 25. Later
                        // frames in the same bucket overwrite earlier ones.
                        val time=(1000/fps)
                        val iso=millis/time
                        pitchs[iso.toInt()]=getDb(it)
                    }
                }
                setOnVoiceListener(object :VoiceDecode.OnVoiceListener{
                    override fun onStart(mediaFormat: MediaFormat) {
                    }

                    override fun onEnd(mediaFormat: MediaFormat) {
                        onEnd.invoke(pitchs)
                    }
                })
                // After onFrame is set, so the decoder makes no AudioTrack.
                initMediaDecode(path)
                start()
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
