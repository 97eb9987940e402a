/*
 * Encodes raw 16-bit stereo PCM into AAC-LC and writes it to the file at url as ADTS frames. init
 * deletes any old file, configures and starts the encoder, and launches a writer thread running
 * outEncode. addData feeds PCM from the caller's thread with computed timestamps, and stop queues
 * an end-of-stream buffer. The writer thread drains the encoder output and puts a 7-byte ADTS
 * header in front of each frame. When end of stream arrives, it releases the codec, closes the
 * file and calls onEnd.
 */
package com.welroza.mediaeditor.editor.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * aac硬编码
 */
class VoiceEncodeHuawei(private val url: String): IVoiceEncode {

    private var mediaEncode: MediaCodec? = null
    /**
     * Set by init and cleared by the writer thread when it sees end of stream, which ends its
     * outer loop.
     */
    private var isRun = false
    /**
     * 已经读取到的原始数据大小
     */
    private var rawAudioSize = 0L
    /**
     * 每个声道每秒的原始数据字节数，44100 * 16 / 8
     */
    private val audioBytesPerSecond = 44100L * 16L / 8L
    /**
     * 原始的音频帧时间基，在addData中自增
     */
    private var audioTimeUs = 0L

    override var onEnd: (() -> Unit)? = null
    override fun init() {
        File(url).delete()
        val mediaFormat = MediaFormat()
        mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1000)//比特率
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2) //通道数
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100) //采样率
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65541)//最大缓存区
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)//音频质量
        try {
            mediaEncode = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        } catch (e: IOException) {
            e.printStackTrace()
            // Leaves mediaEncode null and starts no writer thread.
            return
        }
        mediaEncode!!.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        mediaEncode!!.start()
        isRun = true
        Thread { outEncode() }.start()
    }

    override fun addData(bytes: ByteArray, timeUs: Long) {
        // A timeout of -1 waits until an input buffer is free, so the caller blocks while the
        // encoder is behind.
        val index = mediaEncode!!.dequeueInputBuffer(-1)
        val buffer = mediaEncode!!.getInputBuffer(index)!!
        buffer.clear()
        buffer.limit(bytes.size)
        buffer.put(bytes)
        // The buffer is stamped with the time reached before these bytes, and audioTimeUs then
        // advances past them.
        mediaEncode!!.queueInputBuffer(index, 0, bytes.size, audioTimeUs, 0)
        rawAudioSize += bytes.size
        // Halving the byte count gives bytes per channel for stereo. For example, 4096 bytes in
        // total gives 1000000 * 2048 / 176400, which is about 11609 µs.
        audioTimeUs = (1000000 * (rawAudioSize / 2.0) / audioBytesPerSecond).toLong()
    }

    private fun outEncode() {
        val fos = try {
            FileOutputStream(url)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return
        }
        val bufferInfo = MediaCodec.BufferInfo()
        while (isRun) {
            // 取出所有已就绪的输出缓冲区，直到暂无可用输出
            while (true) {
                // Uses a 5 ms timeout. Any negative index, such as no output yet or a format
                // change notice, leaves this loop, and the outer loop retries while isRun holds.
                val index = mediaEncode!!.dequeueOutputBuffer(bufferInfo, 5000)
                if (index >= 0) {
                    // The end of stream queued by stop() ends the loop once drained.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) isRun = false
                    val buffer = mediaEncode!!.getOutputBuffer(index)
                    // Codec config (the AudioSpecificConfig) and empty buffers are no ADTS frames.
                    if (buffer == null || bufferInfo.size == 0 || bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        mediaEncode!!.releaseOutputBuffer(index, false)
                        continue
                    }
                    buffer.position(bufferInfo.offset)
                    // The first 7 bytes are reserved for the ADTS header, and the encoded payload
                    // is copied in after them.
                    val parcket = ByteArray(bufferInfo.size + 7)
                    buffer.get(parcket, 7, bufferInfo.size)
                    //添加adts头
                    addADTStoPacket(parcket, parcket.size)
                    //写入文件
                    try {
                        fos.write(parcket)
                        fos.flush()
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                    }
                    mediaEncode!!.releaseOutputBuffer(index, false)
                } else {
                    break
                }
            }
        }
        // Reached once end of stream has been drained, so the codec is stopped and released on the
        // writer thread, and onEnd is called from that thread.
        mediaEncode!!.stop()
        mediaEncode!!.release()
        try {
            fos.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        onEnd?.invoke()
    }

    /**
     * 添加adts头信息
     */
    private fun addADTStoPacket(packet: ByteArray, packetLen: Int) {
        //AAC LC ADTS头部信息
        val profile = 2
        val freqIdx = 4 //44.1kHz
        val chanCfg = 2 //双通道
        packet[0] = 0xFF.toByte()
        packet[1] = 0xF9.toByte()
        // Profile 2 minus 1 fills the top two bits, freqIdx 4 selects 44.1 kHz, and chanCfg is
        // split across bytes 2 and 3.
        packet[2] = (profile - 1 shl 6 or (freqIdx shl 2) or (chanCfg shr 2)).toByte()
        // packetLen is the whole frame including the header, spread as 13 bits over bytes 3 to 5.
        // For example, 371 gives byte 4 = 46 and byte 5 = 3 << 5 plus 0x1F = 127.
        packet[3] = ((chanCfg and 3 shl 6) + (packetLen shr 11)).toByte()
        packet[4] = (packetLen and 0x7ff shr 3).toByte()
        packet[5] = (((packetLen and 0x7) shl 5) + 0x1F).toByte()
        packet[6] = 0xFC.toByte()
    }

    override fun stop() {
        val index = mediaEncode!!.dequeueInputBuffer(-1)
        // Queues an empty buffer flagged as end of stream. The writer thread sees the flag on the
        // output side and shuts down, so this returns before encoding finishes, and onEnd marks
        // completion.
        mediaEncode!!.queueInputBuffer(index, 0, 0, audioTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }
}
