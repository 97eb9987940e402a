/*
 * Encodes 16-bit stereo PCM at 44.1 kHz into AAC and writes it to an MP4 file at url. init
 * configures and starts the encoder and launches outEncode on its own thread. The caller then
 * pushes PCM with addData and finishes with stop, while outEncode drains encoded buffers into a
 * MediaMuxer and adds the track when the encoder reports its output format. Timestamps come from
 * the byte count fed so far, not from the caller. onEnd fires from the drain thread once the codec
 * and muxer are released.
 */
package com.welroza.mediaeditor.editor.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

class VoiceEncode(private val url: String) : IVoiceEncode {
    override var onEnd: (() -> Unit)? = null
    private var isRun = false
    private var mediaEncode: MediaCodec? = null
    /**
     * Running total of PCM bytes queued. audioTimeUs is recomputed from it after each addData.
     */
    private var rawAudioSize: Long = 0
    private var audioTimeUs: Long = 0
    /**
     * 44100 × 16 / 8 = 88200, the byte rate of one 16-bit channel. addData halves the byte count
     * to account for the second channel.
     */
    private val audioBytesPerSecond: Long = 44100 * 16 / 8

    override fun init() {
        // Any existing file at url is removed before the muxer writes a new one.
        File(url).delete()
        val outputFormat = MediaFormat()
        outputFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
        outputFormat.setInteger(
            MediaFormat.KEY_CHANNEL_COUNT,
            2
        )
        outputFormat.setInteger(
            MediaFormat.KEY_SAMPLE_RATE,
            44100
        )
        outputFormat.setInteger(
            MediaFormat.KEY_MAX_INPUT_SIZE,
            65541
        )
        //设置输出的AAC格式
        outputFormat.setInteger(
            MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC
        )
        val csd = ByteBuffer.wrap(byteArrayOf(0x40, 0x24)) // CSD
        outputFormat.setByteBuffer("csd-0", csd)
        try {
            mediaEncode = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        } catch (e: IOException) {
            e.printStackTrace()
            // On failure, init returns before the encoder is configured and before the drain
            // thread starts.
            return
        }
        mediaEncode!!.configure(
                outputFormat,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE
        )
        mediaEncode!!.start()
        // Set before the drain thread starts, so its loop sees true on the first check.
        isRun = true
        Thread { outEncode() }.start()
    }

    override fun addData(bytes: ByteArray, timeUs: Long) {
        // Blocks until an input buffer is free. The bytes of each call must fit in one input
        // buffer.
        val inputBufferId = mediaEncode!!.dequeueInputBuffer(-1L)
        val inputBuffer = mediaEncode!!.getInputBuffer(inputBufferId)!!
        inputBuffer.clear()
        inputBuffer.limit(bytes.size)
        inputBuffer.put(bytes)
        mediaEncode!!.queueInputBuffer(
            inputBufferId,
            0,
            bytes.size,
            audioTimeUs,
            0
        )
        rawAudioSize += bytes.size
        // The buffer just queued used the time from before this update, so the first buffer is
        // stamped 0. After 176400 bytes, the time is 1_000_000 µs.
        audioTimeUs = (1000 * 1000 * (rawAudioSize / 2.0) / audioBytesPerSecond).toLong()
    }

    private fun outEncode() {
        // Runs on the thread started by init, so the muxer is created and written only there.
        val mediaMuxer = MediaMuxer(url, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var trackId = -1
        val bufferInfo = MediaCodec.BufferInfo()
        // stop() queues the end of stream. The loop drains the codec until that buffer comes out,
        // and then the codec and muxer are stopped.
        while (isRun) {
            var outputBufferId: Int
            // The inner loop keeps draining while buffers arrive. A timeout or a format change
            // leaves it for another outer pass.
            do {
                outputBufferId = mediaEncode!!.dequeueOutputBuffer(
                    bufferInfo,
                    1000 * 5L
                )
                if (outputBufferId >= 0) {
                    // Clearing isRun ends the outer loop after the flagged buffer is written and
                    // the inner loop next gets no buffer.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) isRun = false
                    val outputBuffer = mediaEncode!!.getOutputBuffer(outputBufferId)
                    if (outputBuffer == null) {
                        mediaEncode!!.releaseOutputBuffer(outputBufferId, false)
                        continue
                    }
                    outputBuffer.position(bufferInfo.offset)
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                    try {
                        //数组的每个字节存入文件中），即将结果写入到存储器中
                        Log.d("VoiceEncode", bufferInfo.presentationTimeUs.toString())
                        // Buffers dequeued before the format change has added a track are released
                        // without being written.
                        if (trackId >= 0) {
                            mediaMuxer.writeSampleData(trackId, outputBuffer, bufferInfo)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    //释放输出缓冲区并处理下一个获取的输出缓冲区。
                    mediaEncode!!.releaseOutputBuffer(outputBufferId, false)
                } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val outputFormat = mediaEncode!!.outputFormat
                    Log.d("VoiceEncode", outputFormat.toString())
                    //必须在start之前
                    trackId = mediaMuxer.addTrack(outputFormat)
                    //视音频都添加完毕之后才能开启混合器
                    mediaMuxer.start()
                }
            } while (outputBufferId >= 0)
        }
        mediaEncode!!.stop()
        mediaEncode!!.release()
        try {
            // The muxer is started only once the encoder reports its format.
            if (trackId >= 0) mediaMuxer.stop()
            mediaMuxer.release()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Runs on the drain thread after the file is finalized.
        onEnd?.invoke()
    }

    override fun stop() {
        // Call after the last addData. The empty buffer carries the current running timestamp, and
        // this call blocks until an input buffer is free.
        val inputBufferId = mediaEncode!!.dequeueInputBuffer(-1L)
        mediaEncode!!.queueInputBuffer(inputBufferId, 0, 0, audioTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }
}
