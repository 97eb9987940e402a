/*
 * Mixes several audio sources into one 44100 Hz stereo 16-bit PCM stream, which is played through
 * an AudioTrack or handed to the onFrame callback. Each addVoice call decodes its source into a
 * numbered .pcm file in the cache directory and records a PCMData entry giving where that file
 * sits on the timeline, while addPCMVoice registers an existing file directly. runCount is raised
 * for each decode in flight and lowered when it ends; start() waits on a background thread until
 * it reaches zero, then mixing() reads all files in 4096-byte chunks and combines them with
 * normalizationMix. init() must run first, since bytesPerSecond and the AudioTrack come from it,
 * and setMaxTime must follow it but come before the addVoice calls, since both the clipping and
 * the loop length use its values.
 */
package com.welroza.mediaeditor.editor.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaFormat
import android.util.Log
import com.welroza.mediaeditor.editor.Tool
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * 混音管理
 *
 * @constructor
 * @param context 上下文
 */
class VoiceMixingManage(private val context: Context) {

    /**
     * Holds the mixing arithmetic, which reads no instance state.
     */
    companion object {

        /**
         *  VoiceMixingManage日志
         *
         * @property TAG
         */
        private const val TAG = "VoiceMixingManage"

        /**
         * 混合音频
         *
         * @param volume
         * @param allAudioBytes
         * @return
         */
        private fun normalizationMix(volume: FloatArray, allAudioBytes: Array<ByteArray?>?): ByteArray? {
            // A null or empty input gives null, which mixing() treats as no track sounding at this
            // instant.
            if (allAudioBytes == null || allAudioBytes.isEmpty()) {
                return null
            }

            // Keeps only the tracks that have data for this chunk, and keeps each volume at the
            // same position as its bytes, so a null entry drops both. Example: bytes [A, null, C]
            // with volumes [1, 0.5, 0.8] leave [A, C] and [1, 0.8].
            val temp: ArrayList<ByteArray> = ArrayList()
            val list: ArrayList<Float> = ArrayList()
            for (i in allAudioBytes.indices) {
                if (allAudioBytes[i] != null) {
                    temp.add(allAudioBytes[i]!!)
                    list.add(volume[i])
                }
            }

            val bytes: Array<ByteArray?>
            val vol: FloatArray
            // Fresh arrays are built only when something was dropped; otherwise the caller's
            // arrays are used as they are.
            if (temp.size != allAudioBytes.size) {
                bytes = arrayOfNulls(temp.size)
                vol = FloatArray(temp.size)
                for (i in bytes.indices) {
                    bytes[i] = temp[i]
                    vol[i] = list[i]
                }
            } else {
                bytes = allAudioBytes
                vol = volume
            }

            val row = bytes.size
            if (row <= 0) {
                return null
            }

            // A single track at full volume is returned unchanged, as the very array passed in,
            // with no 16-bit round trip.
            if (row == 1) {
                if (vol[0] == 1f)
                    return bytes[0]
            }

            // col is the number of 16-bit samples, taken from the first buffer, and every buffer
            // is read as having that length. In mixing() each buffer is 4096 bytes, so col is
            // 2048.
            val col = bytes[0]!!.size / 2
            val data = Array(row) {
                ShortArray(
                    col
                )
            }

            VoiceMixing.toShortArray(bytes, data, row, col)
            val mixData = ShortArray(col)

            // A single track at another volume is only scaled, with no clamping.
            if (row == 1) {
                for (i in 0 until col) {
                    mixData[i] = (data[0][i] * vol[0]).toInt().toShort()
                }
                return VoiceMixing.toByteArray(mixData)
            }


            // Tracks are folded in pairs. The first pass mixes track 0 and track 1 with their own
            // volumes, and each later pass mixes the running result in mixData, at volume 1, with
            // the next track.
            for (i in 1 until data.size) {
                var dt1 = data[i - 1]
                val dt2 = data[i]

                var vl1 = vol[i - 1]
                val vl2 = vol[i]
                if (i >= 2) {
                    dt1 = mixData
                    vl1 = 1f
                }

                for (j in 0 until col) {
                    val va = (dt1[j] * vl1).toInt()
                    val vb = (dt2[j] * vl2).toInt()
                    val mix: Int
                    // Same-sign samples are combined as a + b − ab/limit, so the sum bends toward
                    // the limit instead of clipping, and the result is then clamped. Example:
                    // 20000 and 20000 give 40000 − 400000000/32767 = 40000 − 12207 = 27793, and
                    // −20000 and −20000 give −27793.
                    if (va < 0 && vb < 0) {
                        mix = va + vb - va * vb / (Short.MIN_VALUE)
                        if (mix > Short.MAX_VALUE) {
                            mixData[j] = Short.MAX_VALUE
                        } else if (mix < Short.MIN_VALUE) {
                            mixData[j] = Short.MIN_VALUE
                        } else {
                            mixData[j] = mix.toShort()
                        }
                    } else if (va > 0 && vb > 0) {
                        mix = va + vb - va * vb / (Short.MAX_VALUE)
                        if (mix > Short.MAX_VALUE) {
                            mixData[j] = Short.MAX_VALUE
                        } else if (mix < Short.MIN_VALUE) {
                            mixData[j] = Short.MIN_VALUE
                        } else {
                            mixData[j] = mix.toShort()
                        }
                    } else {
                        // Samples of opposite sign, or a zero, are summed plainly and clamped to
                        // the 16-bit range.
                        mix = va + vb
                        if (mix > Short.MAX_VALUE) {
                            mixData[j] = Short.MAX_VALUE
                        } else if (mix < Short.MIN_VALUE) {
                            mixData[j] = Short.MIN_VALUE
                        } else {
                            mixData[j] = mix.toShort()
                        }
                    }
                }
            }
            return VoiceMixing.toByteArray(mixData)
        }
    }

