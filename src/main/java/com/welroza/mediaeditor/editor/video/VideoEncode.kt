/*
 * Encodes frames drawn onto an input Surface as H.264 (AVC) and muxes them into an MPEG-4 file at
 * a content Uri, optionally copying the compressed samples of a separate audio source. The caller
 * first calls initVideoEncode, which configures and starts the codec and returns the surface to
 * draw on; setAudio is optional, then start runs encode on a new thread, and stop ends input. The
 * muxer gets the video track when the encoder reports its output format, and the audio track right
 * after that, before it is started. Once the video is drained, audio samples are copied,
 * everything is released and STATE_SUCCESS is reported through onStateChange.
 */
package com.welroza.mediaeditor.editor.video

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.util.Log
import android.view.Surface
import com.welroza.mediaeditor.editor.MediaEditor
import java.io.IOException
import java.nio.ByteBuffer

/**
 * 负责合成的视频编码
 */
class VideoEncode(
    private val fileUrl: Uri
) {
    /**
     * Replaced by the frame rate of the format given to initVideoEncode.
     */
    private var fps = 25

    /**
     * Unset until initVideoEncode runs; if start comes first, encode throws, and start's handler
     * calls onError.
     */
    private lateinit var codec:MediaCodec

    /**
     * Created on the encoding thread by encode.
     */
    private var mediaMuxer: MediaMuxer? = null

    /**
     * Written by stop on the caller's thread and read by the encoding loop on each pass.
     */
    private var isRun = true

    private var audioUrl:String?=null
    private var mediaExtractor:MediaExtractor?=null
    private var audioTrack = 0
    private val audioBufferInfo = MediaCodec.BufferInfo()

    /**
     * Called on the encoding thread, never on the caller's.
     */
    var onStateChange:((Int)->Unit)? = null


    /**
     * The encoder chosen for the format is tried first. If that fails, for example because
     * findEncoderForFormat returns null into a non-null String, the default AVC encoder is used. A
     * configure failure becomes a RuntimeException.
     */
    fun initVideoEncode(mediaFormat: MediaFormat):Surface{
        fps = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
        mediaFormat.setString(MediaFormat.KEY_MIME,MediaFormat.MIMETYPE_VIDEO_AVC)
        val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        codec = try {
            val encoderName: String = mediaCodecList.findEncoderForFormat(mediaFormat)
            android.media.MediaCodec.createByCodecName(encoderName)
        }catch (e:Exception) {
            e.printStackTrace()
            try {
                android.media.MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            } catch (e1:IOException) {
                e1.printStackTrace()
                throw RuntimeException(
                    "无法创建编译器"
                )
            }
        }
        try {
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        }catch (e: java.lang.Exception) {
            e.printStackTrace()
            throw RuntimeException(
                "编译器配置异常"
            )
        }
        // The input surface can only be created after configure and before start.
        val surface = codec.createInputSurface()
        codec.start()
        return surface
    }

    fun start(onError:()->Unit,onStateChange:(Int)->Unit) {
        this.onStateChange = onStateChange
        Thread(Runnable {
            try {
                encode()
            } catch (e: Exception) {
                e.printStackTrace()
                onError()
            }
        }).start()
    }

    /**
     * Must be set before the encoder's first format change, because encode reads audioUrl at that
     * point.
     */
    fun setAudio(url: String?){
        this.audioUrl = url
    }

    /**
     * 生成音频的信息
     */
    private fun startAddAudio() {
        mediaExtractor = MediaExtractor()
        try {
            mediaExtractor!!.setDataSource(MediaEditor.context, Uri.parse(audioUrl), null)
        }catch (e:IOException){
            e.printStackTrace()
        }
        val trackCount: Int = mediaExtractor!!.trackCount
        for (i in 0 until trackCount) {
/**
 * 源可能包含视频track和音频track，
 * 这里要找到音频track的index，忽略视频track。
 */
            val mediaFormat: MediaFormat = mediaExtractor!!.getTrackFormat(i)
            val mime: String? = mediaFormat.getString(android.media.MediaFormat.KEY_MIME)
            if (mime != null && mime.contains("audio")) {
/**
 * 配置音频track信息
 */
                mediaExtractor!!.selectTrack(i)
/**
 * 将音频track加入到复用器中，并返回索引
 */
                audioTrack = mediaMuxer!!.addTrack(mediaFormat)
                mediaMuxer!!.start()
            }
        }
    }
    /**
     * Samples are copied without re-encoding, and the source's own timestamps are kept.
     */
    private fun encodeAudio() {
        if (audioUrl == null) return
        // 512000 bytes, which each single sample must fit into because it is read from position 0.
        val byteBuffer = ByteBuffer.allocate(500 * 1024)
        while (true) {
            val readSampleCount: Int = mediaExtractor!!.readSampleData(byteBuffer, 0)
/**
 * 如果读出来的数据长度小于0或者等于0，说明音频数据读完了。
 */
            if (readSampleCount <= 0) {
                break
            }
            audioBufferInfo.size = readSampleCount
            audioBufferInfo.presentationTimeUs = mediaExtractor!!.sampleTime
            audioBufferInfo.offset = 0
            audioBufferInfo.flags = mediaExtractor!!.sampleFlags
            mediaMuxer!!.writeSampleData(audioTrack, byteBuffer, audioBufferInfo)
            mediaExtractor!!.advance()
        }
        mediaExtractor!!.release()
    }

    private fun encode() {
        try {
            // If the resolver gives no descriptor, encode returns before anything is written.
            mediaMuxer =  MediaMuxer(
                MediaEditor.context.contentResolver.openFileDescriptor(fileUrl,"rw")?.fileDescriptor?:return,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            )
        }catch (e:IOException){
            e.printStackTrace()
        }
        val bufferInfo = MediaCodec.BufferInfo()
        // 10 ms per dequeue while running, and 100 ms once the input has ended.
        val timeoutUs = 10000L
        // While this is -1, output buffers are released without being written, because the muxer
        // has no video track yet.
        var trackIndex = -1
        // After stop() clears isRun, the input ends and the frames still in the encoder are
        // drained until its end-of-stream buffer, or until none comes within ten timeouts.
        var isEnd = false
        while (true){
            // The end of input is signalled only once, which is the way a surface-fed encoder is
            // told that no more frames come.
            if (!isRun && !isEnd) {
                codec.signalEndOfInputStream()
                isEnd = true
            }
            val outIndex  = codec.dequeueOutputBuffer(bufferInfo, if (isEnd) timeoutUs * 10 else timeoutUs)
            if (isEnd && outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break

            when(outIndex){
                // This arrives before the first data buffer, so the track is added and the muxer
                // started before any write.
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val mediaFormat = codec.outputFormat
                    trackIndex = mediaMuxer!!.addTrack(mediaFormat)
                    if (audioUrl != null) {
                        startAddAudio()
                        onStateChange?.invoke(STATE_AUDIO_RUN)
                    }else{
                        mediaMuxer!!.start()
                    }
                }
            }
            if (outIndex >= 0) {
/**
 * 获取编码后的数据
 */
                val encoderOutputBuffer = codec.getOutputBuffer(outIndex)
                // A zero size skips empty buffers, such as an end-of-stream buffer carrying no
                // data.
                if (trackIndex != -1 && encoderOutputBuffer != null && bufferInfo.size > 0) {
                    encoderOutputBuffer.position(bufferInfo.offset)
/**
 * 微秒
 */
                    // Each buffer keeps the encoder's timestamp, and the limit keeps only the size
                    // bytes after offset for the muxer.
                    encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size)
/**
 * 写入媒体混合器中
 */
                    mediaMuxer!!.writeSampleData(trackIndex, encoderOutputBuffer, bufferInfo)
                }
/**
 * 释放
 */
                codec.releaseOutputBuffer(outIndex, false)
                // Checked only after the buffer is released, so the last buffer is returned to the
                // codec too.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        }
        // Audio is appended only after all video is written.
        encodeAudio()
        mediaMuxer!!.stop()
        mediaMuxer!!.release()
        codec.stop()
        codec.release()
        onStateChange?.invoke(STATE_SUCCESS)
        try {
            // The encoding thread waits 10 s after reporting success before it ends.
            Thread.sleep(10000)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * The loop notices this on its next pass, at most about one 10 ms timeout later.
     */
    fun stop(){
        isRun = false
    }

    companion object {
        /**
         * 音频合并阶段
         */
        const val STATE_AUDIO_RUN = 1

        /**
         * 表示成功
         */
        const val STATE_SUCCESS = 2

        /**
         * Example: if the first two samples are at 0 and 40000 µs, it returns 40000, the spacing
         * at 25 fps. The seek then puts the extractor back at the start.
         */
        private fun getSampleTime(mediaExtractor: MediaExtractor?, byteBuffer: ByteBuffer): Long {
            mediaExtractor!!.readSampleData(byteBuffer, 0)
            //skip first I frame
            val firstVideoPTS: Long = mediaExtractor.sampleTime
            mediaExtractor.advance()
            mediaExtractor.readSampleData(byteBuffer, 0)
            val SecondVideoPTS: Long = mediaExtractor.sampleTime
            val videoSampleTime = Math.abs(SecondVideoPTS - firstVideoPTS)
            Log.d("MediaMuxerUtil", "videoSampleTime is $videoSampleTime")
            mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            return videoSampleTime
        }
    }

}
