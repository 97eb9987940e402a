/*
 * Decodes the video track of a file onto a Surface on a background thread and maps each source
 * frame index to an output frame rate `fps` by dropping or repeating frames. `start` spawns a
 * thread that runs `initVideo`, which picks the video track, reads size, duration and frame rate,
 * configures a MediaCodec decoder, then loops in `syncDecode` until `stop` clears `isRun`. The
 * loop feeds input and drains output by calling the callback object's methods itself. `seekToSync`
 * only sets flags that the loop acts on at its next input buffer, and listeners get progress
 * through `onFps`.
 */
package com.welroza.mediaeditor.editor.video

import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import android.view.Surface
import com.welroza.mediaeditor.editor.MediaEditor

class VideoDecode(private var videoPath: String, var fps: Float) {
    private lateinit var mediaCodec: MediaCodec
    private lateinit var mediaExtractor: MediaExtractor
    var onFpsToImageCallback: ((Image, Int) -> Unit)? = null
    var onInitComplete: ((Int) -> Unit)? = null
    var onFps: ((Int, Int, Boolean) -> Unit)? = null
    var onStop: (() -> Unit)? = null
    var onError: (() -> Unit)? = null
    var width = 320
    var height = 480
    var onSeekAchieve: ((Int) -> Unit)? = null
    var isLoop = true
    var isRun = true
    private var seekIndex = 0
    /**
     * Source frame index of the next decoded output, counted from `frameOffset`; wraps to 0 past
     * `maxLength`.
     */
    var indexFps = 0
    private var isSeek = false
    private var needExtractorSeek = false
    private var lengthUs = 0L
    var maxLength = 0
    var userFps = 0f
    var actualFps = 0f
    var frameOffset = 0

    companion object {
        private const val TAG = "VideoDecode"
    }

    fun start(surface: Surface) {
        Thread {
            initVideo(surface)
        }.start()
    }