    /**
     * 最大时间
     */
    private var maxTime = 0L
    /**
     * Cap, in bytes, on the mixed output, set by setMaxTime. mixing() stops once this is reached;
     * at −1 or 0 the mixing loop makes just one pass.
     */
    private var maxLength = -1L

    /**
     * 每秒字节数
     */
    private var bytesPerSecond = 0

    /**
     * 已加入的解码器和播放器
     *
     * @property voiceDecodes
     * @property mediaFormatMap
     */
    private val voiceDecodes: MutableList<Any> = mutableListOf()
    /**
     * Filled from each VoiceDecode's onStart with the format it reports.
     */
    private val mediaFormatMap: MutableMap<VoiceDecode, MediaFormat> =
        mutableMapOf()

    /**
     * 音频轨道,未设置onFrame时用于播放
     */
    private var audioTrack: AudioTrack? = null

    /**
     * 正在解码的音频数
     */
    internal val runCount = AtomicInteger()

    /**
     * 初始化
     *
     */
    fun init() {
        // Fixed output format of 44100 Hz, two channels and 16-bit samples. Every file is brought
        // to this rate before mixing.
        val sampleRateInHz = 44100
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val channelConfig = AudioFormat.CHANNEL_IN_STEREO
        val minInternalBufferSize =
            AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)

        // 44100 × 4 bytes per stereo 16-bit frame = 176400 bytes per second, the rate used for
        // every byte/time conversion.
        this.bytesPerSecond = sampleRateInHz shl 2//字节

