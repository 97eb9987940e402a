/*
 * Decodes the video track of a URI on a background thread and passes each decoded frame to onFps
 * as an Image, with two indexes: its frame number at the source rate mFps, and a frame number
 * remapped to the requested rate fps. start runs initVideo, which reads the track's size, duration
 * and frame rate, then configures a decoder and polls it in a loop until stop clears isRun. The
 * input side rewinds the extractor at end of stream and the output side wraps indexFps past
 * maxLength, so decoding loops over the clip. seekToSync only sets flags, which the decoding
 * thread reads: the next free input slot seeks the extractor and flushes the codec, and frames are
 * then held back until the index reaches seekIndex.
 */
package com.welroza.mediaeditor.editor.video

import android.annotation.SuppressLint
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import com.welroza.mediaeditor.editor.MediaEditor
import java.nio.ByteBuffer

@SuppressLint("WrongConstant")
class VideoDecodeToBitMap(private var videoPath: String, private val fps: Float) {
    private lateinit var mediaExtractor: MediaExtractor
    private lateinit var mediaCodec: MediaCodec
    /**
     * Placeholders until initVideo reads the track; for rotation 90 or 270 the two values are
     * swapped so they give the displayed orientation.
     */
    var width: Int = 320
    var height: Int = 480
    var mFps = 0f
    private var lengthUs: Long = 0

    //  是否到结尾了 循环播放
    var isLoop = true
    var isRun = true
    var indexFps = 0

    //需要同步到的帧数
    var adjustIndexFps = 1
    var maxLength = 0
    /**
     * Arguments are the source index, the output index, and the frame, or null for a repeated
     * frame; the buffer behind the Image is released right after the call returns.
     */
    var onFps: ((index: Int, syncIndex: Int, Image?) -> Unit)? = null
    var onError: (() -> Unit)? = null
    var onStop: (() -> Unit)? = null
    var onInitComplete: ((maxFrames: Int) -> Unit)? = null
    private var seekIndex = 0
    private var isSeek = false
    private var needExtractorSeek = false
    var onSeekAchieve: ((Int) -> Unit)? = null
    /**
     * Its methods are called directly by syncDecode and out, from the polling thread.
     */
    private val mediaCodecCallback = MediaCodecCallback()
    private val bufferInfo = MediaCodec.BufferInfo()

    // 时间偏移
    var frameOffset = 0

    /**
     * Both dequeue calls use a zero timeout, so this never blocks: each pass offers at most one
     * input slot and then drains every ready output.
     */
    private fun syncDecode() {
        while (isRun) {
            val inputIndex = mediaCodec.dequeueInputBuffer(0)
            if (inputIndex >= 0) {
                mediaCodecCallback.onInputBufferAvailable(mediaCodec, inputIndex)
            }
            out()
        }
    }

