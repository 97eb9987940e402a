/*
 * Plays the first video track of a Uri onto the given Surface on a background thread, looping back
 * to the start at the end of the stream. start() spawns a thread that opens the track, works out
 * the display size from crop and rotation, configures a decoder and calls onInitComplete with the
 * duration in microseconds. That thread then calls decode() until stop() clears isRun, releases
 * the decoder and extractor, and calls onStop. Each decode() pass feeds at most one sample and
 * renders at most one frame, calling onFps once for each rendered frame. seekTo may be called from
 * any thread because it only stores a time that the decode thread picks up.
 */
package com.welroza.mediaeditor.editor.video

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import com.welroza.mediaeditor.editor.MediaEditor
import java.util.concurrent.atomic.AtomicLong

class VideoDecode3(
    private var videoPath: String,
    private val fps: Float,
    private val surface: Surface
) {

    companion object {
        private const val TAG = "VideoDecode"
    }

    private lateinit var mediaCodec: MediaCodec
    private lateinit var mediaExtractor: MediaExtractor
    /**
     * Set at the start of initVideo and cleared by stop(); the decode loop checks it once per
     * pass.
     */
    private var isRun = true
    var onFps: (() -> Unit)? = null
    var onInitComplete: ((Long) -> Unit)? = null
    var onStop: (() -> Unit)? = null
    /**
     * Frame rate read from the track format, 0 when the format has none.
     */
    var mFps = 0f
    private var lengthUs = 0L
    private val bufferInfo = MediaCodec.BufferInfo()
    var width = 320
    var height = 480

    var indexFps = 0 //查询当前的帧

    var isSeek = false //是否是拖动
    var seekIndexFps = 0 //拖动的位置
    // Time in us that seekTo asked for, -1 when none is pending.
    private val seekTimeUs = AtomicLong(-1)


    /**
     * Returns at once, so every callback runs on the new thread rather than the caller's.
     */
    fun start() {
        Thread {
            initVideo()
        }.start()
    }

    private fun initVideo() {
        try {
            isRun = true
            mediaExtractor = MediaExtractor()
            mediaExtractor.setDataSource(MediaEditor.context, Uri.parse(videoPath), null)

            var mime: String? = null
            var mediaFormat: MediaFormat? = null
            // Only the first track whose mime contains "video/" is selected, because the loop
            // breaks after it.
            for (i in 0 until mediaExtractor.trackCount) {
                mediaFormat = mediaExtractor.getTrackFormat(i)
                if (mediaFormat.getString(MediaFormat.KEY_MIME)?.contains("video/", true) == true) {
                    mime = mediaFormat.getString(MediaFormat.KEY_MIME)
                    mediaExtractor.selectTrack(i)
                    var rotation = 0
                    try {
                        rotation = mediaFormat.getInteger(MediaFormat.KEY_ROTATION)
                    } catch (e: Exception) {
                    }
                    width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH)
                    height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT)
                    // Crop bounds are inclusive, so left 0 and right 1919 give a width of 1920.
                    if (mediaFormat.containsKey(MediaFormat.KEY_CROP_LEFT) && mediaFormat.containsKey(MediaFormat.KEY_CROP_RIGHT)) {
                        width = (mediaFormat.getInteger(MediaFormat.KEY_CROP_RIGHT)
                                + 1) - mediaFormat.getInteger(MediaFormat.KEY_CROP_LEFT)
                    }
                    if (mediaFormat.containsKey(MediaFormat.KEY_CROP_TOP) && mediaFormat.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
                        height = (mediaFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM)
                                + 1) - mediaFormat.getInteger(MediaFormat.KEY_CROP_TOP)
                    }
                    // Swapping gives the size as displayed, so a 1920x1080 track rotated 90
                    // becomes 1080x1920.
                    if (rotation == 90 || rotation == 270) {
                        val temp = width
                        width = height
                        height = temp
                    }
                    lengthUs = mediaFormat.getLong(MediaFormat.KEY_DURATION)
                    mFps = getFps(mediaFormat)
                    break
                }
            }

            // Without a video track this throws into the catch below, so neither onInitComplete
            // nor onStop is called.
            if (mime == null) {
                throw RuntimeException("视频格式错误！")
            }
            mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            mediaCodec = MediaCodec.createDecoderByType(mime)

            mediaFormat?.apply {
                // Allows one byte per pixel per input sample, for example 1920 * 1080 = 2073600.
                setLong(MediaFormat.KEY_MAX_INPUT_SIZE, width * height.toLong())
            }
            mediaCodec.configure(mediaFormat, surface, null, 0)
            mediaCodec.start()
            onInitComplete?.invoke(lengthUs)
            // Blocks until stop(); the release calls after it run only once the loop has ended.
            syncDecode()
            mediaCodec.stop()
            mediaCodec.release()
            mediaExtractor.release()

            onStop?.invoke()
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure after opening still frees the codec and the extractor.
            if (::mediaCodec.isInitialized) mediaCodec.release()
            if (::mediaExtractor.isInitialized) mediaExtractor.release()
        }
    }

    private fun syncDecode() {
        while (isRun) {
            decode()
        }
    }

    private fun decode() {
        // A time set by seekTo moves the extractor here, on the decode thread, before the next read.
        val seekTime = seekTimeUs.getAndSet(-1)
        if (seekTime >= 0) mediaExtractor.seekTo(seekTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        // A timeout of 0 never waits, so when no input buffer is free this pass feeds nothing.
        val indexInput = mediaCodec.dequeueInputBuffer(0)
        if (indexInput >= 0) {
            val inputBuffer = mediaCodec.getInputBuffer(indexInput)!!
            var sampleSize =
                mediaExtractor.readSampleData(inputBuffer, 0)
            // Rewinding at the end of the stream makes playback loop, so no end-of-stream flag is
            // ever queued.
            if (sampleSize == -1) { //解析完成后 如果循环的话需要手动seek
                mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                sampleSize = mediaExtractor.readSampleData(inputBuffer, 0)
            }
            mediaCodec.queueInputBuffer(
                indexInput, 0, sampleSize,
                mediaExtractor.sampleTime, MediaCodec.BUFFER_FLAG_KEY_FRAME
            )
            mediaExtractor.advance()
        }

        // Negative results, such as no frame ready yet or a format change, are skipped until a
        // later pass.
        var indexOutput = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)
        if (indexOutput >= 0) {
            // Passing true renders the frame to the Surface instead of discarding it.
            mediaCodec.releaseOutputBuffer(indexOutput, true)
            onFps()
        }
    }


    fun onFps() {
        onFps?.invoke()
    }

    /**
     * The time is in microseconds; any negative value is ignored, since decode seeks only for
     * values of 0 or more.
     */
    fun seekTo(time: Long) {
        // The decode thread moves the extractor before its next read, also when asked before the
        // file is open; frames already queued in the codec still come out.
        seekTimeUs.set(time)
    }


    /**
     * The frame rate is tried as an integer and then as a float, because the key may hold either
     * type, and 0 is returned when both reads fail.
     */
    private fun getFps(mediaFormat: MediaFormat): Float {
        var fps = 0F
        try {
            fps = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE).toFloat()
        } catch (e: Exception) {
        }
        if (fps == 0F) {
            try {
                fps = mediaFormat.getFloat(MediaFormat.KEY_FRAME_RATE)
            } catch (e: Exception) {
            }
        }
        return fps
    }


    /**
     * Only clears the flag and does not wait; the thread finishes its current pass before it
     * releases the decoder and calls onStop.
     */
    fun stop() {
        isRun = false
    }
}