        // The AudioTrack is created only when onFrame is unset at this point, so onFrame has to be
        // assigned before init() for the mix to go to the callback. mixing() writes to the track
        // whenever onFrame is null at that time.
        if (onFrame == null) {
            audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRateInHz,
                channelConfig,
                audioFormat,
                minInternalBufferSize,
                AudioTrack.MODE_STREAM
            )
            audioTrack!!.play()
            audioTrack!!.playbackRate = sampleRateInHz
        }
    }

    /**
     * 一段待混音的 PCM 文件
     *
     * @property startTime 起始时间
     * @property endTime 结束时间
     * @property volume 音量
     */
    private inner class PCMData(
        var url: String,
        var volume: Float,
        var joinTime: Long,
        var startTime: Long,
        var endTime: Long,
    )

    /**
     * 混音帧回调
     *
     */
    interface OnFrame {

        /**
         * 收到一帧混音数据
         *
         * @param data
         * @param timeUs
         */
        fun onFrame(data: ByteArray, timeUs: Long?)
    }

    /**
     * 混音帧回调
     *
     * @property onFrame
     */
    var onFrame: ((data: ByteArray, time: Long) -> Unit)? = null

    /**
     * 进度回调
     *
     */
    public interface OnProgress {

        /**
         * 进度更新
         *
         * @param progress
         * @param max
         */
        public fun onProgress(progress: Long, max: Long)
    }

    /**
     * 进度回调
     *
     * @property onProgress
     */
    public var onProgress: ((progress: Long, max: Long) -> Unit)? = null

    /**
     * 添加音频
     *
     * @param volume 音量
     * @param startTime 起始时间
     * @param endTime 结束时间
     * @param url 路径
     */
    fun addVoice(
        volume: Float,
        joinTime: Long,
        startTime: Long,
        endTime: Long,
        url: String?
    ) {
        // The parameters are copied to vars because the trimming below rewrites them.
        var startTime = startTime
        var endTime = endTime
        var url = url
        val voiceDecode = VoiceDecode()
        // Counted before decoding starts so that start() waits for it. It is lowered again on init
        // failure, when its file cannot be made, or in onEnd.
        runCount.incrementAndGet()
        log("剩余" + runCount + "个音频正在解码。")

        // On failure the count is taken back in the else branch and nothing is added.
        if (voiceDecode.initMediaDecode(url)) {
            //起点修正
            var clipJoinTime = joinTime
            // A clip placed before the timeline start is moved to 0, and its source start is
            // pushed later by the same amount, so the part before 0 is dropped. Example: joinTime
            // −300000 and startTime 1000000 give startTime 1300000 and a join of 0.
            if (joinTime < 0) {
                startTime += -joinTime
                clipJoinTime = 0
            }
            // seekTo returns where decoding will actually begin, which may lie before the
            // requested start.
            val pcmSp = voiceDecode.seekTo(startTime)


            // offset is how far the requested start lies past the position seekTo returns. It is
            // stored as the file's startTime so mixing skips that lead-in, and the clip is placed
            // that much earlier.
            var offset = startTime - pcmSp

            //偏移和裁剪
            if (offset < 0) offset = 0

            // pcmJoinTime places the file's first byte on the timeline. Example: joinTime 2000000,
            // startTime 500000 and a seekTo result of 400000 give offset 100000 and pcmJoinTime
            // 1900000; mixing() then skips 100000 µs of the file, so the track starts at 1900000 +
            // 100000 = 2000000.
            val pcmJoinTime = clipJoinTime - offset

            // Clips the end against maxTime, which must already be set by setMaxTime; while
            // maxTime is still 0, any positive end trips this.
            val maxTimes = pcmJoinTime + endTime
            if (maxTimes > maxTime) {
                endTime = maxTime - joinTime
            }

            // The decoder is told where to stop, so the file holds no more than the kept range.
            voiceDecode.setEndTime(endTime)

            // The file name is the number of sources added so far. addPCMVoice and failed inits do
            // not add to voiceDecodes.
            url = context.cacheDir.toString() + "/" + voiceDecodes.size + ".pcm"
            val fileOutputStream: FileOutputStream
            try {
                fileOutputStream = FileOutputStream(url)
                pcmList.add(PCMData(url, volume, pcmJoinTime, offset, endTime))
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                Log.d(TAG, "混合文件保存错误")
                // Left out of the mix, so start() does not wait for it.
                runCount.decrementAndGet()
                return
            }

            val finalUrl = url
            // Each decoded chunk is appended to the file and flushed as it arrives. Write errors
            // are only printed, leaving a shorter file.
            voiceDecode.onFrame = { data, _ ->
                try {
                    fileOutputStream.write(data)
                    fileOutputStream.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            voiceDecode.setOnVoiceListener(object : VoiceDecode.OnVoiceListener {
                override fun onStart(mediaFormat: MediaFormat) {
                    mediaFormatMap.put(voiceDecode, mediaFormat)
                }

                override fun onEnd(mediaFormat: MediaFormat) {
                    Log.d(TAG, "解码成功!")
                    try {
                        fileOutputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    // The file is resampled through VoiceDecode.resample on the same path before
                    // the count drops, so start() does not mix it until that is done.
                    if (voiceDecode.sampleRateInHz != 44100) {
                        log("重置采样率(耗时，请耐心等待)")
                        VoiceDecode.resample(voiceDecode.sampleRateInHz, 44100, finalUrl)
                    }
                    // Lowering the count here lets the waiting thread in start() go on once the
                    // last source finishes.
                    runCount.decrementAndGet()
                    log("解码完成，剩余：" + runCount)
                    if (runCount.get() <= 0) {
                        Log.d(TAG, "开始混音")
                    }
                }
            })
            // Started only once its output and end listener are set.
            voiceDecode.start()

            // The source is added after start(), so the next source's file name counts this one.
            voiceDecodes.add(voiceDecode)
        } else {
            // Balances the increment above when the source could not be opened.
            runCount.decrementAndGet()
        }
    }

    /**
     * 添加播放器输出的音频
     *
     * @param joinTime 加入时间
     * @param startTime 起始时间
     * @param endTime 结束时间
     * @param voicePlayer 播放器
     */
    fun addVoice(
        joinTime: Long,
        startTime: Long,
        endTime: Long,
        voicePlayer: VoicePlayer
    ) {
        var joinTime = joinTime
        var startTime = startTime
        var endTime = endTime
        // A player that is not initialised is ignored before the count is raised, so start() never
        // waits on it.
        if (!voicePlayer.isInit) {
            return
        }
        runCount.incrementAndGet()
        //播放器的定位时间
        val seekTime: Long
        // Brings the times to a clip that starts at or after 0, with startTime folded into
        // joinTime. Example: joinTime −1000000, startTime 300000 and endTime 5000000 give endTime
        // 4000000, seekTime 1000000, joinTime 0 and startTime 0; joinTime 2000000, startTime
        // 500000 and endTime 3000000 give seekTime 500000, joinTime 2500000, endTime 2500000 and
        // startTime 0.
        if (joinTime + startTime < 0) {
            endTime += joinTime
            seekTime = -joinTime
            joinTime = 0
            startTime = 0
        } else {
            seekTime = startTime
        }
        if (startTime > 0) {
            joinTime += startTime
            endTime -= startTime
            startTime = 0
        }
        if (joinTime < 0) {
            endTime += startTime
            joinTime = startTime
        }
        // From here, endTime is the length after joinTime. It is clipped so that joinTime +
        // endTime stays within maxTime.
        if (joinTime + endTime > maxTime) {
            endTime = maxTime - joinTime
        }
        // offset is how far the player's actual seek position lies before seekTime.
        val offset = seekTime - voicePlayer.seekTo(seekTime)
        // The source end position handed to the player, scaled by its speech factor.
        voicePlayer.endTime = ((endTime - startTime + seekTime) * voicePlayer.speech).toLong()
        // Moving the file earlier by offset, while shifting startTime and endTime later by the
        // same amount, makes mixing() skip the lead-in and keeps the track between joinTime +
        // startTime and joinTime + endTime.
        val pcmJoinTime = joinTime - offset
        if (offset > 0) {
            endTime += offset
            startTime += offset
        }
        Log.d(
            TAG,
            "开始时间:" + Tool.toTime(seekTime / 1000) + "视频时间:" + Tool.toTime((pcmJoinTime + endTime) / 1000)
        )
        // Named the same way as in the other addVoice.
        val pcmUrl = context.cacheDir.toString() + "/" + voiceDecodes.size + ".pcm"
        val fileOutputStream: FileOutputStream
        try {
            fileOutputStream = FileOutputStream(pcmUrl)
            pcmList.add(PCMData(pcmUrl, 1f, pcmJoinTime, startTime, endTime))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Log.d(TAG, "混合文件保存错误")
            // Left out of the mix, so start() does not wait for it.
            runCount.decrementAndGet()
            return
        }
        // The player's output is appended to the file and flushed as it comes.
        voicePlayer.onOut = { data: ByteArray, _: Long ->
            try {
                fileOutputStream.write(data)
                fileOutputStream.flush()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        Thread.sleep(100)
        voicePlayer.onEnd = { _: MediaFormat? ->
            Log.d(TAG, "解码成功!")
            try {
                // Clearing onOut, and onEnd below, detaches the player from this file and from
                // this manager once it finishes.
                voicePlayer.onOut = null
                fileOutputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // As in the other addVoice, mixing reads only files at 44100 Hz.
            if (voicePlayer.sampleRateInHz != 44100) {
                log("重置采样率(耗时，请耐心等待)")
                VoiceDecode.resample(voicePlayer.sampleRateInHz, 44100, pcmUrl)
            }
            runCount.decrementAndGet()
            log("解码完成，剩余：" + runCount)
            if (runCount.get() <= 0) {
                Log.d(TAG, "开始混音")
            }
            voicePlayer.onEnd = null
            voicePlayer.onOut = null
        }
        // The player is started only after its output and end handlers are set.
        voicePlayer.start()
        voiceDecodes.add(voicePlayer)
    }

    /**
     * 添加已解码的PCM音频
     *
     * @param volume 音量
     * @param joinTime 加入时间
     * @param startTime 起始时间
     * @param endTime 结束时间
     * @param url 路径
     */
    fun addPCMVoice(volume: Float, joinTime: Int, startTime: Int, endTime: Int, url: String) {
        // Registers an existing file without decoding. runCount is untouched, so start() does not
        // wait for it, and mixing reads the file as 44100 Hz stereo 16-bit. startTime is the
        // lead-in skipped, in µs, and the track spans joinTime + startTime up to joinTime +
        // endTime.
        pcmList.add(PCMData(url, volume, joinTime.toLong(), startTime.toLong(), endTime.toLong()))
    }


    /**
     * 混音日志
     *
     * @property onLogListener
     */
    var onLogListener: ((message: String, clear: Boolean) -> Unit)? = null

    /**
     * 日志
     *
     * @param message
     */
    private fun log(message: String, clear: Boolean = false) {
        // Each message goes to logcat and, if set, to onLogListener, with clear passed through.
        Log.d(TAG, message)
        onLogListener?.invoke(message, clear)
    }


    /**
     * 结束混音
     *
     * @property onEnd
     */
    var onEnd: (() -> Unit)? = null

    /**
     * 开始混音
     *
     */
    public fun start() {
        log("启动混音..")
        // Polls every 100 ms on a new thread until each counted decode has ended; sources added
        // after the count reaches zero are not waited for. Mixing then runs on this same thread,
        // so onFrame, onProgress and onEnd are called from it.
        Thread {
            while (runCount.get() > 0) {
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            log("开始混音合成。")
            mixing()

        }.start()
    }

    /**
     * 待混音的 PCM 文件
     *
     */
    private val pcmList: MutableList<PCMData> =
        ArrayList<PCMData>()

    /**
     * 混音
     *
     * 方法：按通道数等位置，创建一个容纳所有的数组。提取的同时就求和，
     * 若超出short最大就将值等于最大。
     *
     */
    private fun mixing() {

        //获取音频流
        val ins: MutableList<FileInputStream?> =
            ArrayList()
        // These arrays are sized by pcmList, while ins gets one stream for each file that opened.
        val volumes = FloatArray(pcmList.size)
        //开始时间
        val startTimes = LongArray(pcmList.size)
        val endTimes = LongArray(pcmList.size)
        for (data in pcmList) {
            Log.d(
                TAG,
                data.url + "】【" + data.joinTime + "】【" + data.startTime + "】【" + data.endTime
            )
        }
        log(pcmList.size.toString() + "个音频正在混音。")
        for (i in pcmList.indices) {
            try {
                val data = pcmList[i]
                val fis = FileInputStream(data.url)
                // Skips the lead-in recorded as startTime, in µs, in whole 4-byte frames. Example:
                // 100,000 µs skips 17640 bytes.
                fis.skip((bytesPerSecond * (data.startTime / 1000f / 1000f)).toLong() / 4 * 4)
                ins.add(fis)

                volumes[i] = data.volume
                // The span of each track on the timeline, in µs: it is active from joinTime +
                // startTime up to joinTime + endTime.
                startTimes[i] = data.joinTime + data.startTime
                endTimes[i] = data.joinTime + data.endTime
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }


        for (i in volumes.indices) {
            Log.d(TAG, i.toString() + "通道音量为：" + volumes[i])
        }

        //每个音频缓冲区
        val reads = arrayOfNulls<ByteArray>(ins.size)
        // Each track has one fixed 4096-byte buffer, reused for every chunk.
        val tempS = arrayOfNulls<ByteArray>(reads.size)
        for (i in tempS.indices) {
            tempS[i] = ByteArray(1024 * 4)
        }
        // play starts at the track count only so the loop is entered; after that maxLength sets
        // it.
        var play = reads.size
        // buffer is never written, so it stays all zero and serves as the silent chunk.
        val buffer = ByteArray(1024 * 4)

        var len = 0

        while (play > 0) {
            // len is raised before reading, so the first chunk is stamped at 4096 bytes, not at 0.
            len += buffer.size
            try {
                // Progress is reported in bytes against maxLength. Exceptions from the callback
                // are ignored.
                if (onProgress != null) {
                    onProgress?.invoke(len.toLong(), maxLength)
                }
            } catch (e: Exception) {
            }

            //检测最大时间缓冲区
            if (maxLength > 0) {
                // With a cap the loop runs until len reaches it, even past the end of every file;
                // without one it stops after this pass.
                if (len >= maxLength) break

                play = 1
            } else {
                play = 0
            }
            // Example: len 4096 gives 4096 / 176400 s, about 23219 µs.
            val timeST =
                ((len / bytesPerSecond.toFloat()) * 1000.0F * 1000.0F).toLong() //时间戳单位为us
            var pending = 0
            for (i1 in reads.indices) {
                // A track contributes only while the current time lies inside its span; otherwise
                // its slot is null and normalizationMix skips it.
                if (startTimes[i1] <= (timeST ) && timeST < endTimes[i1]) {
                    reads[i1] = tempS[i1]
                } else {
                    reads[i1] = null
                }

                // pending counts the tracks that have not finished yet.
                if ((startTimes[i1] != Long.MAX_VALUE) && (timeST < endTimes[i1])
                ) {
                    pending += 1
                }


                if (reads[i1] != null) {
                    val inp = ins[i1]

                    try {
                        val a = inp?.read(reads[i1])
                        if (a!! <= 0) {
                            reads[i1] = null
                            // At end of file, MAX_VALUE keeps this track inactive from now on and
                            // stops it counting in pending.
                            startTimes[i1] = Long.MAX_VALUE
                        } else {
                            // A short read is padded with zeros, so every buffer holds the full
                            // col samples.
                            for (i2 in a until reads[i1]!!.size) {
                                reads[i1]!![i2] = 0.toByte()
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
            // The result is null when no track had data for this chunk.
            var audioData: ByteArray? =
                normalizationMix(volumes, reads)
            // While any track is still to come or still playing, a gap gets a silent chunk, so the
            // output keeps pace with the timeline. Once none is pending nothing is output, but the
            // loop still runs on to the cap.
            if (pending > 0 && audioData == null) {
                audioData = buffer  //静音出口
            }

            if (audioData != null) {
                if (onFrame == null) {
                    audioTrack!!.write(audioData, 0, audioData.size)
                } else {
                    // The timestamp is len converted to µs, computed here in double.
                    onFrame?.invoke(audioData, (len.toDouble() / bytesPerSecond * 1000.0 * 1000.0).toLong())
                }


            }
        }

        for (input in ins) {
            try {
                input!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // onEnd fires after the streams are closed, on the mixing thread.
        onEnd?.invoke()
        Log.d(TAG, "混音结束")
    }

    /**
     * 设置最大时间
     *
     * @param time
     */
    fun setMaxTime(time: Long) {
        // time is read as milliseconds: ×1000 gives maxTime on the µs timeline, and ÷1000 ×
        // bytesPerSecond gives bytes. Example: 10000 gives 10000000 µs and 1764000 bytes. init()
        // must come first, or bytesPerSecond is 0 and so is maxLength.
        maxTime = time * 1000
        maxLength = (time / 1000f * bytesPerSecond).toLong()
    }
}
