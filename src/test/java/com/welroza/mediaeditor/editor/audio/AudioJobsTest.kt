package com.welroza.mediaeditor.editor.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaRecorder
import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.audio.ssrc.SSRC
import com.welroza.mediaeditor.editor.handle.AudioHandle
import com.welroza.mediaeditor.editor.handle.TimeHandle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * The platform shadow times every sample at 0 and ignores seekTo. Here the 16-bit PCM sample data
 * is timed by its byte position, and seekTo lands on the 4096-byte sample at or before the time.
 */
@Implements(MediaExtractor::class)
class ShadowTimedExtractor : ShadowMediaExtractor() {
    private val pos get() = ReflectionHelpers.getField<IntArray>(this, "trackSampleReadPositions")
    private fun bytesPerSecond() =
        getTrackFormat(0).run { getInteger(MediaFormat.KEY_SAMPLE_RATE) * 2L * getInteger(MediaFormat.KEY_CHANNEL_COUNT) }

    @Implementation
    protected fun getSampleTime() = pos[0] * 1_000_000L / bytesPerSecond()

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        pos[0] = (timeUs * bytesPerSecond() / 1_000_000 / 4096 * 4096).toInt()
    }
}

/**
 * The platform shadow sizes 16-bit buffers by one channel: 22050 bytes for 44100 Hz stereo, no whole
 * frame, which an AudioTrack refuses. Devices give whole frames, as here.
 */
@Implements(AudioRecord::class)
class ShadowFrameAudioRecord {
    companion object {
        @JvmStatic
        @Implementation
        fun native_get_min_buff_size(sampleRate: Int, channels: Int, format: Int) = sampleRate / 4 * channels * 2
    }
}

/** A device's recorder finishes its file when it is stopped; the platform shadow writes none. */
@Implements(MediaRecorder::class)
class ShadowFinishingRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeText("aac")
    }
}