    /**
     * The loop ends on any negative result, including right after a format change; later output is
     * picked up on the next pass.
     */
    private fun out() {
        var outputIndex: Int
        do {
            outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)
            if (outputIndex >= 0) {
                mediaCodecCallback.onOutputBufferAvailable(mediaCodec, outputIndex, bufferInfo)
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val mediaFormat = mediaCodec.outputFormat // Subsequent data will conform to new format.
                mediaCodecCallback.onOutputFormatChanged(mediaCodec, mediaFormat)
            }
        } while (outputIndex >= 0)
    }

    fun start() {
        // Every callback, onInitComplete, onFps, onStop and onError, therefore runs on this new
        // thread.
        Thread { initVideo() }.start()

    }

    private fun initVideo() {
        try {
            isRun = true
            var format: MediaFormat? = null
            mediaExtractor = MediaExtractor()
            val videoUri = Uri.parse(videoPath)
            mediaExtractor.setDataSource(MediaEditor.context, videoUri, null)
            var mime: String? = null
            for (index in 0 until mediaExtractor.trackCount) {
                format = mediaExtractor.getTrackFormat(index)
                // Only the first track whose MIME type contains "video/" is selected; if none
                // matches, mime stays null and the check below throws.
                if (format.getString(MediaFormat.KEY_MIME)?.contains("video/", true) == true) {
                    mime = format.getString(MediaFormat.KEY_MIME)
                    mediaExtractor.selectTrack(index)
                    var rotation = 0
                    try {
                        // A track without a rotation key throws here, which leaves rotation at 0.
                        rotation = format.getInteger(MediaFormat.KEY_ROTATION) // 获取视频旋转方向的角度 90和270就是竖屏.
                    } catch (e: java.lang.Exception) {
                    }
                    width = format.getInteger(MediaFormat.KEY_WIDTH)
                    height = format.getInteger(MediaFormat.KEY_HEIGHT)
                    val height1 = height
                    val width1 = width

                    if (rotation == 90 || rotation == 270) {
                        width = height1
                        height = width1
                    }
                    lengthUs = format.getLong(MediaFormat.KEY_DURATION)
                    mFps = getFps(format)
                    break
                }
            }
            // 校验格式是否正确
            if (mime == null) throw RuntimeException("视频格式错误！")
            mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            // Index of the first sample, which is subtracted after each seek; a first sample at
            // 66,666 µs at 30 fps gives 1.99998, rounded to 2.
            frameOffset = getIndexFps(mediaExtractor.sampleTime)
            val decoder = MediaCodec.createDecoderByType(mime)
            // For 1920x1080 this caps input samples at 2,073,600 bytes.
            format?.apply { setLong(MediaFormat.KEY_MAX_INPUT_SIZE, width.toLong() * height) }
            decoder.configure(format, null, null, 0)
            decoder.start()
            mediaCodec = decoder
            // A 10 s clip at 30 fps gives 300 - 1 = 299.
            this.maxLength = getIndexFps(lengthUs) - 1   // 最大帧数
            // The count is given at the output rate: 299 * (24 / 30) = 239.2, rounded to 239.
            onInitComplete?.invoke(roundInt(maxLength * (fps / mFps)))
            // Blocks until stop; teardown and onStop follow only after that.
            syncDecode()
            decoder.stop()
            decoder.release()
            mediaExtractor.release()
            onStop?.invoke()
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure after opening still frees the codec and the extractor.
            if (::mediaCodec.isInitialized) mediaCodec.release()
            if (::mediaExtractor.isInitialized) mediaExtractor.release()
            onError?.invoke()
        }finally {
            isRun = false
        }
    }


    // Sync Image index on the time axis.
    private fun getIndexFps(presentationTimeUs: Long): Int {
        // Equivalent to time * mFps / 1e6: 1,500,000 µs at 30 fps gives 45.
        return roundInt(presentationTimeUs / (1 / mFps) / 1000000)
    }

    /**
     * Math.rint rounds halves to even, so 2.5 gives 2 and 3.5 gives 4. The output index of each
     * decoded frame rounds down instead.
     */
    private fun roundInt(number: Float): Int = Math.rint(number.toDouble()).toInt()


    private inner class MediaCodecCallback : MediaCodec.Callback() {
        // The gap between the scaled output index and the source index; seeking sets it, copied
        // frames raise it, skipped frames lower it, and wrapping resets it.
        private var countAdjustIndex = 0

        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            if (needExtractorSeek) {
                // seekIndex 45 at 30 fps gives 1,500,000 µs; the key frame at or before that time
                // becomes the new indexFps, so counting resumes from the sample actually reached.
                val timeUs: Long = (seekIndex * 1000000.0 * (1 / mFps)).toLong()
                mediaExtractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

                // 重置 帧率
                indexFps = getIndexFps(mediaExtractor.sampleTime) - frameOffset
                adjustIndexFps = (indexFps * fps / mFps).toInt()

                needExtractorSeek = false
                // This slot is never queued, and flush hands every buffer back to the codec.
                mediaCodec.flush()
                return
            }
            val inputBuffer: ByteBuffer = codec.getInputBuffer(index)!!
            var sampleSize = mediaExtractor.readSampleData(inputBuffer, 0)
            // -1 means end of stream: the extractor rewinds and reads the first sample again, so
            // the decoder never sees an end-of-stream flag.
            if (sampleSize == -1) {
                mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                sampleSize = mediaExtractor.readSampleData(inputBuffer, 0)
            }
            val presentationTimeUs = mediaExtractor.sampleTime
            codec.queueInputBuffer(index, 0, sampleSize, presentationTimeUs, mediaExtractor.sampleFlags)
            mediaExtractor.advance()
        }

        private fun isSeek(indexFps: Int): Boolean {
            var isSkip = false
            if (isSeek) {
                // 计算跳转后的帧率差
                countAdjustIndex = (indexFps * fps / mFps).toInt() - indexFps

                if (seekIndex == indexFps) {
                    isSeek = false
                    onSeekAchieve?.invoke(indexFps)
                } else {
                    isSkip = true
                }
            }
            return isSkip
        }

        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            Log.d(TAG, "index" + indexFps)
            val indexFps = this@VideoDecodeToBitMap.indexFps
            isSeek(indexFps)

            // 同步逻辑1: mFps小于需要的Fps, 则需要复制帧数.由于是顺帧跳帧,需要直接复制上一次获取到的帧.
            if (fps != mFps) {
                // Rounded down, so each source frame is shown for an equal count of output frames.
                adjustIndexFps = (indexFps * fps / mFps).toInt()
                // Upsampling 30 to 60 fps: index 1 gives adjust 2 and diff 2, so one null copy
                // goes out as output 1, then the image as 2. Downsampling 30 to 15: index 1 gives
                // diff 0, below 1, so the frame is dropped.
                val diff = adjustIndexFps - countAdjustIndex
                // 如果目标帧率大于实际帧率,复制帧数
                if (diff > indexFps) {
                    val copyCount = diff - indexFps
                    for (i in 1..copyCount) {
                        // A null image tells the receiver to repeat the previous frame under this
                        // output index.
                        onFps(indexFps, adjustIndexFps - 2 + i, null)
                        countAdjustIndex++

                    }

                }
                // 如果实际帧率大于目标帧率,跳帧
                else if (diff < indexFps) {
                    codec.releaseOutputBuffer(index, false)
                    // The early return skips the shared increment below, so this branch advances
                    // and wraps the index itself.
                    this@VideoDecodeToBitMap.indexFps++
                    countAdjustIndex--
                    if (this@VideoDecodeToBitMap.indexFps > maxLength) {
                        countAdjustIndex = 0 // 重新初始化,帧率差
                        this@VideoDecodeToBitMap.indexFps = 0
                    }
                    return
                }
                // If no Image is returned, nothing is delivered, but the buffer is still released
                // and the index still advances.
                mediaCodec.getOutputImage(index)?.let { onFps(indexFps, adjustIndexFps, it) }
                mediaCodec.releaseOutputBuffer(index, false)
            }
            // 同步帧率
            else {
                mediaCodec.getOutputImage(index)?.let { onFps(indexFps, indexFps, it) }
                mediaCodec.releaseOutputBuffer(index, false)
            }

            this@VideoDecodeToBitMap.indexFps++
            if (this@VideoDecodeToBitMap.indexFps > maxLength) {
                countAdjustIndex = 0 // 重新初始化,帧率差
                this@VideoDecodeToBitMap.indexFps = 0
            }
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {

        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {

        }

    }


    // 将当前帧分发给 onFps 回调
    fun onFps(indexFps: Int, syncFps: Int, image: Image?) {
        // During a seek every frame is dropped until the index matches seekIndex; the first match
        // ends the seek.
        if (isSeek) {
            if (indexFps != seekIndex) return
            isSeek = false
        }
        onFps?.invoke(indexFps, syncFps, image)
    }


    // 同步帧数
    fun seekToSync(syncIndexFps: Int, onSeekAchieve: ((indexFps: Int) -> Unit)) {
        // A seek that is still pending makes further calls no-ops; negative targets are clamped to
        // 0.
        if (isSeek) return
        val realFps = syncIndexFps.let { if (it < 0) 0 else it }
        this.onSeekAchieve = onSeekAchieve
        // 按照帧率 new seekToIndex
        seekIndex = roundInt(realFps * mFps / fps)

        isSeek = true
        // These flags are written on the caller's thread and read by the decoding thread at its
        // next input slot.
        needExtractorSeek = true
    }

    // 取视频帧率
    private fun getFps(mediaFormat: MediaFormat): Float {
        var fps = 0f
        try {
            // The frame rate can be stored as an integer or a float, so both reads are tried; if
            // neither works, 0 is returned.
            fps = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE).toFloat()
        } catch (e: java.lang.Exception) {
        }


        if (fps == 0f) {
            try {
                fps = mediaFormat.getFloat(MediaFormat.KEY_FRAME_RATE)
            } catch (e: java.lang.Exception) {
            }
        }

        return fps
    }

    // 停止解码
    fun stop() {
        // The loop finishes its current pass; initVideo then stops and releases the codec and
        // calls onStop on the decoding thread.
        isRun = false
    }

    companion object {
        private const val TAG = "VideoDecode"
    }
}
