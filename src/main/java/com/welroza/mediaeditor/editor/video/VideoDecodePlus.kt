package com.welroza.mediaeditor.editor.video

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import kotlin.math.round

class VideoDecodePlus(
    private val videoPath: String, //视频源
    private val fps: Float, //输出帧率，原始帧率即fps一致，抽帧建议是原始帧率的整数倍
    private val surface: Surface, //用于渲染的surface视窗
) {
    private val TAG = "VideoDecode"

    private lateinit var mediaCodec: MediaCodec //解码器
    private lateinit var mediaExtractor: MediaExtractor //媒体提取器

    var width: Int = 320 //视频宽度
    var height: Int = 480 //视频高度
    var lengthUs = 0L //视频时长
    var mFps: Float = 0f //原始帧率，会自动读取
    var isLoop: Boolean = true //是否循环预览
    var isRun: Boolean = true //是否线程运行中
    var onFps: ((i: Int, syncIndex:Int, isRepeat: Boolean) -> Unit)? = null //当前第几帧可提供渲染,更新进度
    var onInitComplete: ((n: Int) -> Unit)? = null //初始化流程完成，最大帧数n

    var frameOffset: Int = 0 //当前第一帧时间轴对应正确帧号的偏移量
    var indexFps = 0 //当前解码帧index
    private var seekIndex = 0 //快速寻址帧index
    private var isSeek = false //是否寻址状态
    private var needExtractorSeek = false //是否寻址状态


    private val mediaCodecCallback: MediaCodecCallback = MediaCodecCallback()
    private val bufferInfo = MediaCodec.BufferInfo() //解码数据绑定

    fun start() {
        // initVideo blocks inside syncDecode until stop(), so it needs its own thread.
        val threadDecoder = Thread() {
            initVideo()
        }
        threadDecoder.start()
    }


    private fun initVideo() {
        try {
            isRun = true
            var mime: String? = null
            var mediaFormat: MediaFormat? = null
            mediaExtractor = MediaExtractor()
            mediaExtractor.setDataSource(videoPath) //填入视频源
            //视频的轨道信息
            for (index in 0 until mediaExtractor.trackCount) {
                val trackFormat = mediaExtractor.getTrackFormat(index)
                val trackMime = trackFormat.getString(MediaFormat.KEY_MIME)

                if (trackMime?.contains("video/", ignoreCase = true) == true) {
                    mime = trackMime
                    mediaFormat = trackFormat

                    mediaExtractor.selectTrack(index) //选择此视频轨道
                    width = trackFormat.getInteger(MediaFormat.KEY_WIDTH) //视频宽度
                    height = trackFormat.getInteger(MediaFormat.KEY_HEIGHT) //视频高度
                    lengthUs = trackFormat.getLong(MediaFormat.KEY_DURATION) //视频时长,以微秒为单位
                    mFps = readFps(trackFormat)  //原始帧率

                    // Only the first video track is used.
                    break
                }
            }

            //如果视频格式有误，则抛出异常提示用户
            if (mime == null) {
                throw RuntimeException("视频格式错误！")
            }

            mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            // The first sample may not start at time 0. Its frame number is stored so that later
            // frame indices count from the first frame.
            frameOffset = timeToFrameIndex(mediaExtractor.sampleTime) //获取当前帧时间对应当前fps下的帧index偏移量

            mediaCodec = MediaCodec.createDecoderByType(mime) //创建解码器
            //配置MediaCodec
            mediaCodec.configure(
                mediaFormat,  //媒体格式对象
                surface,  //输出目标surface
                null,  //用于媒体资源解密
                0 //flags
            )
            mediaCodec.start()
            // The maximum frame count is in the output rate. A 10 s clip at mFps 30 with fps 15
            // gives 300 * 0.5 = 150.
            onInitComplete?.invoke(roundInt(timeToFrameIndex(lengthUs) * (fps/mFps))) //返回最大帧数

            syncDecode()

            mediaCodec.stop()
            mediaCodec.release()
            synchronized(this) { mediaExtractor.release() }

        } catch (e: Exception) {
            e.printStackTrace()
            // A failure after opening still frees the codec and the extractor.
            if (::mediaCodec.isInitialized) mediaCodec.release()
            synchronized(this) {
                isRun = false
                if (::mediaExtractor.isInitialized) mediaExtractor.release()
            }
            Log.d(TAG, "初始化失败！$videoPath")
        }
    }


    /**
     * No callback is registered with the codec. These callback methods are called directly on this
     * decode thread, polling with zero timeouts.
     */
    private fun syncDecode() {
        while (isRun) {
            val indexInput: Int = mediaCodec.dequeueInputBuffer(0) //获取可用输入buffer，不等待
            if (indexInput >= 0) synchronized(this) {
                //通知输入数据可用
                mediaCodecCallback.onInputBufferAvailable(mediaCodec, indexInput)
            }

            out()



        }
    }



    private fun out() {
        // Drains every ready output buffer. Any negative index ends the pass, including a format
        // change.
        while (true) {
            var indexOutput = mediaCodec.dequeueOutputBuffer(bufferInfo, 0) //获取输出buffer，不等待
            if (indexOutput >=0) {
                //通知输出有数据可用
                mediaCodecCallback.onOutputBufferAvailable(
                    mediaCodec,
                    indexOutput,
                    bufferInfo
                )
            } else if (indexOutput == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                //输出格式发生了改变
                val mediaFormat = mediaCodec.outputFormat //新的媒体格式
                //通知输出格式改变
                mediaCodecCallback.onOutputFormatChanged(
                    mediaCodec,
                    mediaFormat
                )
            }

            if (indexOutput <0 ){
                break
            }
        }
    }



    /**
     * Seconds times the original frame rate, rounded. For example, 2,000,000 us at 30 fps gives
     * 60.
     */
    private fun timeToFrameIndex(presentationTimeUs: Long): Int {
        return roundInt(presentationTimeUs / (1 / mFps) / 1000000)
    }

    private fun roundInt(number: Float): Int {
        return round(number.toDouble()).toInt()
    }

    private inner class MediaCodecCallback : MediaCodec.Callback() {

        private var countAdjustIndex = 0

        /**
         * While seeking, this discards every decoded frame until indexFps equals seekIndex. It
         * also resets countAdjustIndex so the rate conversion restarts from the target frame.
         */
        private fun checkSeek(i: Int): Boolean {
            var isSeeking = false
            if (isSeek) {
                countAdjustIndex = (i * fps / mFps).toInt() - i
                if (seekIndex == i) {
                    Log.d(TAG, "帧已移动到了：$seekIndex 设置进度完成")
                    isSeek = false
                    onSeekAchieve?.invoke(i)
                    return false
                }
                isSeeking = true
            }
            return isSeeking
        }


        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            if (needExtractorSeek) {
                // Converts an original-rate frame index to microseconds. For example, frame 45 at
                // 30 fps gives 1,500,000 us.
                val seekTimeUs: Long = (seekIndex * 1000000.0 * (1 / mFps)).toLong()
                Log.d(TAG, "帧将要移动到--------------------：$seekIndex")
                mediaExtractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                // The extractor lands on the previous sync frame, so decoding restarts there.
                // indexFps takes that frame's number relative to the first frame, and checkSeek
                // drops frames until it reaches seekIndex.
                indexFps = timeToFrameIndex(mediaExtractor.sampleTime) - frameOffset
                Log.d(TAG, "------------------------设置帧到 $indexFps")
                needExtractorSeek = false
                // Flush gives every buffer back to the codec, this input index too, and drops the
                // frames decoded before the seek, so none is counted from the new index.
                codec.flush()
                return
            }



            val byteBuffer = codec.getInputBuffer(index)!!
            var sampleSize = mediaExtractor.readSampleData(byteBuffer, 0)
            // At end of stream with looping on, the extractor rewinds to the start and reads again
            // into the same buffer. Without looping the decoder gets the end of stream, gives out
            // the frames it still holds and then its end-of-stream buffer, which ends decoding.
            if (sampleSize <= 0) {
                if (isLoop) {
                    mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    sampleSize = mediaExtractor.readSampleData(byteBuffer, 0)
                } else {
                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    return
                }
            }

            codec.queueInputBuffer(
                index,
                0,
                sampleSize,
                mediaExtractor.sampleTime,
                MediaCodec.BUFFER_FLAG_SYNC_FRAME
            )
            mediaExtractor.advance() //帧指针前进一帧
        }

        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            // The end-of-stream buffer ends decoding; it may still carry the last frame.
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                isRun = false
                if (info.size == 0) {
                    codec.releaseOutputBuffer(index, false)
                    return
                }
            }

            // Past the last frame the index starts again with the looped source.
            if (indexFps >= timeToFrameIndex(lengthUs)) {
                countAdjustIndex = 0
                indexFps = 0
            }

            if (checkSeek(indexFps)) {
                codec.releaseOutputBuffer(index, false)
                indexFps++
                return
            }

            //是否调帧渲染
            if (fps != mFps) {
                // syncIndex is the output-rate index for this source frame, and countAdjustIndex
                // holds the duplicates minus the drops so far. If countAdjust runs ahead of
                // indexFps, extra frames are reported. If it falls behind, this frame is dropped.
                // Rounded down, so each source frame is shown for an equal count of output frames.
                val syncIndex = (indexFps * fps / mFps).toInt()
                val countAdjust = syncIndex - countAdjustIndex //帧调整量
                // With fps 60 and mFps 30, indexFps 1 gives syncIndex = 2 and countAdjust = 2. That
                // yields one repeat callback plus one render, so each source frame becomes two
                // output frames.
                if (countAdjust > indexFps) {  //增加帧
                    for (i in 1..(countAdjust - indexFps)) {
                        if (!isSeek) {
                            //通知重复帧
                            onFps?.invoke(indexFps, syncIndex-2+i, false)
                            Log.d(TAG, "在$indexFps 增加了一帧！")
                        }
                        countAdjustIndex++
                    }
                } else if (countAdjust < indexFps) { //跳过帧
                    codec.releaseOutputBuffer(index, false)
                    countAdjustIndex--
                    indexFps++
                    Log.d(TAG, "跳过了" + countAdjustIndex + "帧！")
                    return
                }
                if(!isSeek) {
                    //渲染当前帧
                    mediaCodec.releaseOutputBuffer(index, true)
                    onFps?.invoke(indexFps, syncIndex, true)
                }
            } else {
                if(!isSeek) {
                    mediaCodec.releaseOutputBuffer(index, true)
                    onFps?.invoke(indexFps, indexFps, true)
                }
            }
            indexFps++
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {}
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {}
    }

    fun seekTo(index: Int, onSeekAchieve: ((indexFps: Int) -> Unit)) {
        this.onSeekAchieve = onSeekAchieve
        seekTo(index)
    }

    private fun seekTo(seekIndex: Int) {
        this.isSeek = true
        // needExtractorSeek is consumed by the next input buffer, which repositions the extractor
        // on the decode thread. isSeek stays set until the output reaches seekIndex and suppresses
        // rendering until then.
        this.needExtractorSeek = true
        this.seekIndex = seekIndex
        val seekTimeUs: Long =  (1000000.0 * seekIndex * (1 / mFps)).toLong()
        //直接视频转跳到某一帧
        // Under the lock the decode thread holds while it reads or releases the extractor.
        synchronized(this) {
            if (isRun && ::mediaExtractor.isInitialized) mediaExtractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        }
    }

    var onSeekAchieve : ((indexFps: Int) -> Unit)? = null

    fun seekToSync(progressFps: Int, onSeekAchieve:((indexFps: Int) -> Unit)) {
        //将输出帧率下的帧index换算为原始帧率下的帧index
        var count = progressFps
        if(count < 0){
            count = 0
        }
        this.onSeekAchieve = onSeekAchieve
        // Converts an output-rate index to an original-rate index. With fps 15 and mFps 30, 15
        // becomes 30.
        seekIndex = roundInt(count * mFps / fps)
        isSeek = true
        needExtractorSeek = true
    }

    private fun readFps(mediaFormat: MediaFormat): Float {
        var fps = 0f
        try {
            // The frame rate may be stored as an int or a float. Reading the wrong type throws, so
            // both reads are tried, and 0 is returned if the key is absent.
            fps = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
                .toFloat()
        } catch (e: Exception) {
        }
        if (fps == 0f) {
            try {
                fps =
                    mediaFormat.getFloat(MediaFormat.KEY_FRAME_RATE)
            } catch (e: Exception) {
            }
        }
        return fps
    }


    /**
     * 终止线程
     */
    fun stop() {
        // The decode loop exits after its current pass, and the codec is then stopped and released
        // on the decoder thread.
        isRun = false
    }



    fun getSyncFpsLength() {

    }

}
