/*
 * Decodes the first audio track of a URI into 16-bit stereo PCM, and either plays it through an
 * AudioTrack or hands each chunk to a callback; static helpers also convert sample width, channel
 * count and the sample rate of a raw file. Callers set onFrame, the listener and the end time,
 * then call initMediaDecode to pick the track and start the decoder, optionally seekTo, and then
 * start, which runs decode on a new thread. decode feeds compressed samples from the extractor
 * into the codec and copies each output buffer. It normalizes the copy with convertByteNumber and
 * then convertChannelNumber before delivering it.
 */
package com.welroza.mediaeditor.editor.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.AudioTrack.MODE_STREAM
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.welroza.mediaeditor.editor.MediaEditor
import com.welroza.mediaeditor.editor.audio.ssrc.SSRC
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

@Suppress("DEPRECATION")
class VoiceDecode {
    private var mediaExtractor: MediaExtractor? = null
    private var mediaCodec: MediaCodec? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Read from the selected track in initMediaDecode. The playback track is opened at this rate
     * because decode never changes the sample rate.
     */
    var sampleRateInHz = 0
        private set
    /**
     * Falls back to 2 when the track format has no channel count. decode converts from this count
     * to stereo.
     */
    private var channelCount = 0
    /**
     * Bytes per sample of the decoder output, taken from the format's bit-width key (16 gives 2)
     * or left at 2. initMediaDecode overwrites any value set beforehand.
     */
    var bitWidth = 2 // byte
    private var format: MediaFormat? = null

    /**
     * Must be set before initMediaDecode. When it is non-null there, no AudioTrack is created, and
     * every decoded chunk comes here instead as 16-bit stereo bytes with the buffer's presentation
     * time in microseconds. It is called on the decode thread.
     */
    var onFrame: ((data: ByteArray, timeStamp: Long) -> Unit)? = null

    private var onVoiceListener: OnVoiceListener? = null

    fun setOnVoiceListener(onVoiceListener: OnVoiceListener?) {
        this.onVoiceListener = onVoiceListener
    }

    /**
     * Presentation-time cutoff in microseconds. 0 or less disables it; a positive value stops
     * decode at the first sample later than it.
     */
    private var endTime: Long = 0

    fun setEndTime(endTime: Long) {
        this.endTime = endTime
    }

    /**
     * Both callbacks run on the decode thread with the input track format: onStart before the
     * first sample is read, and onEnd in the finally block.
     */
    interface OnVoiceListener {
        fun onStart(mediaFormat: MediaFormat)
        fun onEnd(mediaFormat: MediaFormat)
    }

    /**
     * 初始化解码器
     * @param url url
     * @return boolean
     */
    fun initMediaDecode(url: String?): Boolean {
        try {
            mediaExtractor = MediaExtractor()
            mediaExtractor!!.setDataSource(MediaEditor.context, Uri.parse(url), null)
            // Only the first track whose MIME type starts with audio is selected and decoded; any
            // later audio tracks are ignored.
            for (i in 0 until mediaExtractor!!.trackCount) {
                val format = mediaExtractor!!.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME)!!
                if (mime.startsWith("audio")) {
                    this.format = format
                    mediaExtractor!!.selectTrack(i)
                    mediaCodec = MediaCodec.createDecoderByType(mime)
                    mediaCodec!!.configure(this.format, null, null, 0)
                    break
                }
            }
        } catch (e: Exception) {
            // No decoder for the type (IllegalArgumentException) or a file that fails to open.
            e.printStackTrace()
            // Clearing format also covers a failure after the audio track was already found, so a
            // half-configured decoder is reported as a failure.
            format = null
        }

        // Stays null when no audio track exists or setting up the extractor or decoder failed.
        if (format == null) {
            return false
        }