/**
 * The audio jobs on input made here. The AAC codecs are registered as pass-through (what goes in
 * comes out), so the PCM, ADTS and muxed bytes can be checked against what went in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTimedExtractor::class, ShadowFrameAudioRecord::class, ShadowFinishingRecorder::class])
class AudioJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun codecs() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 8192) { i, o -> o.put(i) })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
    }

    private fun bytes(s: ShortArray) = ByteBuffer.allocate(s.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(s) }.array()
    private fun shorts(b: ByteArray) = ShortArray(b.size / 2).also { ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    private fun stereo(s: ShortArray) = ShortArray(s.size * 2) { s[it / 2] }
    private fun file(name: String, s: ShortArray) = File(context.cacheDir, name).apply { writeBytes(bytes(s)) }.path
    private fun await(latch: CountDownLatch) = assertTrue(latch.await(30, TimeUnit.SECONDS))
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) check(System.currentTimeMillis() < end).also { Thread.sleep(10) }
    }

    /** A 16-bit track (mono unless told) the extractor serves at path; its samples are 4096 bytes. */
    private fun track(path: String, rate: Int, pcm: ShortArray, channels: Int = 1) {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels)
        format.setLong(MediaFormat.KEY_DURATION, pcm.size / channels * 1_000_000L / rate)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bytes(pcm))
    }

    /** What AudioTracks are given, per track, with their formats. */
    private fun trackOutput(): Map<AudioTrack, Pair<ByteArrayOutputStream, AudioFormat>> {
        val out = HashMap<AudioTrack, Pair<ByteArrayOutputStream, AudioFormat>>()
        ShadowAudioTrack.addAudioDataListener { track, data, format ->
            synchronized(out) { out.getOrPut(track) { ByteArrayOutputStream() to format }.first.write(data) }
        }
        return out
    }

    @Test
    fun decodeGivesStereoPcm() {
        val mono = ShortArray(3 * 2048) { (it * 5 - 9000).toShort() }
        track("/d.m4a", 44100, mono)
        val out = ByteArrayOutputStream()
        val end = CountDownLatch(1)
        var rate = 0
        VoiceDecode().apply {
            onFrame = { data, _ -> out.write(data) }
            setOnVoiceListener(object : VoiceDecode.OnVoiceListener {
                override fun onStart(mediaFormat: MediaFormat) { rate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) }
                override fun onEnd(mediaFormat: MediaFormat) = end.countDown()
            })
            assertTrue(initMediaDecode("/d.m4a"))
            start()
        }
        await(end)
        assertEquals(44100, rate)
        assertArrayEquals(stereo(mono), shorts(out.toByteArray()))
        // Without onFrame it plays on its own AudioTrack, released once decoding ends.
        VoiceDecode().apply {
            assertTrue(initMediaDecode("/d.m4a"))
            val track = ReflectionHelpers.getField<AudioTrack>(this, "audioTrack")
            start()
            until { track.state == AudioTrack.STATE_UNINITIALIZED }
        }
    }

    @Test
    fun resampleKeepsFrequencyLengthAndChannels() {
        fun sine(hz: Int, rate: Int, i: Int) = 10000 * sin(2 * PI * hz * i / rate)
        // Up 22050 -> 44100 through VoiceDecode.resample: left 1000 Hz, right 3000 Hz.
        val path = file("r.pcm", ShortArray(2 * 11025) { sine(if (it % 2 == 0) 1000 else 3000, 22050, it / 2).toInt().toShort() })
        VoiceDecode.resample(22050, 44100, path)
        val up = shorts(File(path).readBytes())
        assertEquals(2 * 22050, up.size)
        for (k in 300 until 21750) {
            assertEquals(sine(1000, 44100, k), up[2 * k].toDouble(), 60.0)
            assertEquals(sine(3000, 44100, k), up[2 * k + 1].toDouble(), 60.0)
        }
        // Down 48000 -> 22050 mono: 1 kHz is kept, 15 kHz (above the new Nyquist) is filtered out.
        val input = ShortArray(48000) { (sine(1000, 48000, it) + sine(15000, 48000, it) / 2).toInt().toShort() }
        val out = ByteArrayOutputStream()
        SSRC(bytes(input).inputStream(), out, 48000, 22050, 2, 2, 1, Int.MAX_VALUE, 0.0, 0, true)
        val down = shorts(out.toByteArray())
        assertEquals(22050, down.size)
        for (k in 300 until 21750) assertEquals(sine(1000, 22050, k), down[k].toDouble(), 60.0)
    }

    @Test
    fun byteOrderOfSamples() {
        assertArrayEquals(byteArrayOf(0x34, 0x12), CommonFunction.GetBytes(0x1234, false))
        assertArrayEquals(byteArrayOf(0x12, 0x34), CommonFunction.GetBytes(0x1234, true))
        assertEquals((-2).toShort(), CommonFunction.GetShort(0xFE.toByte(), 0xFF.toByte(), false))
        assertEquals((-2).toShort(), CommonFunction.GetShort(0xFF.toByte(), 0xFE.toByte(), true))
        assertEquals(0x1280.toShort(), CommonFunction.GetShort(0x80.toByte(), 0x12, false))
        assertArrayEquals(byteArrayOf(-1, -1), CommonFunction.AverageShortByteArray(-3, -1, 1, 0, false))
        assertArrayEquals(byteArrayOf(0x10, 0), CommonFunction.AverageShortByteArray(0x0F, -1, 0x10, 1, true))
        // The decoder's conversions built on them: stereo averages to mono, 8-bit widens to 16-bit.
        val mono = VoiceDecode.convertChannelNumber(2, 1, 2, bytes(shortArrayOf(1000, -3000, -32768, -32768)))
        assertArrayEquals(shortArrayOf(-1000, -32768), shorts(mono))
        assertArrayEquals(shortArrayOf(16384, -256), shorts(VoiceDecode.convertByteNumber(1, 2, byteArrayOf(64, -1))))
    }

    @Test
    fun mixerWritesTheMixOfTwoClips() {
        // Stereo clips: a has 440 Hz on the left, b 660 Hz on the right; the mix keeps each on its side.
        fun tone(hz: Int, side: Int) =
            ShortArray(2 * 4096) { if (it % 2 == side) (10000 * sin(2 * PI * hz * (it / 2) / 44100)).toInt().toShort() else 0 }
        val a = tone(440, 0)
        val b = tone(660, 1)
        track("/a.m4a", 44100, a, 2)
        track("/b.m4a", 44100, b, 2)
        val filter = MediaFilter.getInstance()
        val clipA = AudioHandle("/a.m4a", filter)
        val clipB = AudioHandle("/b.m4a", filter)
        until { clipA.voicePlayer.isInit && clipB.voicePlayer.isInit }
        clipB.volume = 0.5f
        val out = File(context.cacheDir, "mix.aac")
        val end = CountDownLatch(1)
        // 80 ms: three 4096-byte blocks, as MediaFilter.save drives it.
        AudioMixer(context).init(out.path).setMaxLength(80)
            .addVoice(0, 0, 92_000, clipA.voicePlayer).addVoice(0, 0, 92_000, clipB.voicePlayer)
            .setOnEnd { end.countDown() }.start()
        await(end)
        val mix = ShortArray(2 * 3072) { (a[it] + (b[it] * 0.5f).toInt()).toShort() }
        assertArrayEquals(mix, shorts(out.readBytes()))
    }

    /** Runs VoiceMixingManage over 80 ms (three 4096-byte blocks); returns the blocks and the onEnd count. */
    private fun mix(add: VoiceMixingManage.() -> Unit): Pair<ShortArray, Int> {
        val blocks = ByteArrayOutputStream()
        var ends = 0
        val end = CountDownLatch(1)
        VoiceMixingManage(context).apply {
            onFrame = { data, _ -> blocks.write(data) }
            onEnd = { ends++; end.countDown() }
            init()
            setMaxTime(80)
            add()
            start()
        }
        await(end)
        Thread.sleep(300)
        return shorts(blocks.toByteArray()) to ends
    }

    @Test
    fun mixingRules() {
        fun blocks(vararg v: Int) = ShortArray(v.size * 2048) { v[it / 2048].toShort() }
        // Soft clip of same signs, plain sum of opposite signs, the second track at half volume.
        val (clip, ends) = mix {
            addPCMVoice(1f, 0, 0, 100_000, file("p1.pcm", blocks(16384, -16384, 30000)))
            addPCMVoice(0.5f, 0, 0, 100_000, file("p2.pcm", blocks(32766, -32768, -20000)))
        }
        assertEquals(1, ends)
        assertArrayEquals(blocks(24576, -24576, 20000), clip)
        // Offsets: a block sounds from the first one ending after its start. The PCM clip skips a
        // 100 µs lead-in (4 whole frames) and ends at 30 ms; the decoded clip starts 10 ms into its
        // source (sample at 0: 441 frames of lead-in) at 30 ms, and its decoding ends at the 80 ms
        // end (its source's 50 ms: the second sample, held in the codec, is not delivered).
        val ramp = ShortArray(2 * 2048) { if (it % 2 == 0) (it / 2).toShort() else (-it / 2).toShort() }
        val source = ShortArray(3 * 2048) { (it * 3 - 3000).toShort() }
        track("/o.m4a", 44100, source)
        val (placed, _) = mix {
            addPCMVoice(1f, 0, 100, 30_000, file("c.pcm", ramp))
            addVoice(1f, 30_000, 10_000, 200_000, "/o.m4a")
        }
        val expected = ramp.copyOfRange(8, 8 + 2048) + stereo(source.copyOfRange(441, 2048)) + ShortArray(882)
        assertArrayEquals(expected, placed)
        // A clip whose cache file cannot be made is left out, and the mix still ends.
        File(context.cacheDir, "0.pcm").run { delete(); mkdir() }
        assertEquals(1, mix { addVoice(1f, 0, 0, 100_000, "/o.m4a") }.second)
    }

    @Test
    fun waveLevelsPerFrame() {
        // Five 46 ms samples of a square wave at levels 10..50. At 30 fps every 33 ms frame a sample
        // covers gets its level, the later sample's where two share a frame; frame 3 lies inside the third.
        track("/w.m4a", 44100, ShortArray(5 * 2048) { (1311 * (it / 2048 + 1) * (if (it % 2 == 0) 1 else -1)).toShort() })
        val end = CountDownLatch(1)
        val levels = HashMap<Int, Short>()
        SoundWavesTool.get("/w.m4a", 30f, levels) { end.countDown() }
        await(end)
        assertEquals(mapOf<Int, Short>(0 to 10, 1 to 20, 2 to 30, 3 to 30, 4 to 40, 5 to 50, 6 to 50), levels)
        // A file without audio ends too.
        val missing = CountDownLatch(1)
        SoundWavesTool.get("/none.m4a", 30f, HashMap()) { missing.countDown() }
        await(missing)
    }

    /** What a player hands on until its end, or until it has handed on `frames` stereo frames. */
    private fun played(path: String, frames: Int = Int.MAX_VALUE, set: VoicePlayer.() -> Unit): ShortArray {
        val got = ByteArrayOutputStream()
        val end = CountDownLatch(1)
        VoicePlayer(MediaFilter.getInstance(), TimeHandle(MediaFilter.getInstance(), null)).apply {
            assertTrue(initMediaDecode(path))
            set()
            onOut = { data, _ -> synchronized(got) { got.write(data); if (got.size() / 4 >= frames) end.countDown() } }
            onEnd = { end.countDown() }
            start()
            await(end)
            stop()
        }
        return synchronized(got) { shorts(got.toByteArray()) }
    }

    @Test
    fun playerHandsOnTheClipAtItsSpeed() {
        // Eight 46 ms samples, each holding its index.
        track("/n.m4a", 44100, ShortArray(8 * 2048) { (it / 2048).toShort() })
        fun samples(pcm: ShortArray) = pcm.toList().chunked(4096).map { it[0].toInt() }
        // It stops with the sample holding endTime, and nothing of the start follows.
        assertEquals(listOf(0, 1, 2), samples(played("/n.m4a") { endTime = 100_000 }))
        // A 100-300 ms loop plays from the sample holding 100 ms to the one holding 300 ms.
        val loop = played("/n.m4a", 10 * 2048) { loopStart = 100_000; loopEnd = 300_000 }
        assertEquals(listOf(2, 3, 4, 5, 6, 2, 3, 4, 5, 6), samples(loop).take(10))
        // At speech 2 the PCM is resampled from 88200 to 44100 Hz as VoiceDecode.resample does, so it
        // lasts half as long.
        val sine = ShortArray(8 * 2048) { (10000 * sin(2 * PI * 1000 * it / 44100)).toInt().toShort() }
        track("/x2.m4a", 44100, sine)
        val half = ByteArrayOutputStream()
        SSRC(bytes(stereo(sine)).inputStream(), half, 88200, 44100, 2, 2, 2, Int.MAX_VALUE, 0.0, 0, true)
        assertArrayEquals(shorts(half.toByteArray()), played("/x2.m4a") { speech = 2.0 })
    }

    @Test
    fun playerReinitAndStop() {
        track("/s.m4a", 44100, ShortArray(2 * 2048))
        VoicePlayer(MediaFilter.getInstance(), TimeHandle(MediaFilter.getInstance(), null)).apply {
            // A file without audio after one with audio leaves the player not set up.
            assertTrue(initMediaDecode("/s.m4a"))
            // A loop that ends where it starts maps no seek onto it.
            loopStart = 20_000; loopEnd = 20_000
            assertEquals(10_000L, seekTo(10_000))
            loopEnd = -1
            assertFalse(initMediaDecode("/none.m4a") || isInit)
            // Played to its end it waits paused; stopped there, its thread ends and frees the codec.
            assertTrue(initMediaDecode("/s.m4a"))
            val end = CountDownLatch(1)
            onOut = { _, _ -> }
            onEnd = { end.countDown() }
            start()
            await(end)
            stop()
            until { ReflectionHelpers.getField<Any?>(this, "mediaCodec") == null }
        }
    }

    @Test
    fun previewPlaysAtVolume() {
        val played = trackOutput()
        val a = ShortArray(4096) { ((it % 200) * 100 - 10000).toShort() }
        track("/p.m4a", 22050, a)
        val clip = AudioHandle("/p.m4a", MediaFilter.getInstance())
        // The handle takes its length in frames from the player.
        until { clip.voicePlayer.isInit && clip.endFps == (4096 / 22050f * MediaFilter.getInstance().videoEditorBean.fps).toInt() }
        clip.volume = 0.5f
        clip.voicePlayer.start()
        until { synchronized(played) { played.values.sumOf { it.first.size() } } >= 4 * 4096 }
        val (pcm, format) = synchronized(played) { played.values.single() }
        assertEquals(22050, format.sampleRate)
        assertArrayEquals(stereo(ShortArray(4096) { (a[it] * 0.5f).toInt().toShort() }), shorts(pcm.toByteArray()))
        // A raw .pcm file (44100 Hz stereo) goes to onOut with the time of each buffer.
        val raw = ShortArray(44100) { (it * 3).toShort() }
        val got = ByteArrayOutputStream()
        val times = ArrayList<Long>()
        val end = CountDownLatch(2)
        val player = VoicePlayer(MediaFilter.getInstance(), TimeHandle(MediaFilter.getInstance(), null)).apply {
            assertTrue(initMediaDecode(file("raw.pcm", raw)) && isInit)
            volume = 0.25f
            onOut = { data, time -> got.write(data); times.add(time) }
            onEnd = { end.countDown() }
            start()
        }
        until { end.count == 1L }
        val quarter = ShortArray(44100) { (raw[it] * 0.25f).toInt().toShort() }
        assertArrayEquals(quarter, shorts(got.toByteArray()))
        val buffer = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        assertEquals(List(times.size) { it * buffer * 1_000_000L / 176400 }, times)
        // Once finished it plays again, here from 300 ms: 52920 bytes, down to the buffer at 44100.
        until { ReflectionHelpers.getField<Thread?>(player, "pcmPlayThread") == null }
        got.reset()
        player.seekTo(300_000)
        player.start()
        await(end)
        assertArrayEquals(quarter.copyOfRange(buffer / 2, 44100), shorts(got.toByteArray()))
    }

    @Test
    fun aacStreamIsPlayed() {
        val played = trackOutput()
        val frames = listOf(ByteArray(400) { it.toByte() }, ByteArray(600) { (it * 3).toByte() })
        AACDecoderUtil().apply {
            assertTrue(prepare())
            frames.forEach { decode(it, 0, it.size) }
            stop()
        }
        val (pcm, format) = played.values.single()
        assertEquals(48000, format.sampleRate)
        assertArrayEquals(frames[0] + frames[1], pcm.toByteArray())
    }

    @Test
    fun adtsFramesCarryTheirHeader() {
        val out = File(context.cacheDir, "h.aac")
        val frames = listOf(ByteArray(371) { it.toByte() }, ByteArray(2500) { (it * 7).toByte() })
        val end = CountDownLatch(1)
        VoiceEncodeHuawei(out.path).apply {
            onEnd = { end.countDown() }
            init()
            frames.forEach { addData(it, 0) }
            stop()
        }
        await(end)
        val b = out.readBytes().map { it.toInt() and 0xFF }
        var p = 0
        for (f in frames) {
            assertEquals(listOf(0xFF, 0xF1), listOf(b[p], b[p + 1] and 0xF7)) // sync word, layer 0, no CRC
            assertEquals(2, (b[p + 2] shr 6) + 1) // AAC LC
            assertEquals(4, b[p + 2] shr 2 and 0xF) // 44100 Hz
            assertEquals(2, (b[p + 2] and 1 shl 2) or (b[p + 3] shr 6)) // stereo
            val length = (b[p + 3] and 3 shl 11) or (b[p + 4] shl 3) or (b[p + 5] shr 5)
            assertEquals(f.size + 7, length)
            assertEquals(f.map { it.toInt() and 0xFF }, b.subList(p + 7, p + length))
            p += length
        }
        assertEquals(b.size, p)
    }

    @Test
    fun recordingReportsItsFile() {
        val started = CountDownLatch(1)
        val ended = CountDownLatch(1)
        val paths = ArrayList<String>()
        var finished = false
        AudioRecordManager(context).apply {
            setOnStartRecord { paths.add(it); started.countDown() }
            setOnEndRecord { paths.add(it); finished = File(it).isFile; ended.countDown() }
            start()
            await(started)
            stop()
        }
        await(ended)
        val dir = File(context.getExternalFilesDir(null), "record")
        assertTrue(dir.isDirectory)
        assertTrue(paths[0], paths[0].matches(Regex(Regex.escape(dir.path) + "/\\d+\\.aac")))
        assertEquals(paths[0], paths[1])
        assertTrue("the file is finished when the caller gets it", finished)
        // Stopped at once, before its thread has started the recorder, it ends too.
        val early = CountDownLatch(1)
        AudioRecordManager(context).apply { setOnEndRecord { early.countDown() }; start(); stop() }
        await(early)
    }
}