    private fun initVideo(surface: Surface) {
        try {
            isRun = true
            mediaExtractor = MediaExtractor()
            mediaExtractor.setDataSource(MediaEditor.context, Uri.parse(videoPath), null)

            var outputFormat: MediaFormat? = null
            var mime: String? = null

            for (i in 0 until mediaExtractor.trackCount) {
                val mediaFormat = mediaExtractor.getTrackFormat(i)
                val trackMime = mediaFormat.getString(MediaFormat.KEY_MIME)
                // Takes the first track whose mime contains "video/", ignoring case; the break
                // skips any later tracks.
                if (trackMime != null && trackMime.contains("video/", true)) {
                    outputFormat = mediaFormat
                    mime = mediaFormat.getString(MediaFormat.KEY_MIME)
                    mediaExtractor.selectTrack(i)
                    var rotate = 0
                    // Without a rotation key the exception is swallowed and rotate stays 0.
                    try {
                        rotate = mediaFormat.getInteger(MediaFormat.KEY_ROTATION)
                    } catch (_: Exception) {
                    }
                    width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH)
                    height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT)
                    val he = height
                    if (rotate == 90 || rotate == 270) {
                        // 旋转90/270度时交换宽高
                        height = width
                        width = he
                    }
                    lengthUs = mediaFormat.getLong(MediaFormat.KEY_DURATION)
                    // Source frame rate, or 0 when the format holds none.
                    userFps = getFps(mediaFormat)
                    actualFps = userFps
                    break
                }
            }
            if (mime == null) {
                throw RuntimeException("视频格式错误！")
            }
            mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            // Frame index of the first sync sample, e.g. a timestamp of 66,666 µs at 30 fps gives
            // 2; seeks subtract it.
            frameOffset = getIndexFps(mediaExtractor.sampleTime)
            mediaCodec = MediaCodec.createDecoderByType(mime!!)
            outputFormat?.setLong(MediaFormat.KEY_MAX_INPUT_SIZE, width * height.toLong())
            mediaCodec.configure(outputFormat, surface, null, 0)
            mediaCodec.start()
            // Last source frame index, e.g. 10 s at 30 fps gives 300 - 1 = 299; with userFps 0
            // every index is 0, so this becomes -1.
            maxLength = getIndexFps(lengthUs) - 1
            // Length in output frames, e.g. 299 * (15 / 30) = 149.5, which rint rounds to 150.
            onInitComplete?.invoke(roundInt(maxLength * (fps / userFps)))
            // Blocks until `isRun` turns false; only then is the codec stopped and `onStop` sent.
            syncDecode()
            // 关闭播放器
            mediaCodec.stop()
            mediaCodec.release()
            mediaExtractor.release()
            onStop?.invoke()
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure after opening still frees the codec and the extractor.
            if (::mediaCodec.isInitialized) mediaCodec.release()
            if (::mediaExtractor.isInitialized) mediaExtractor.release()
            onError?.invoke()
        } finally {
            isRun = false
        }
    }

    /**
     * Not handed to setCallback: `syncDecode` and `out` call these methods directly, so they run
     * on the decode thread.
     */
    private val mediaCodecCallback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            if (needExtractorSeek) {
                // Seek target in microseconds, e.g. frame 45 at 30 fps gives 1,500,000.
                val seekUs = (seekIndex * 1e6 * (1.0 / actualFps)).toLong()
                Log.d(TAG, "time:$seekUs  all:$lengthUs")
                mediaExtractor.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                // Reindexes from the sync sample actually reached, which may lie before the
                // target; output then advances until `isSeek` sees `seekIndex`.
                indexFps = roundInt(mediaExtractor.sampleTime / (1 / actualFps) / 1000000) - frameOffset
                adjustIndexFps = (indexFps * fps / userFps).toInt()
                needExtractorSeek = false
                // The dequeued input buffer is not queued, since flush returns every buffer to the
                // codec.
                mediaCodec.flush()
                return
            }
            val inputBuffer = codec.getInputBuffer(index)!!
            var size = mediaExtractor.readSampleData(inputBuffer, 0)
            // At end of stream the extractor rewinds to the start, so decoding loops without
            // sending an end-of-stream flag.
            if (size == -1) {
                // 重头序列
                mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                // 重新读取数据
                size = mediaExtractor.readSampleData(inputBuffer, 0)
            }
            val presentationTimeUs = mediaExtractor.sampleTime
            // 将数据发送给解码器
            codec.queueInputBuffer(
                index,
                0,
                size,
                presentationTimeUs,
                mediaExtractor.sampleFlags
            )
            mediaExtractor.advance()
        }
        // Net count of output frames filled in minus source frames dropped.
        private var countAdjustIndex = 0

        override fun onOutputBufferAvailable(
            codec: MediaCodec,
            index: Int,
            info: MediaCodec.BufferInfo
        ) {
            // Its result is unused; it only resets `countAdjustIndex` and ends a seek once
            // `indexFps` reaches `seekIndex`.
            isSeek(indexFps)
            if (fps != userFps) {
                // 需要调整帧间隔
                // Rounded down, so each source frame is shown for an equal count of output frames:
                // at 30 to 15 fps source frames 0, 2, 4, 6 are shown.
                adjustIndexFps = (indexFps * fps / userFps).toInt()
                // 检测是否需要丢帧
                val ds = adjustIndexFps - countAdjustIndex
                // Worked at 30 to 60 fps: at `indexFps` 1, `adjustIndexFps` is 2 and ds is 2, so
                // one frame is filled and source frame 1 renders at output 2.
                if (ds > indexFps) {
                    // 补帧
                    fillFrame(ds - indexFps)
                } else if (ds < indexFps) {
                    // 丢帧
                    dropFrame(codec, index)
                    return
                }
                renderFrame(index, adjustIndexFps)
            } else {
                renderFrame(index, indexFps)
            }
            // 更新下标
            indexFps++
            if (indexFps > maxLength) {
                // 播放结束
                countAdjustIndex = 0
                indexFps = 0
            }
        }

        private fun renderFrame(index: Int, idx: Int) {
            // With an image listener the buffer is read as an Image and not rendered to the
            // surface; during a seek it is not rendered either.
            val dataImage = if (onFpsToImageCallback != null) mediaCodec.getOutputImage(index) else null
            dataImage?.let { onFpsToImageCallback?.invoke(it, indexFps) }
            mediaCodec.releaseOutputBuffer(index, onFpsToImageCallback == null && !isSeek)
            if (countAdjustIndex < 0) {
                onFps(indexFps, idx, true)
            } else {
                onFps(indexFps, idx, true)
            }
        }

        private fun fillFrame(value: Int) {
            for (i in 0 until value) {
                // Filled frames are only reported, with `isTrueRender` false; for one fill at
                // output 2 it reports index 1.
                onFps(indexFps, adjustIndexFps - 1 + i, false)
                countAdjustIndex++
            }
        }

        // Advances `indexFps` itself because the caller returns before its own increment.
        private fun dropFrame(codec: MediaCodec, index: Int) {
            codec.releaseOutputBuffer(index, false)
            countAdjustIndex--
            indexFps++
            if (indexFps > maxLength) {
                // 播放结束
                countAdjustIndex = 0
                indexFps = 0
            }
        }

        private fun isSeek(idx: Int): Boolean {
            if (isSeek) {
                // Makes ds equal idx, so the first frame after a seek renders with no fill or
                // drop.
                countAdjustIndex = (idx * fps / userFps).toInt() - idx
                // Frames decoded between the sync sample and `seekIndex` stay hidden, and `onFps`
                // suppresses their reports.
                if (seekIndex == idx) {
                    // 跳转完成
                    isSeek = false
                    onSeekAchieve?.invoke(idx)
                } else {
                    return true
                }
            }
            return false
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        }

    }

    private fun syncDecode() {
        while (isRun) {
            // A timeout of 0 makes the dequeue non-blocking, so the loop spins while the codec is
            // busy.
            var inputBufferId = mediaCodec.dequeueInputBuffer(0)
            if (inputBufferId >= 0) {
                mediaCodecCallback.onInputBufferAvailable(mediaCodec, inputBufferId)
            }
            out()
        }
    }

    fun getSynLength(): Int {
        return roundInt(maxLength * (fps / userFps))
    }

    private val bufferInfo = MediaCodec.BufferInfo()
    private fun out() {
        // Drains every ready output buffer and stops on a format change or when none is ready.
        while (true) {
            val outputBufferId = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)
            if (outputBufferId >= 0) {
                // 渲染到surface上
                mediaCodecCallback.onOutputBufferAvailable(mediaCodec, outputBufferId, bufferInfo)
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val newFormat = mediaCodec.outputFormat
                mediaCodecCallback.onOutputFormatChanged(mediaCodec, newFormat)
                break
            } else break
        }
    }

    private fun getIndexFps(presentationTimeUs: Long): Int {
        // Seconds times source fps, e.g. 1,500,000 µs at 30 fps gives 45.
        return roundInt(presentationTimeUs / (1 / userFps) / 1000000)
    }

    /**
     * Output-rate index of the current frame.
     */
    var adjustIndexFps = 1

    //保留整数
    private fun roundInt(number: Float) = Math.rint(number.toDouble()).toInt()

    fun onFps(indexFps: Int, syncFps: Int, isTrueRender: Boolean) {
        // While seeking, only the report for `seekIndex` passes and it ends the seek.
        if (!isSeek) {
            onFps?.invoke(indexFps, syncFps, isTrueRender)
        } else if (indexFps == seekIndex) {
            isSeek = false
            onFps?.invoke(indexFps, syncFps, isTrueRender)
        }
    }

    /**
     * 跳转到指定时间点
     */
    fun seekToSync(syncIndexFps: Int, onSeekAchieve: ((Int) -> Unit)) {
        if (getSynLength() <= 0) return
        // A new seek is ignored while one is pending.
        if (isSeek) return
        // Wraps past the end, e.g. 160 with length 150 gives 10; a negative remainder becomes 0.
        val si = syncIndexFps % getSynLength()
        val s = if (si < 0) 0 else si
        this.onSeekAchieve = onSeekAchieve
        // Output index to source index, e.g. 10 at 15 fps from a 30 fps source gives 20.
        val idx = roundInt(s * (userFps / fps))
        Log.d(
            TAG,
            "syc:$syncIndexFps  len:${getSynLength()}  index:$idx  maxLength $maxLength"
        )
        seekIndex = when {
            idx > maxLength -> maxLength
            idx < 0 -> 0
            else -> idx
        }
        isSeek = true
        // The extractor seek is deferred to the decode thread's next input buffer.
        needExtractorSeek = true
    }

    private fun getFps(mediaFormat: MediaFormat): Float {
        var fps = 0f
        try {
            // KEY_FRAME_RATE may be stored as float or integer; getFloat throws on a mismatch, so
            // the integer form is tried next and 0 is returned if both fail.
            fps = mediaFormat.getFloat(MediaFormat.KEY_FRAME_RATE)
        } catch (e: Exception) {
        }

        if (fps == 0f) {
            try {
                fps = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE).toFloat()
            } catch (e: Exception) {
            }
        }

        return fps
    }

    fun stop() {
        // The loop ends after its current pass, then the codec and extractor are released and
        // `onStop` is sent.
        isRun = false
    }

}
