package com.welroza.mediaeditor.editor.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.ArrayMap
import com.welroza.mediaeditor.editor.Adjust
import com.welroza.mediaeditor.editor.MediaEditor
import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.audio.ssrc.SSRC
import com.welroza.mediaeditor.editor.handle.TimeHandle
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class VoicePlayer(val mediaFilter: MediaFilter, val timeHandle: TimeHandle) {
    var onOut: ((pcm: ByteArray, timeUs: Long) -> Unit)? = null
    var sampleRateInHz: Int = 0
        private set
    private var channels: Int = 0
    private var bitWidth: Int = 0
    private var playThread: Thread? = null
    private var format: MediaFormat? = null
    private var mediaExtractor: MediaExtractor? = null
    private var mediaCodec: MediaCodec? = null
    private val pipedOutputStream = PipedOutputStream()
    private val pipedInputStream = PipedInputStream(pipedOutputStream)
    var isInit: Boolean = false
    @Volatile
    private var isStop: Boolean = false
    @Volatile
    private var isPause: Boolean = false
    @Volatile
    private var parked = false
    private var keys: ArrayMap<Long, Double> = ArrayMap()
    private var audioTrack: AudioTrack? = null
    private var length: Long = 0
    var timeUs: Long = 0
    private var pipeThread: Thread? = null
    private var loopCount = 0
    private var isSeekTo = false
    private var seekTo = 0L
    private var to = 0L
    var loopStart: Long = 0
    var loopEnd = -1L
    var speech: Double = 1.0

    fun getLength(): Long {
        return length
    }

    var onEnd: ((MediaFormat?) -> Unit)? = null
    var endTime: Long = Long.MAX_VALUE
        set(value) {
            // Without a loop, endTime is capped at the track duration. With a loop, the end can
            // lie past one pass of the track.
            field = if (loopEnd <= 0) {
                if (length < value) length else value
            } else {
                value
            }
        }

    private var onSeekToListener: OnSeekToListener? = null
    private var pcmPlayThread: Thread? = null
    private var pcmInputStream: FileInputStream? = null
    private var url = ""
    var volume: Float = 1f
    private val pauseObject = Object()

    fun initMediaDecode(url: String): Boolean {
        // Releases the previous extractor and codec before reuse. Failures are ignored so that
        // re-initialisation still goes ahead.
        if (isInit) {
            try {
                mediaExtractor!!.release()
                mediaCodec!!.stop()
                mediaCodec!!.release()
                mediaExtractor = null
                mediaCodec = null
                playThread = null
            } catch (ignored: Exception) {
            }
        }
        // The url must be at least three characters long. Any url whose last three characters
        // contain "pcm" is played as raw PCM, bypassing the extractor.
        if (url.substring(url.length - 3).contains("pcm")) {
            val minBufferSize =
                AudioRecord.getMinBufferSize(
                    44100,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
            // Raw PCM files are played as 44100 Hz, stereo, 16-bit.
            audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                44100,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM
            )
            //开始播放音频数据
            audioTrack?.play()
            this.url = url
            sampleRateInHz = 44100
            isInit = true
            return true
        } else {
            // Nothing of an earlier file counts until this one is set up.
            format = null
            isInit = false
            try {
                // MediaExtractor从多媒体文件中分离出音频或视频数据，但仍然保持它们原有的编码格式
                mediaExtractor = MediaExtractor()
                mediaExtractor?.setDataSource(
                    MediaEditor.context,
                    Uri.parse(url),
                    null
                )
                // 获取音轨（音视频）数
                val trackCount = mediaExtractor!!.trackCount
                for (i in 0 until trackCount) {
                    val format = mediaExtractor!!.getTrackFormat(i)
                    // A track without a MIME type ends the scan.
                    val mime = format.getString(MediaFormat.KEY_MIME) ?: break
                    // 如果是音频格式，特殊处理
                    if (mime.startsWith("audio")) {
                        this.format = format
                        // 把该音轨数据的"控制权"转交给MediaExtractor
                        mediaExtractor!!.selectTrack(i)
                        mediaCodec = MediaCodec.createDecoderByType(mime)
                        // 配置音轨
                        mediaCodec!!.configure(this.format, null, null, 0)
                        try {
                            length = format.getLong(MediaFormat.KEY_DURATION)
                        } catch (ignored: Exception) {
                        }
                        // Only the first audio track is selected and decoded.
                        break
                    }
                }
            } catch (e: Exception) {
                // No decoder for the type (IllegalArgumentException) or a file that fails to open.
                e.printStackTrace()
                format = null
            }

            // 如果音轨配置未成功
            if (format == null) {
                return false
            }

            sampleRateInHz = format!!.getInteger(MediaFormat.KEY_SAMPLE_RATE)

            try {
                channels = format!!.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            } catch (ignored: Exception) {
            }

            // bitWidth is counted in bytes per sample, defaulting to 2 (16-bit).
            bitWidth = if (format!!.containsKey("bit-width")) {
                format!!.getInteger("bit-width") / 8
            } else if (format!!.containsKey("bits-per-sample")) {
                format!!.getInteger("bits-per-sample") / 8
            } else {
                2
            }
            // Decoded PCM is played as stereo 16-bit at the track's rate (decode converts to it).
            audioTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRateInHz,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM
            )

            isInit = true
            mediaCodec!!.start()
            return true
        }
    }

    fun setAdjustKey(adjust: Adjust) {
        val keys = ArrayMap<Long, Double>()
        adjust.keyframes.forEach {
            val bean = mediaFilter.videoEditorBean
            // Converts a keyframe's frame number, relative to joinFps, into microseconds. For
            // example, frame 90 with joinFps 30 at 30 fps gives 2000000.
            val keyUs = (1000000 * ((it.fps - timeHandle.joinFps).toFloat() / bean.fps)).toLong()
            keys[keyUs] = it.value / 1000.0
        }
        this.keys = keys
    }

    /** Synchronized with the decode thread's use and release of the extractor. */
    @Synchronized
    fun seekTo(time: Long): Long {
        if (isStop) return 0
        var seekTime = time
        if (loopEnd > 0 && loopEnd > loopStart) {
            val lp = loopEnd - loopStart
            // Maps a timeline position onto the loop window. For example, with loopStart 2000000,
            // loopEnd 5000000 and time 7500000, the span is 3000000, so loopCount becomes 2 and
            // seekTime becomes 1500000 + 2000000 = 3500000. A loop that ends where it starts maps
            // nothing.
            loopCount = (time / lp).toInt()
            seekTime %= lp
            seekTime += loopStart
        }
        seekTo = seekTime
        isSeekTo = true
        // SEEK_TO_PREVIOUS_SYNC lands on or before the target, and `to` records where it landed.
        // Flushing the AudioTrack drops PCM that was buffered before the seek.
        mediaExtractor?.run extractor@{
            this@extractor.seekTo(seekTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            to = sampleTime
            audioTrack?.flush()
            // While looping, this returns the requested timeline time. Otherwise it returns the
            // sync point actually reached, which can be earlier than the request.
            return if (loopEnd > 0) time else sampleTime
        }
        // On the raw PCM path, the skip itself happens in decodePcm on its next read.
        pcmPlayThread?.run {
            return seekTime
        }
        return 0
    }

    /**
     * Wakes a thread parked in pause. Each path starts at most one worker thread. The raw PCM path
     * is chosen because it leaves mediaExtractor null.
     */
    fun start() {
        if (isStop) return
        isPause = false
        audioTrack?.play()
        synchronized(pauseObject) { pauseObject.notifyAll() }
        if (mediaExtractor == null) {
            if (pcmPlayThread == null) {
                pcmPlayThread = Thread {
                    try {
                        decodePcm()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                pcmPlayThread!!.start()
            }
        } else {
            if (playThread == null) {
                playThread = Thread { decode() }
                playThread!!.start()
            }
            if (pipeThread == null) pipeThread = thread { readPipe() }
        }
    }

    @Throws(IOException::class)
    private fun decodePcm() {
        // Only one file stream is opened per player. A second call returns at once while the first
        // is still running.
        if (pcmInputStream != null) return
        pcmInputStream = FileInputStream(url)
        val minBufferSize =
            AudioRecord.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
            )
        val bytes = ByteArray(minBufferSize)
        var len = 0
        while (pcmInputStream!!.read(bytes).also { len = it } != -1) {
            // 暂停、等待
            if (isPause) synchronized(pauseObject) {
                try {
                    // Checked again under the lock: a start() or stop() just before is not missed.
                    if (isPause && !isStop) pauseObject.wait()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            if (isStop) break
            if (isSeekTo) {
                // 44100Hz、双声道、16位：每毫秒 176.4 字节，跳过位置按缓冲区大小对齐
                val t = 176.4f * (seekTo / 1000f)
                // Rounds the position down to a whole number of read buffers. With a buffer of 3528
                // and t of 10000, the position is 7056.
                val l = t.toLong() / minBufferSize * minBufferSize
                pcmInputStream!!.channel.position(l)
                onSeekToListener?.onSeekToOk()
                isSeekTo = false
            } else {
                out(bytes, len, (pcmInputStream!!.channel.position() - len) * 1000000 / 176400)
            }
        }
        pcmInputStream!!.close()
        pcmInputStream = null
        onEnd?.invoke(null)
        pcmPlayThread = null
    }

    private fun decode() {
        if (format == null || !isInit) return

        val bufferInfo = MediaCodec.BufferInfo()
        val timeoutUs: Long = 0
        try {
            var index: Int
            // 暂停、等待
            while (true) {
                // The pause is checked once per iteration, and again under the lock. The thread
                // waits here until start() or stop() calls notifyAll.
                if (isPause) {
                    synchronized(pauseObject) {
                        try {
                            parked = true
                            if (isPause && !isStop) pauseObject.wait()
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                    parked = false
                }
                if (isStop) break
                // Flushing drops samples queued from before the seek. isSeekTo stays set until the
                // next input buffer is queued, so output produced in the meantime is not written.
                if (isSeekTo) {
                    mediaCodec!!.flush()
                }
                index = mediaCodec!!.dequeueInputBuffer(timeoutUs)
                // The extractor is used under the lock that seekTo takes.
                if (index >= 0) synchronized(this) {
                    val inputBuffer: ByteBuffer? = mediaCodec!!.getInputBuffer(index)
                    if (loopEnd >= 0) {
                        // Playback is kept from running before loopStart when a loop is set.
                        if (mediaExtractor!!.sampleTime < loopStart) {
                            mediaExtractor!!.seekTo(
                                loopStart,
                                MediaExtractor.SEEK_TO_PREVIOUS_SYNC
                            )
                        }
                    }
                    // Past loopEnd the extractor goes back to loopStart before reading. loopCount
                    // feeds the timeline calculation below.
                    if (loopEnd > 0 && mediaExtractor!!.sampleTime > loopEnd) {
                        mediaExtractor!!.seekTo(
                            loopStart,
                            MediaExtractor.SEEK_TO_PREVIOUS_SYNC
                        )
                        loopCount++
                    }
                    val sampleSize = mediaExtractor!!.readSampleData(inputBuffer!!, 0)
                    // At end of stream, or past endTime on the timeline, the player pauses. When
                    // onEnd is set, the extractor is rewound to loopStart and endTime cleared, so
                    // that resuming plays from there, and the buffer goes back empty.
                    if (sampleSize <= 0 || timeline(mediaExtractor!!.sampleTime) > endTime) {
                        pause()
                        if (onEnd != null) {
                            mediaExtractor!!.seekTo(
                                loopStart,
                                MediaExtractor.SEEK_TO_PREVIOUS_SYNC
                            )
                            endTime = Long.MAX_VALUE
                            mediaCodec!!.queueInputBuffer(index, 0, 0, 0, 0)
                        }
                        // Without a loop, or at endTime, onEnd fires only after the pipe has
                        // drained and a further 500 ms has passed.
                        if ((loopEnd < 0 || sampleSize > 0) && onEnd != null) {
                            thread {
                                while (pipedInputStream.available() > 0) {
                                    Thread.sleep(10)
                                }
                                Thread.sleep(500)
                                if (onEnd != null) {
                                    onEnd?.invoke(format)
                                }
                            }
                        }
                    } else {
                        val presentationTimeUs = mediaExtractor!!.sampleTime
                        //播放时间
                        mediaCodec!!.queueInputBuffer(index, 0, sampleSize, presentationTimeUs, 0)
                        //读取下一帧
                        mediaExtractor!!.advance()
                    }
                    isSeekTo = false
                }

                // 输出音频
                do {
                    index = mediaCodec!!.dequeueOutputBuffer(bufferInfo, timeoutUs)

                    if (index >= 0) {
                        // Codec config buffers carry no audio and are returned unused.
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                            mediaCodec!!.releaseOutputBuffer(index, false)
                            continue
                        }
                        if (bufferInfo.size != 0) {
                            val outputBuffer: ByteBuffer? = mediaCodec!!.getOutputBuffer(index)
                            outputBuffer!!.position(bufferInfo.offset)
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)

                            val out = ByteArray(bufferInfo.size)
                            outputBuffer.get(out)
                            outputBuffer.clear()
                            val newData = VoiceDecode.convertByteNumber(2, bitWidth, out)
                            val stereoData = VoiceDecode.convertChannelNumber(channels, 2, 2, newData)
                            timeUs = timeline(bufferInfo.presentationTimeUs)
                            onFrame?.invoke(bufferInfo.presentationTimeUs)
                            // 写入流
                            if (!isSeekTo) {
                                try {
                                    // Writing can block while the pipe is full. Errors from a
                                    // closed pipe are ignored.
                                    pipedOutputStream.write(stereoData)
                                } catch (ignored: Exception) {
                                }
                            }
                        }
                        mediaCodec!!.releaseOutputBuffer(index, false)
                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val format = mediaCodec!!.outputFormat
                        sampleRateInHz = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        bitWidth = try {
                            format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        } catch (ignored: Exception) {
                            2
                        }
                    }
                } while (index >= 0)
            }
        } finally {
            // Runs on every exit, including stop(), so onEnd also fires when stopped. After this,
            // the extractor is null and seekTo no longer moves playback.
            onEnd?.invoke(format)
            //释放资源
            synchronized(this) {
                mediaExtractor!!.release()
                mediaExtractor = null
            }
            mediaCodec!!.stop()
            mediaCodec!!.release()
            audioTrack?.release()
            mediaCodec = null
            playThread = null
        }
    }

    /**
     * Inverse of the mapping in seekTo. A source time of 3500000 with loopStart 2000000, loopEnd
     * 5000000 and loopCount 2 gives 1500000 + 3000000 * 2 = 7500000 on the timeline.
     */
    private fun timeline(sourceUs: Long) =
        if (loopEnd > 0) sourceUs - loopStart + (loopEnd - loopStart) * loopCount else sourceUs

    /**
     * Reads the decoded PCM from the pipe and hands it on with the time of the buffer last decoded.
     * Ends when the player stops or the decode thread is gone.
     */
    private fun readPipe() {
        val bytes = ByteArray(4096)
        try {
            while (!isStop) {
                if (speech != 1.0) {
                    // The speed by resampling, as VoiceDecode.resample does: the PCM is taken as
                    // at sampleRateInHz * speech and converted to sampleRateInHz, so at 2.0 it
                    // lasts half as long. A run ends when the decode thread parks.
                    SSRC(parkedPipe, resampled, (sampleRateInHz * speech).toInt(), sampleRateInHz, 2, 2, 2, Int.MAX_VALUE, 0.0, 0, true)
                    while (parked && !isStop) Thread.sleep(10)
                    continue
                }
                val len = pipedInputStream.read(bytes)
                if (len < 0) break
                out(bytes, len, timeUs)
            }
        } catch (ignored: IOException) {
        }
        pipeThread = null
    }

    /** The pipe, ending once it is empty while the decode thread is parked. */
    private val parkedPipe = object : InputStream() {
        override fun read() = pipedInputStream.read()
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (pipedInputStream.available() == 0) {
                if (parked || isStop) return -1
                // Wakes a writer waiting for room and waits for data, as PipedInputStream.read does.
                synchronized(pipedInputStream) { (pipedInputStream as Object).run { notifyAll(); wait(5) } }
            }
            return pipedInputStream.read(b, off, len)
        }
    }

    private val resampled = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()))
        override fun write(b: ByteArray, off: Int, len: Int) = out(b.copyOfRange(off, off + len), len, timeUs)
    }

    /**
     * Applies the volume at timeUs to the 16-bit samples, then hands them to onOut or, without
     * onOut, writes them to the AudioTrack.
     */
    private fun out(bytes: ByteArray, len: Int, timeUs: Long) {
        val v = volumeAt(timeUs)
        if (v != 1f) for (i in 0 until len - 1 step 2) {
            val s = (VoiceMixing.byteToShort(bytes[i], bytes[i + 1]) * v).toInt().coerceIn(-32768, 32767)
            bytes[i] = s.toByte()
            bytes[i + 1] = (s shr 8).toByte()
        }
        if (onOut != null) onOut?.invoke(bytes.copyOf(len), timeUs) else audioTrack?.write(bytes, 0, len)
    }

    /**
     * Volume keyframes (µs from the clip's join) interpolate linearly and hold past both ends;
     * without keyframes, volume.
     */
    private fun volumeAt(timeUs: Long): Float {
        val keys = keys
        if (keys.isEmpty()) return volume
        val times = keys.keys.sorted()
        val b = times.firstOrNull { it >= timeUs } ?: return keys[times.last()]!!.toFloat()
        val a = times.lastOrNull { it <= timeUs } ?: return keys[b]!!.toFloat()
        if (a == b) return keys[a]!!.toFloat()
        return (keys[a]!! + (keys[b]!! - keys[a]!!) * (timeUs - a) / (b - a)).toFloat()
    }

    fun pause() {
        isPause = true
        audioTrack?.pause()
    }

    /**
     * The worker loops exit at their next isStop check; a paused worker is woken for it. Nothing
     * resets isStop, so start and seekTo stay inert from then on.
     */
    fun stop() {
        isStop = true
        playThread = null
        synchronized(pauseObject) { pauseObject.notifyAll() }
    }

    interface OnSeekToListener {
        fun onSeekToOk()
    }

    private var onFrame: ((Long) -> Unit)? = null
}
