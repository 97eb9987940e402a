/*
 * Runs MediaFilter's render loop under Robolectric, with shadowed codec, EGL and extractor classes
 * and the muxer shadow VideoSampleTimes. The tests check the frame clock, layer time windows,
 * keyframed adjust values, screenshots, export states and sample times, FilterHandle links and
 * children, keyframe serialization, image-sequence loops and video layer decoding. Frames are
 * drawn on the renderer's own thread, so the tests poll in real time with waitFor on thread-safe
 * lists that frame listeners fill, instead of only idling the main looper. MediaFilter is a single
 * shared instance, so @After stops it after each test that started it.
 */
package com.welroza.mediaeditor.editor

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.Surface
import com.welroza.mediaeditor.editor.bean.VideoEditorBean
import com.welroza.mediaeditor.editor.filter.GPUImageImageFilter
import com.welroza.mediaeditor.editor.filter.GPUImageVideoFilter
import com.welroza.mediaeditor.editor.filter.OrderImageAlphaBlendFilter
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter
import com.welroza.mediaeditor.editor.handle.FilterHandle
import com.welroza.mediaeditor.editor.handle.TimeHandle
import com.welroza.mediaeditor.editor.video.GpuFilerRenderer
import com.welroza.stubs.EncoderInputSurface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.PrintStream
import java.nio.FloatBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/** Records the frames it is drawn in and whether its destroy reached it. */
private class Probe : GPUImageFilter() {
    /**
     * A copy-on-write list, because draws add to it on the render thread while the test reads it.
     */
    val drawn = CopyOnWriteArrayList<Int>()
    var destroyed = 0
    /**
     * indexFps is the timeline frame being drawn, so drawn lists the frames in which this layer
     * was open.
     */
    override fun onPreDraw(t: Int, c: FloatBuffer, tb: FloatBuffer, fb: Int, indexFps: Int) {
        drawn.add(indexFps)
    }
    override fun onDestroy() {
        destroyed++
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EncoderInputSurface.Codec::class, EncoderInputSurface.Egl::class, EncoderInputSurface.Ext::class, VideoSampleTimes::class])
class RenderJobsTest {
    /**
     * The same instance serves every test, which is why stop() runs after each one.
     */
    private val mf = MediaFilter.getInstance()
    /**
     * Each frame index from the after-frame listener, in drawing order; the tests read its last
     * entry as the current frame.
     */
    private val after = CopyOnWriteArrayList<Int>()