        sampleRateInHz = format!!.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        channelCount = if (format!!.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            format!!.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        } else {
            2
        }
        // For example, bit-width 16 gives 2 and 8 gives 1. Widths other than 1 or 2 bytes are
        // later passed through convertByteNumber unchanged.
        bitWidth = if (format!!.containsKey("bit-width")) {
            format!!.getInteger("bit-width") / 8
        } else {
            2
        }
        val bufSize = AudioTrack.getMinBufferSize(
            sampleRateInHz,
            AudioFormat.CHANNEL_OUT_STEREO, bitWidth
        )
        // Playback is 16-bit stereo at the source rate because decode converts every chunk to that
        // layout before writing it.
        if (onFrame == null) {
            // 创建AudioTrack
            audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,  //stream type
                sampleRateInHz,
                AudioFormat.CHANNEL_OUT_STEREO,  //channel config
                AudioFormat.ENCODING_PCM_16BIT,  //encoding
                bufSize,
                MODE_STREAM
            ) //mode
            audioTrack!!.play()
        }
        // The codec starts here, so start() and decode rely on initMediaDecode having returned
        // true first.
        mediaCodec!!.start()
        return true
    }

    /**
     * Times are in microseconds. The seek snaps to the sync sample at or before the requested
     * time, so the returned sample time can be earlier than requested. Call this after
     * initMediaDecode and before start.
     */
    fun seekTo(time: Long): Long {
        mediaExtractor!!.seekTo(time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        return mediaExtractor!!.sampleTime
    }

    /**
     * Returns at once. Decoding, playback and the listener callbacks all happen on the new thread.
     */
    fun start() {
        Thread { decode() }.start()
    }

    /**
     * 解码
     */
    private fun decode() {
        var sawInputEOS = false
        var sawOutputEOS = false
        val info = MediaCodec.BufferInfo()
        if (format == null) {
            return
        }
        onVoiceListener?.onStart(format!!)
        try {
            while (!sawOutputEOS) {
                // 将资源传递到解码器
                if (!sawInputEOS) {
                    // Waits at most 5 ms for a free input buffer. When none is free, this pass
                    // goes straight to draining output so the codec can make room.
                    val inputBufferId = mediaCodec!!.dequeueInputBuffer(5000)
                    if (inputBufferId >= 0) {
                        val inputBuffer = mediaCodec!!.getInputBuffer(inputBufferId)!!
                        // 读取一帧数据，压缩过的
                        val sampleSize =
                            mediaExtractor!!.readSampleData(inputBuffer, 0)
                        // A negative size means the extractor has no more samples. An empty buffer
                        // flagged end of stream is queued once, and input stops.
                        if (sampleSize < 0) {
                            // We shouldn't stop the playback at this point, just pass the EOS flag to decoder, we will get it again from the
                            // dequeueOutputBuffer
                            mediaCodec!!.queueInputBuffer(
                                inputBufferId,
                                0,
                                0,
                                0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            )
                            sawInputEOS = true
                        } else {
                            val presentationTimeUs = mediaExtractor!!.sampleTime
                            // With endTime 5_000_000, a sample at 5_020_000 breaks out of the
                            // whole loop and skips the output drain, so frames still inside the
                            // codec are not delivered.
                            if (endTime in 1 until presentationTimeUs) {
                                break
                            }
                            mediaCodec!!.queueInputBuffer(
                                inputBufferId,
                                0,
                                sampleSize,
                                presentationTimeUs,
                                0
                            )
                            //继续下一取样
                            mediaExtractor!!.advance()
                        }
                    }
                }
                // Polled on every pass, even after input has ended, until a buffer carrying the
                // end-of-stream flag arrives.
                val outputBufferId = mediaCodec!!.dequeueOutputBuffer(info, 5000)
                if (outputBufferId >= 0) {
                    // 如果API大于21，可以直接通过接口获得缓冲区
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        // Simply ignore codec config buffers.
                        mediaCodec!!.releaseOutputBuffer(outputBufferId, false)
                        // continue returns to the top of the loop, so the end-of-stream check
                        // below is skipped for config buffers.
                        continue
                    }
                    if (info.size != 0) {
                        val outBuf = mediaCodec!!.getOutputBuffer(outputBufferId)!!
                        // Position and limit restrict the copy to the valid region reported in
                        // info.
                        outBuf.position(info.offset)
                        outBuf.limit(info.offset + info.size)
                        val data = ByteArray(info.size)
                        // 从缓冲区复制数据out
                        outBuf.get(data)
                        //进行二次处理，例如升降采样、声道转换等
                        var sampleData =
                            convertByteNumber(bitWidth, 2, data)
                        // Width is normalized first, so the channel step can always be given 2
                        // bytes per sample. Only 1↔2 byte widths and 1↔2 channel counts are
                        // converted; any other layout is passed on unchanged.
                        sampleData =
                            convertChannelNumber(
                                channelCount,
                                2,
                                2,
                                sampleData
                            )

                        //传递数据
                        if (onFrame != null) {
                            onFrame!!.invoke(sampleData, info.presentationTimeUs)
                        } else {
                            // The byte count is the whole converted chunk, which is already 16-bit
                            // stereo to match the track.
                            audioTrack!!.write(sampleData, 0, sampleData.size)
                        }
                        outBuf.clear()
                    }
                    // 释放缓冲区
                    mediaCodec!!.releaseOutputBuffer(outputBufferId, false)
                    // The flag is checked after the copy because the final buffer can still carry
                    // audio that must be delivered.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        sawOutputEOS = true
                    }
                } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // 如果API大于21，可通过下面方式获得解码后MediaFormat格式
                    val mediaFormat = mediaCodec!!.outputFormat
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on normal end, endTime cutoff or exception, and releases the extractor, the
            // codec and the playback track. A new initMediaDecode is needed before start() can run
            // again.
            onVoiceListener?.onEnd(format!!)
            mediaExtractor!!.release()
            mediaCodec!!.stop()
            mediaCodec!!.release()
            audioTrack?.release()
        }
    }

    companion object {

        /**
         * Converts a raw PCM file in place. The SSRC output is written to a sibling path ending in
         * "new", then the original is deleted and the new file is renamed over it. Equal rates
         * return without touching the file, and I/O errors are only printed.
         */
        @JvmStatic
        fun resample(sampleRate: Int, outSampleRate: Int, decodeFileUrl: String) {
            if (sampleRate == outSampleRate) {
                return
            }
            val newFilePath = "${decodeFileUrl}new"
            try {
                val oldFile = File(decodeFileUrl)
                val inputStream = FileInputStream(oldFile)
                val outputStream = FileOutputStream(File(newFilePath))
                // Only the constructor is called on SSRC, and both streams are closed right after
                // it returns.
                SSRC(
                    inputStream,
                    outputStream,
                    sampleRate,
                    outSampleRate,
                    2,
                    2,
                    2,
                    Int.MAX_VALUE,
                    0.0,
                    0,
                    true
                )
                inputStream.close()
                outputStream.close()
                oldFile.delete()
                File(newFilePath).renameTo(oldFile)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * 转换ByteNumber即byte位数
         *
         * @param sourceByteNumber 原始byte位数
         * @param outputByteNumber 输出byte位数
         * @param sourceByteArray  原波形数组
         * @return 指定byte位数的波形数组
         */
        fun convertByteNumber(
            sourceByteNumber: Int,
            outputByteNumber: Int,
            sourceByteArray: ByteArray
        ): ByteArray {
            // A matching width returns the input array itself, not a copy, and so does any pair
            // other than 1→2 or 2→1.
            if (sourceByteNumber == outputByteNumber) {
                return sourceByteArray
            }
            val newSourceArray: ByteArray
            val inputSize = sourceByteArray.size
            if (sourceByteNumber == 1 && outputByteNumber == 2) {
                //1字节升为2字节
                newSourceArray = ByteArray(inputSize * 2)
                for (i in 0 until inputSize) {
                    // Each byte is read as signed and scaled by 256, so 16 becomes 4096 and -1
                    // becomes -256. The result is then split into two bytes in the order
                    // CommonFunction.GetBytes uses with the false flag.
                    val bytes: ByteArray =
                        CommonFunction.GetBytes((sourceByteArray[i] * 256).toShort(), false)
                    newSourceArray[i * 2] = bytes[0]
                    newSourceArray[i * 2 + 1] = bytes[1]
                }
                return newSourceArray
            } else if (sourceByteNumber == 2 && outputByteNumber == 1) {
                //2字节降为1字节
                newSourceArray = ByteArray(inputSize / 2)
                for (i in newSourceArray.indices) {
                    newSourceArray[i] = (CommonFunction.GetShort(
                        sourceByteArray[2 * i],
                        sourceByteArray[2 * i + 1],
                        false
                    ) / 256).toByte()
                }
                return newSourceArray
            }
            return sourceByteArray
        }

        /**
         * 转换声道数
         *
         * @param sourceChannelCount 原始声道数
         * @param outputChannelCount 输出声道数
         * @param byteNumber         byte位数
         * @param sourceByteArray    原波形数组
         * @return 指定声道数的波形数组
         */
        fun convertChannelNumber(
            sourceChannelCount: Int,
            outputChannelCount: Int,
            byteNumber: Int,
            sourceByteArray: ByteArray
        ): ByteArray {
            // Unchanged or unsupported cases hand back the same array. Only 1→2 and 2→1 channels
            // with 1- or 2-byte samples are rewritten.
            if (sourceChannelCount == outputChannelCount) {
                return sourceByteArray
            }
            if (byteNumber != 1 && byteNumber != 2) {
                return sourceByteArray
            }
            val newSourceArray: ByteArray
            val inputSize = sourceByteArray.size
            if (sourceChannelCount == 1 && outputChannelCount == 2) {
                //单声道升通道
                newSourceArray = ByteArray(inputSize * 2)
                if (byteNumber == 1) {
                    for (i in 0 until inputSize) {
                        newSourceArray[2 * i] = sourceByteArray[i]
                        newSourceArray[2 * i + 1] = sourceByteArray[i]
                    }
                } else if (byteNumber == 2) {
                    // i walks 2-byte samples, and each sample is written twice starting at 2*i, so
                    // [a,b,c,d] becomes [a,b,a,b,c,d,c,d].
                    for (i in 0 until inputSize step 2) {
                        newSourceArray[2 * i] = sourceByteArray[i]
                        newSourceArray[2 * i + 1] = sourceByteArray[i + 1]
                        newSourceArray[2 * i + 2] = sourceByteArray[i]
                        newSourceArray[2 * i + 3] = sourceByteArray[i + 1]
                    }
                }
                return newSourceArray
            } else if (sourceChannelCount == 2 && outputChannelCount == 1) {
                //双声道降通道
                newSourceArray = ByteArray(inputSize / 2)
                if (byteNumber == 1) {
                    for (i in newSourceArray.indices) {
                        // The two signed bytes are summed as Ints and shifted right, which rounds
                        // down: 100 and 50 give 75, and -3 and 0 give -2.
                        val aByte =
                            (sourceByteArray[2 * i].toShort() + sourceByteArray[2 * i + 1]
                                .toShort()) shr 1
                        newSourceArray[i] = aByte.toByte()
                    }
                } else if (byteNumber == 2) {
                    var tempArray: ByteArray
                    // i counts output bytes in steps of 2 and reads 4 input bytes from 2*i. So
                    // output bytes 2 and 3 come from input bytes 4 to 7, the left and right
                    // samples passed to AverageShortByteArray.
                    for (i in newSourceArray.indices step 2) {
                        tempArray = CommonFunction.AverageShortByteArray(
                            sourceByteArray[2 * i],
                            sourceByteArray[2 * i + 1],
                            sourceByteArray[2 * i + 2],
                            sourceByteArray[2 * i + 3],
                            false
                        )
                        newSourceArray[i] = tempArray[0]
                        newSourceArray[i + 1] = tempArray[1]
                    }
                }
                return newSourceArray
            }
            return sourceByteArray
        }
    }
}
