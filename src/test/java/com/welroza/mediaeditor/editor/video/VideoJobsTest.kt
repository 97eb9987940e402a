/*
 * Runs the video decoders, the image-sequence reader and the renderer against Robolectric's
 * extractor and codec shadows, fed with made-up tracks from track(). Decoders call back on their
 * own threads, so the callbacks append to thread-safe lists and the test thread polls them with
 * waitFor before asserting. Two tests swap in ShadowSeekingExtractor, whose file-level lists
 * record each seek time and each released extractor. extractorOf reads a decoder's private
 * extractor so it can be matched against those releases.
 */
package com.welroza.mediaeditor.editor.video

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.bean.VideoEditorBean
import com.welroza.mediaeditor.editor.filter.OrderImageAlphaBlendFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/**
 * Decode threads write to these lists while the test thread reads them, so they are copy-on-write
 * lists.
 */
private val seeks = CopyOnWriteArrayList<Long>()
private val released = CopyOnWriteArrayList<MediaExtractor>()

/**
 * Robolectric's extractor, seeking: samples of 64 bytes, sample n at n * 100 ms (10 fps); each seek
 * (time asked for) and each release is recorded.
 */
@Implements(MediaExtractor::class)
class ShadowSeekingExtractor : ShadowMediaExtractor() {
    // The extractor this shadow serves, so released holds the same objects that extractorOf
    // returns.
    @RealObject
    private lateinit var extractor: MediaExtractor
    // The parent shadow's private byte read positions, one per track; only track 0 is used.
    private val pos get() = ReflectionHelpers.getField<IntArray>(this, "trackSampleReadPositions")

    @Implementation
    protected fun getSampleTime() = pos[0] / 64 * 100_000L

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        // The time is recorded as asked, before any clamping or rounding.
        seeks.add(timeUs)
        // Negative times become 0, and other times round down to the start of a sample:
        // 220,050,000 µs is sample 2200, at byte 140,800. The mode is ignored.
        pos[0] = (maxOf(timeUs, 0) / 100_000 * 64).toInt()
    }

    @Implementation
    protected fun release() {
        // The parent's release is not called.
        released.add(extractor)
    }
}