    /**
     * Polls cond every 5 ms of wall time and fails with "timed out: what" once ms have passed.
     */
    private fun waitFor(what: String, ms: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(5)
        }
    }

    private fun start() {
        // A 64×48 timeline of 10 frames, 0 to 9.
        val bean = VideoEditorBean().apply { width = 64; height = 48; totalFps = 10 }
        mf.init(Surface(SurfaceTexture(0)), RuntimeEnvironment.getApplication(), bean)
        mf.addOnAfterFps { after.add(it) }
        // A first frame proves the render thread is running before the test goes on.
        waitFor("first frame") { after.size > 0 }
    }

    /** Plays from frame 0 until the clock wraps back to 0. */
    private fun playThrough() {
        // Reaching 9 and then 0 means every frame was played and the clock wrapped.
        mf.seekTo(0, true)
        waitFor("at 0") { after.last() == 0 }
        mf.start()
        waitFor("last frame") { after.last() == 9 }
        waitFor("wrap") { after.last() == 0 }
    }

    private fun avc(fps: Int?) = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48).apply {
        // With fps null KEY_FRAME_RATE is left out, which the encoder-failure test relies on.
        fps?.let { setInteger(MediaFormat.KEY_FRAME_RATE, it) }
    }

    /** Saves the timeline; returns the states up to success or error, progress messages left out. */
    private fun save(name: String, format: MediaFormat, onVideo: () -> Unit = {}): List<Int> {
        val states = CopyOnWriteArrayList<Int>()
        // Clears the static sample times, so only this save's video samples are compared.
        VideoSampleTimes.times.clear()
        mf.save(format, Uri.fromFile(File(mf.context.cacheDir, name)), { _, _ -> }) { s, _, _ ->
            if (s == MediaFilter.SAVE_STATE_VIDEO_STATE) onVideo()
            if (s != MediaFilter.SAVE_STATE_VIDEO_LOG) states.add(s)
        }
        // The save runs off the test thread; up to 20 s is allowed for a final state.
        waitFor("save", 20000) { states.contains(MediaFilter.SAVE_STATE_SUCCESS) || states.contains(MediaFilter.SAVE_STATE_ERROR) }
        return states
    }

    private fun handle(name: String, filter: GPUImageFilter?, vararg adjusts: Adjust, onAdjust: (Adjust) -> Unit = {}) =
        FilterHandle(mf, name, arrayListOf(*adjusts), filter, { _, a -> onAdjust(a) }) { error("no copy") }

    @After
    fun stop() {
        // Only tests that called start() have anything to stop.
        if (mf.isInit) mf.stop()
    }

    @Test
    fun frameClockPausesStepsSeeksAndEnds() {
        val before = CopyOnWriteArrayList<Int>()
        start()
        mf.addOnBeforeFps { before.add(it) }
        // Starts paused; the first frame may already have passed, so the clock is set to 0.
        mf.seekTo(0, true)
        waitFor("at 0") { after.last() == 0 }
        after.clear()
        // While paused the same frame is drawn again and again, so four frames all read 0.
        waitFor("paused frames") { after.size >= 4 }
        assertEquals(setOf(0), after.toSet())
        mf.next()
        waitFor("next") { after.last() == 1 }
        // 150 ms later the frame is still 1, so next() steps one frame without resuming.
        Thread.sleep(150)
        assertEquals(1, after.last())
        mf.seekTo(5, true)
        waitFor("seek") { after.last() == 5 }
        after.clear()
        // Frame 5 is drawn again while paused, so the list starts at 5 however soon start() comes.
        waitFor("held at 5") { after.isNotEmpty() }
        mf.start()
        // The run ends once 9 has been drawn and the clock is back at 0.
        waitFor("end") { after.contains(9) && after.last() == 0 }
        Thread.sleep(150)
        // The first five distinct frames are exactly 5 to 9, so no frame was skipped after the
        // seek.
        assertEquals(listOf(5, 6, 7, 8, 9), after.distinct().take(5))
        assertTrue(mf.isPause)
        // After the last frame only frame 0 is drawn, since playback paused there.
        assertEquals(setOf(0), after.drop(after.indexOf(9) + 1).toSet())
        // Before-frame listeners saw the same stepped, seeked and played frames.
        assertTrue(before.containsAll(listOf(0, 1, 5, 6, 7, 8, 9)))
    }

    @Test
    fun timeHandleOpensLayerOnlyInItsWindow() {
        start()
        val windowed = Probe()
        val always = Probe()
        val a = handle("a", windowed)
        // The layer joins at frame 2 and spans its own frames 0 to 3, so it opens in timeline
        // frames 2 + 0 to 2 + 3, that is 2 to 5.
        a.timeHandle = TimeHandle(mf, a).apply { joinFps = 2; startFps = 0; endFps = 3 }
        mf.addFilter(a)
        mf.addFilter(handle("b", always))
        playThrough()
        assertEquals(setOf(2, 3, 4, 5), windowed.drawn.toSet())
        // A layer with no time handle is open in every frame.
        assertTrue(always.drawn.containsAll((0..9).toList()))
    }

    @Test
    fun keyframedAdjustIsReadBackPerFrame() {
        start()
        val values = ConcurrentHashMap<Int, Float>()
        val adjust = Adjust("x", 100, 0f).apply { isKeyframe = true }
        // The adjust callback records the value read back for each current frame.
        mf.addFilter(handle("k", Probe(), adjust) { values[mf.currentFps] = it.progress })
        adjust.setProgress(0f, 0)
        adjust.setProgress(40f, 4)
        // Continuing the curve: frame 1 is 40 × (1/4)² = 2.5 and frame 3 is 40 × (3/4)² = 22.5.
        // Frame 5 lies past the last keyframe and keeps 40.
        playThrough()
        // Type 0 accelerates: frame 2 of 0..4 is 40 * (2 / 4)^2.
        assertEquals(listOf(0f, 2.5f, 10f, 22.5f, 40f, 40f), (0..5).map { values[it] })
    }

    @Test
    fun printscreenGivesRenderSizedBitmap() {
        start()
        // The preview is set to 32×24, but the screenshot comes at the 64×48 render size.
        mf.setPreviewSize(32, 24)
        val sizes = CopyOnWriteArrayList<String>()
        mf.printscreen { sizes.add("${it.width}x${it.height}") }
        waitFor("screenshot") { sizes.isNotEmpty() }
        assertEquals(listOf("64x48"), sizes)
    }

    @Test
    fun exportMixesAudioThenEncodesEachFrameOnce() {
        start()
        // An image layer with a 4×4 bitmap gives the export a layer to draw.
        mf.addFilter(handle("image", GPUImageImageFilter(mf).apply { bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888) }))
        mf.addAudio("music", File(mf.context.cacheDir, "in.aac").path)
        val mix = File(mf.context.cacheDir, "max.aac")
        val states = save("out.mp4", avc(25)) {
            // The mix is written; the device's extractor reads it back for the muxer.
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
            // readBytes needs the mix file to exist by now, so the audio stage has to finish
            // before the video stage starts, as the expected states show.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(mix.path), format, mix.readBytes())
        }
        val expected = listOf(MediaFilter.SAVE_STATE_AUDIO_STATE, MediaFilter.SAVE_STATE_VIDEO_STATE, MediaFilter.SAVE_STATE_SUCCESS)
        assertEquals(expected, states)
        // At 25 fps the ten times are 0, 40000, 80000 and so on up to 360000 µs. A repeated or
        // skipped frame would change the list.
        assertFalse(mf.isSaveIng)
        // One video sample per timeline frame, at 0, 1/fps, 2/fps, ...
        assertEquals(List(10) { it * 1_000_000L / 25 }, VideoSampleTimes.times)
    }

    @Test
    fun failedEncoderStartRestoresFrameTimingAndTheSaveRunsAgain() {
        start()
        // No frame rate: the encoder cannot start.
        assertEquals(listOf(MediaFilter.SAVE_STATE_VIDEO_STATE, MediaFilter.SAVE_STATE_ERROR), save("bad.mp4", avc(null)))
        // The error clears the saving flag just as success does.
        assertFalse(mf.isSaveIng)
        mf.start()
        val t = System.currentTimeMillis()
        // Counts from the current size, since frames drawn before start() are already in the list.
        val from = after.size
        waitFor("frames") { after.size >= from + 6 }
        // At 25 fps six frames take about 240 ms; without frame timing they take a few.
        assertTrue(System.currentTimeMillis() - t >= 150)
        // A save with a frame rate now succeeds, so the failed start left nothing behind.
        assertEquals(listOf(MediaFilter.SAVE_STATE_VIDEO_STATE, MediaFilter.SAVE_STATE_SUCCESS), save("good.mp4", avc(25)))
    }

    @Test
    fun mediaFilterRules() {
        val err = ByteArrayOutputStream()
        val stdErr = System.err
        // Render-thread failures are printed to System.err; they are captured here and searched
        // for GpuFilerRenderer at the end, and the stream is restored in finally.
        System.setErr(PrintStream(err, true))
        try {
            start()
            val values = ConcurrentHashMap<Int, Float>()
            // A single keyframe at frame 0 with value 7, so every frame reads back a value.
            val adjust = Adjust("x", 100, 0f).apply { isKeyframe = true; setProgress(7f, 0) }
            mf.addFilter(handle("k", Probe(), adjust) { values[mf.currentFps] = it.progress })
            // A handle without a filter is appended, and the renderer skips its missing filter.
            val audio = mf.addAudio("music")
            assertSame(audio, mf.filterHandlers.last())
            // The handle is taken out again so it takes no part in the checks below.
            mf.removeFilter(audio)
            // setReadTime(false) stops reading adjust values per frame.
            waitFor("read") { values.isNotEmpty() }
            mf.setReadTime(false)
            // The first sleep lets frames already under way finish before the clear, and the
            // second must then pass with nothing read.
            Thread.sleep(100)
            values.clear()
            Thread.sleep(150)
            assertTrue(values.isEmpty())
            mf.setReadTime(true)
            waitFor("read again") { values.isNotEmpty() }
            // Main-thread after-frame listeners run on the main looper.
            val main = CopyOnWriteArrayList<Int>()
            mf.addMainThreadAfterFps { main.add(it) }
            // Main-thread listeners are posted to the main looper, so each poll idles it.
            waitFor("main thread frame") { shadowOf(Looper.getMainLooper()).idle(); main.isNotEmpty() }
            // A saved adjust keeps all three values at the current frame.
            mf.seekTo(3, true)
            // Both the clock and the last drawn frame must be at 3 before the saved adjust is
            // written.
            waitFor("at 3") { mf.currentFps == 3 && after.last() == 3 }
            val saved = Adjust("y", 100, 0f).apply { isSave = true; setProgress(30f); setProgress2(8f) }
            // Writes the saved adjust's values at the current frame, 3; the third value was never
            // set and reads 0.
            handle("s", Probe(), saved).onAdjust(saved)
            assertEquals(listOf(30f, 8f, 0f), listOf(saved.getTimeValue(3), saved.getTimeValue2(3), saved.getTimeValue3(3)))
        } finally {
            System.setErr(stdErr)
        }
        // No frame failed on the render thread.
        assertFalse(err.toString(), err.toString().contains("GpuFilerRenderer"))
    }

    @Test
    fun filterHandleRules() {
        // onDestroy's queued destroy reaches the filter.
        val probe = Probe()
        handle("d", probe).onDestroy()
        // The queued destroy runs when the filter draws, here a direct draw with small buffers.
        probe.onDraw(0, FloatBuffer.allocate(8), FloatBuffer.allocate(8))
        assertEquals(1, probe.destroyed)
        // A link back to a handle that links here is refused.
        val a = handle("a", Probe())
        val b = handle("b", Probe())
        a.linkToHandle = b
        b.linkToHandle = a
        assertSame(b, a.linkToHandle)
        // b's link to a is refused because a already links to b, so b stays unlinked and a keeps
        // b.
        assertNull(b.linkToHandle)
        // removeChild leaves the blend filter with the remaining children.
        val parent = handle("p", GPUImageImageFilter(mf))
        val c1 = handle("c1", Probe())
        val c2 = handle("c2", Probe())
        parent.addChild(c1)
        parent.addChild(c2)
        parent.removeChild(c1)
        assertEquals(listOf(c2), parent.child)
        // The blend filter's own handle list follows the remaining children, and the removed child
        // loses its parent.
        assertEquals(listOf(c2), (parent.filter as GPUImageImageFilter).getMFilterHandle())
        assertNull(c1.parent)
        // Video and image-sequence layers bring their time handles, joined to the wrapping handle.
        val video = GPUImageVideoFilter("/none.mp4", mf)
        val v = FilterHandle(mf, "v", video)
        // Wrapping the video filter adopts its video handle as the time handle and points that
        // handle back at the wrapper.
        assertSame(video.videoHandle, v.timeHandle)
        assertSame(v, video.videoHandle.filterHandle)
        video.videoHandle.apply { startFps = 0; endFps = 3; joinFps = 2 }
        v.timeHandle!!.compoundTime = 1
        assertFalse(video.isOpen)
        v.timeHandle!!.compoundTime = 4
        // With join 2 and span 0 to 3 the window is frames 2 to 5: 1 falls before it, so the layer
        // is closed, and 4 falls inside it, so it is open.
        assertTrue(video.isOpen)
        val order = OrderImageAlphaBlendFilter(mf, RuntimeEnvironment.getApplication().cacheDir.path)
        val o = FilterHandle(mf, "o", order)
        assertSame(order.orderHandle, o.timeHandle)
        assertSame(o, order.orderHandle.filterHandle)
        order.orderHandle.onDestroy()
    }

    @Test
    fun keyframesSerializeLinksMoveAndAnEmptyLoopPlaysTheWholeSequence() {
        // An adjust with keyframes is written to a stream and read back with the same curve.
        val first = AdjustKeyframe().apply { fps = 0; value = 0f }
        val adjust = Adjust("x", 100, 0f).apply {
            keyframes = arrayListOf(first, AdjustKeyframe().apply { fps = 4; value = 40f; type = 7; preKeyframe = first })
        }
        val out = ByteArrayOutputStream()
        // writeObject walks the keyframes and their preKeyframe links, so all of them must be
        // serializable.
        ObjectOutputStream(out).use { it.writeObject(adjust) }
        val copy = ObjectInputStream(ByteArrayInputStream(out.toByteArray())).readObject() as Adjust
        // With type 7 the value at frame 2 is 20, halfway between 0 and 40.
        assertEquals(listOf(0f, 20f, 40f), listOf(0, 2, 4).map { copy.getTimeValue(it) })
        // A link moved straight on to another handle leaves the first target's list.
        val a = handle("a", Probe())
        val b = handle("b", Probe())
        val c = handle("c", Probe())
        a.linkToHandle = b
        a.linkToHandle = c
        // Moving the link to c removes a from b's list instead of leaving it on both.
        assertEquals(listOf<Any>(), b.linkHandle)
        assertEquals(listOf(a), c.linkHandle)
        // A loop that ends where it starts plays the whole image sequence.
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "loop").apply { mkdirs() }
        // The images are 1, 2 and 3 pixels wide, so a bitmap's width tells which file was drawn.
        for (i in 0..2) ImageIO.write(BufferedImage(i + 1, 1, BufferedImage.TYPE_INT_ARGB), "png", File(dir, "f_$i.png"))
        val layer = OrderImageAlphaBlendFilter(mf, dir.path)
        // The folder is read off the test thread; a positive length means the frames were counted.
        waitFor("folder read") { layer.orderHandle.lengthFps > 0 }
        layer.orderHandle.apply { loopStart = 1; loopEnd = 1 }
        val widths = (0..3).map { layer.orderHandle.draw(it); layer.bitmap!!.width }
        layer.orderHandle.onDestroy()
        // A loop whose start equals its end leaves the sequence running 0, 1, 2 and back to 0.
        assertEquals(listOf(1, 2, 3, 1), widths)
    }

    @Test
    fun removeAllTakesTheFiltersOutOfTheRenderer() {
        // A renderer and manager are used without MediaFilter, so removeAll is checked on its own.
        val renderer = GpuFilerRenderer(VideoEditorBean().apply { width = 64; height = 48; totalFps = 10 })
        val manager = FilterHandlerManger(renderer)
        val probe = Probe()
        renderer.start(Surface(SurfaceTexture(0)))
        manager.addFilter(handle("r", probe), 0)
        waitFor("drawn") { probe.drawn.isNotEmpty() }
        manager.removeAll()
        // The sleep lets a frame already drawing finish; the next 150 ms must then pass without
        // any draw, and the filter must be destroyed once.
        Thread.sleep(100)
        probe.drawn.clear()
        Thread.sleep(150)
        renderer.stop()
        assertEquals(listOf<Int>(), probe.drawn)
        assertEquals(1, probe.destroyed)
    }

    @Test
    fun frameListenersMayRemoveThemselves() {
        start()
        // Each list: a frame mark, a listener that removes itself, and one after it that still runs
        // in the same frame.
        fun check(add: ((Int) -> Unit) -> Unit, remove: ((Int) -> Unit) -> Unit, drive: () -> Unit = {}) {
            val seen = CopyOnWriteArrayList<String>()
            var self: ((Int) -> Unit)? = null
            // Removes itself while the listeners are being called for a frame.
            self = { _ -> seen.add("gone"); remove(self!!) }
            add { seen.add("|") }
            add(self)
            add { seen.add("next") }
            waitFor("two frames") { drive(); seen.count { it == "|" } >= 2 }
            // The first frame runs all three listeners and the next frame runs only the mark.
            // Removal therefore takes effect at the next frame without skipping the listener after
            // it.
            assertEquals(listOf("|", "gone", "next", "|"), seen.take(4))
        }
        check(mf::addOnBeforeFps, mf::removeBeforeFps)
        check(mf::addOnAfterFps, mf::removeAfterFps)
        // These listeners run only when the main looper is idled.
        check(mf::addMainThreadAfterFps, mf::removeMainThreadAfterFps) { shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun encoderFailingMidSaveLetsTheNextSaveRun() {
        start()
        // More frames than the encoder has input buffers, so the failed encoder holds the timeline.
        mf.videoEditorBean = VideoEditorBean().apply { width = 64; height = 48; totalFps = 30 }
        // The muxer cannot open a file in a folder that does not exist, so the running encoder fails.
        assertEquals(listOf(MediaFilter.SAVE_STATE_VIDEO_STATE, MediaFilter.SAVE_STATE_ERROR), save("none/bad.mp4", avc(25)))
        // The failed save clears the saving flag, so a second save is not taken as still running.
        assertFalse(mf.isSaveIng)
        assertEquals(listOf(MediaFilter.SAVE_STATE_VIDEO_STATE, MediaFilter.SAVE_STATE_SUCCESS), save("good.mp4", avc(25)))
    }

    @Test
    fun videoLayerTakesTheNewFilesAudioAndEndsItsDecoderWhenDestroyedFrozen() {
        start()
        // The decoders copy each input buffer straight to the output.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { i, o -> o.put(i) })
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 8192) { i, o -> o.put(i) })
        // Each file has one second of 16×16 video at 10 fps. The audio lengths differ, 2 s and 4
        // s, so the audio length shows which file the layer has loaded.
        for ((path, audioUs) in listOf("/v/old.mp4" to 2_000_000L, "/v/new.mp4" to 4_000_000L)) {
            val source = DataSource.toDataSource(mf.context, Uri.parse(path), null)
            ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16).apply {
                setInteger(MediaFormat.KEY_FRAME_RATE, 10)
                setLong(MediaFormat.KEY_DURATION, 1_000_000)
            }, ByteArray(20 * 64))
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2).apply {
                setLong(MediaFormat.KEY_DURATION, audioUs)
            }, ByteArray(4096))
        }
        val surface = Surface(SurfaceTexture(0))
        val video = GPUImageVideoFilter("/v/old.mp4", mf).videoHandle
        video.initVideo(surface)
        // The voice player reports the old file's audio length, 2000000 µs.
        waitFor("old audio") { video.audioHandle?.voicePlayer?.getLength() == 2_000_000L }
        video.updateVideo("/v/new.mp4", surface)
        waitFor("new audio") { video.audioHandle!!.voicePlayer.getLength() == 4_000_000L }
        // A decoder thread waiting to hand over a frame ends once its layer is destroyed, also on
        // the frozen frame.
        fun waiting() = Thread.getAllStackTraces().values.any { s -> s.any { it.className == video.javaClass.name && it.methodName == "production" } }
        // Matches any thread whose stack is inside the video handle's production method, which is
        // the decoder thread.
        waitFor("waiting decoder") { waiting() }
        video.onDestroy()
        waitFor("decoder ends") { !waiting() }
        // The same wait is checked with freezeFps set, where the layer holds a single frame.
        val frozen = GPUImageVideoFilter("/v/old.mp4", mf).videoHandle.apply { freezeFps = 1 }
        frozen.initVideo(surface)
        waitFor("frozen frame") { waiting() }
        frozen.onDestroy()
        waitFor("frozen decoder ends") { !waiting() }
    }
}