@RunWith(RobolectricTestRunner::class)
class VideoJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = CopyOnWriteArrayList<String>()

    /**
     * Polls every 5 ms; the condition is checked before the 10 s deadline, so the wait ends as
     * soon as it holds.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(5)
        }
    }

    /** A 10 fps video track of 20 samples (or the count given) whose format gives the duration, if any. */
    private fun track(source: DataSource, durationUs: Long?, samples: Int = 20) {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, 10)
            // The duration is left out when null; decodersReleaseTheirExtractor uses such a track
            // for each decoder's failure.
            durationUs?.let { setLong(MediaFormat.KEY_DURATION, it) }
        }
        ShadowMediaExtractor.addTrack(source, format, ByteArray(samples * 64))
        // A pass-through AVC decoder with 64-byte buffers: each output is a copy of its input.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { i, o -> o.put(i) })
    }

    @Test
    fun decodeConvertsTenToTwentyFps() {
        // 1 s at 10 fps gives 10 source frames, the last at 900 ms.
        track(DataSource.toDataSource(app, Uri.parse("/v/a.mp4"), null), 1_000_000)
        var total = -1
        val decode = VideoDecode("/v/a.mp4", 20f)
        decode.onInitComplete = { total = it }
        decode.onFps = { i, sync, shown -> calls.add("$i:$sync:$shown") }
        decode.start(Surface(SurfaceTexture(0)))
        // Waits for only 7 callbacks; more may still arrive before stop().
        waitFor("frames") { calls.size >= 7 }
        decode.stop()
        // The last of 10 source frames, 9, is frame 18 at 20 fps; each source frame after the first
        // is reported once as a filler and once shown.
        assertEquals(18, total)
        assertEquals(listOf("0:0:true", "1:1:false", "1:2:true", "2:3:false", "2:4:true", "3:5:false", "3:6:true"), calls.take(7))
    }

    @Test
    fun eachSourceFrameIsShownForAnEqualCountOfFrames() {
        // 10 to 5 fps shows every second source frame (halves rounded to even showed 0, 2, 3, 6, 7).
        track(DataSource.toDataSource(app, Uri.parse("/v/h.mp4"), null), 2_000_000)
        val decode = VideoDecode("/v/h.mp4", 5f)
        // Only shown frames are kept, written sync first.
        decode.onFps = { i, sync, shown -> if (shown) calls.add("$sync:$i") }
        decode.start(Surface(SurfaceTexture(0)))
        waitFor("frames") { calls.size >= 5 }
        decode.stop()
        // Output frame n shows source frame 2n, because 10 / 5 = 2.
        assertEquals(listOf("0:0", "1:2", "2:4", "3:6", "4:8"), calls.take(5))
        // A 10 fps sequence in a 20 fps project shows each image for two frames.
        val sequence = OrderImageDecode(20f).apply { mFps = 10f }
        // 20 / 10 = 2 project frames per image, so frame 5 shows image 2.
        assertEquals(listOf(0, 0, 1, 1, 2, 2, 3, 3), (0..7).map { sequence.getVideoIndex(it) })
    }

    @Test
    fun imageSequenceFolderIsReadInOrder() {
        val dir = File(app.cacheDir, "seq").apply { mkdirs() }
        // Widths of 1, 2 and 3 tell which file was drawn.
        for (i in 0..2) ImageIO.write(BufferedImage(i + 1, 1, BufferedImage.TYPE_INT_ARGB), "png", File(dir, "f_$i.png"))
        val layer = OrderImageAlphaBlendFilter(MediaFilter.getInstance(), dir.path)
        // The folder is read off the test thread; lengthFps stays 0 until the read is done.
        waitFor("folder read") { layer.orderHandle.lengthFps > 0 }
        val widths = (0..6).map { layer.orderHandle.draw(it); layer.bitmap!!.width }
        layer.orderHandle.onDestroy()
        // Frame n draws file n mod 3, so frame 6 is file 0 again.
        assertEquals(listOf(1, 2, 3, 1, 2, 3, 1), widths)
    }

    @Test
    fun decoderRules() {
        // Without an Image the decoder to bitmaps still releases the frame and goes on.
        track(DataSource.toDataSource(app, Uri.parse("/v/b.mp4"), null), 1_000_000)
        val toBitmap = VideoDecodeToBitMap("/v/b.mp4", 20f)
        toBitmap.onFps = { i, sync, image -> calls.add("$i:$sync:${image == null}") }
        toBitmap.start()
        waitFor("copies") { calls.size >= 3 }
        toBitmap.stop()
        // At 20 fps, source i arrives at frame 2i − 1, with null for the image each time.
        assertEquals(listOf("1:1:true", "2:3:true", "3:5:true"), calls.take(3))
        // The frame index wraps after the last frame of a 5-frame video.
        val wrapped = CopyOnWriteArrayList<String>()
        // 0.5 s at 10 fps gives 5 frames, numbered 0 to 4.
        track(DataSource.toDataSource("/v/c.mp4"), 500_000)
        val plus = VideoDecodePlus("/v/c.mp4", 10f, Surface(SurfaceTexture(0)))
        plus.onFps = { i, sync, _ -> wrapped.add("$i:$sync") }
        plus.start()
        waitFor("wrap") { wrapped.size >= 7 }
        plus.stop()
        // The project and source rates match, so both counts agree and restart at 0 after 4.
        assertEquals(listOf("0:0", "1:1", "2:2", "3:3", "4:4", "0:0", "1:1"), wrapped.take(7))
        // An empty folder has no image instead of a division by zero.
        var read = false
        val empty = OrderImageDecode(25f)
        empty.onInitSuccess = { read = true }
        // onInitSuccess still fires for a folder that holds no images.
        empty.init(File(app.cacheDir, "empty").apply { mkdirs() }.path)
        waitFor("empty folder") { read }
        assertNull(empty.next(0))
    }

    /**
     * Reads the decoder's private extractor by reflection.
     */
    private fun extractorOf(decoder: Any) = ReflectionHelpers.getField<MediaExtractor?>(decoder, "mediaExtractor")

    @Test
    @Config(shadows = [ShadowSeekingExtractor::class])
    fun seeksGoToTheirTimeOnTheDecodeThread() {
        // Frame 2200 at 10 fps is at 220 s; in microseconds it is past Int.MAX_VALUE.
        track(DataSource.toDataSource("/v/long.mp4"), 230_000_000, 2300)
        track(DataSource.toDataSource(app, Uri.parse("/v/long2.mp4"), null), 230_000_000, 2300)
        var reached = -1
        val plus = VideoDecodePlus("/v/long.mp4", 10f, Surface(SurfaceTexture(0)))
        plus.onFps = { i, _, _ -> calls.add("$i") }
        plus.start()
        waitFor("frames") { calls.size > 0 }
        // The callback hands back a frame index; the wait ends on any index that is not negative.
        plus.seekTo(2200) { reached = it }
        waitFor("seek") { reached >= 0 }
        plus.stop()
        val toBitmap = VideoDecodeToBitMap("/v/long2.mp4", 10f)
        // The seek is asked from the init callback, so it comes once the file is open.
        toBitmap.onInitComplete = { toBitmap.seekToSync(2150) { reached = it } }
        toBitmap.start()
        waitFor("seek") { reached == 2150 }
        toBitmap.stop()
        // The times asked for fall in frames 2200 and 2150 (100 ms each), on whichever thread.
        assertEquals(listOf(2200L, 2150L), seeks.filter { it != 0L }.map { it / 100_000 }.distinct())
        // Asked before the file is open, VideoDecode3's seek is made once decoding runs.
        seeks.clear()
        val three = VideoDecode3("/v/long2.mp4", 10f, Surface(SurfaceTexture(0)))
        // The test expects this value to reach the extractor unchanged, as 300,000 µs, which is
        // frame 3 at 10 fps.
        three.seekTo(300_000)
        three.start()
        // seeks was emptied first, so only this decoder's seeks count.
        waitFor("seek before open") { seeks.contains(300_000L) }
        three.stop()
    }

    @Test
    @Config(shadows = [ShadowSeekingExtractor::class])
    fun decodersReleaseTheirExtractor() {
        // Without looping, VideoDecodePlus shows each frame once and ends.
        track(DataSource.toDataSource("/v/once.mp4"), 500_000, 5)
        val once = VideoDecodePlus("/v/once.mp4", 10f, Surface(SurfaceTexture(0))).apply { isLoop = false }
        once.onFps = { i, sync, shown -> calls.add("$i:$sync:$shown") }
        once.start()
        // The end shows up as the extractor's release, after which isRun must be false.
        waitFor("end") { extractorOf(once) in released }
        assertFalse(once.isRun)
        assertEquals(listOf("0:0:true", "1:1:true", "2:2:true", "3:3:true", "4:4:true"), calls)
        // A track without a duration fails each decoder, which still releases its extractor.
        track(DataSource.toDataSource("/v/nd.mp4"), null)
        track(DataSource.toDataSource(app, Uri.parse("/v/nd2.mp4"), null), null)
        // One surface serves all three decoders that take a surface.
        val surface = Surface(SurfaceTexture(0))
        val failed = listOf(VideoDecodePlus("/v/nd.mp4", 10f, surface).apply { start() }, VideoDecode("/v/nd2.mp4", 10f).apply { start(surface) },
            VideoDecodeToBitMap("/v/nd2.mp4", 10f).apply { start() }, VideoDecode3("/v/nd2.mp4", 10f, surface).apply { start() })
        // Every one of the four decoders must release its extractor.
        waitFor("released") { failed.all { extractorOf(it) in released } }
    }

    @Test
    fun sequenceKeepsTheImageItHandedOut() {
        // Numbered from 1; scrubbing back one image and forward again.
        val dir = File(app.cacheDir, "scrub").apply { mkdirs() }
        // The files are numbered 1 to 8, and file n is n pixels wide, so a width names the file.
        for (i in 1..8) ImageIO.write(BufferedImage(i, 1, BufferedImage.TYPE_INT_ARGB), "png", File(dir, "s_$i.png"))
        var read = false
        val sequence = OrderImageDecode(25f)
        sequence.onInitSuccess = { read = true }
        sequence.init(dir.path)
        waitFor("folder read") { read }
        sequence.start()
        // The decoder's private cache, which its own thread edits; reads lock it, and runCatching
        // retries a read that throws.
        val cache = ReflectionHelpers.getField<Map<Int, Bitmap>>(sequence, "cacheBitmap")
        fun cached(vararg keys: Int) = waitFor("cache ${keys.toList()}") {
            runCatching { synchronized(cache) { cache.keys.toSet() } }.getOrNull() == keys.toSet()
        }
        // Index 0 is file 1, and index 4 is file 5.
        assertEquals(1, sequence.next(0)!!.width)
        assertEquals(5, sequence.next(4)!!.width)
        // After next(4) the cache keys are 4 and 5; after next(3) they are 3 and 5; after next(5)
        // they are 5 and 6.
        cached(4, 5)
        sequence.next(3)
        cached(3, 5)
        val shown = sequence.next(5)!!
        cached(5, 6)
        sequence.stop()
        // The last bitmap handed out must outlive stop().
        assertFalse(shown.isRecycled)
    }

    @Test
    fun rendererStartedAgainEndsItsOldThreadFirst() {
        // A 16 × 16 project of 10 frames.
        val renderer = GpuFilerRenderer(VideoEditorBean().apply { width = 16; height = 16; totalFps = 10 })
        val drawing = CopyOnWriteArrayList<Thread>()
        renderer.onAfterFps = object : GpuFilerRenderer.OnFps {
            override fun onFps(currentFps: Int) {
                drawing.add(Thread.currentThread())
            }
        }
        // start hands back the thread that draws.
        val first = renderer.start(Surface(SurfaceTexture(0)))!!
        waitFor("first thread") { drawing.isNotEmpty() }
        val second = renderer.start(Surface(SurfaceTexture(0)))!!
        // By the time the second start returns, it has already ended the first thread.
        assertFalse(first.isAlive)
        drawing.clear()
        waitFor("second thread") { drawing.size >= 3 }
        renderer.stop()
        second.join(5000)
        // After the list is cleared, only the second thread draws.
        assertEquals(setOf(second), drawing.toSet())
    }
}
