/*
 * Builds chains of editor filters in a GPUFilterGroup, draws them through onDraw as the renderer
 * does, and checks the result through GlRecorder, a GL shadow whose records of draws, shader
 * sources, uniforms, deleted textures and bad attributes the tests read back. Before each test the
 * recorder is cleared and the shared MediaFilter singleton gets a fresh 64x48 project and the
 * application context; after each test no attribute may have been flagged. The helpers fix the
 * call order: initialise the group, size its output, add filters, then draw frames. The last test
 * passes every shader source assembled during drawing to an external glslangValidator.
 */
package com.welroza.mediaeditor.editor.filter

import android.app.ActivityManager
import android.content.pm.ConfigurationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.net.Uri
import android.opengl.GLES20
import android.opengl.Matrix
import com.welroza.mediaeditor.editor.MediaEditor
import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.bean.TrackLinkObjectBean
import com.welroza.mediaeditor.editor.bean.TrackPathBean
import com.welroza.mediaeditor.editor.bean.VideoEditorBean
import com.welroza.mediaeditor.editor.filter.blend.BlendManager
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter
import com.welroza.mediaeditor.editor.filter.matting.GPUFilterMaskFilter
import com.welroza.mediaeditor.editor.filter.matting.GPUImageColorMattingFilter
import com.welroza.mediaeditor.editor.filter.matting.GPUImageFeather2Filter
import com.welroza.mediaeditor.editor.filter.matting.GPUImageFeatherFilter
import com.welroza.mediaeditor.editor.filter.matting.GPUImageGreenFilter
import com.welroza.mediaeditor.editor.filter.matting.GPUImageGreenMattingFilter
import com.welroza.mediaeditor.editor.filter.matting.GPUImageRemoveWatermarkFilter
import com.welroza.mediaeditor.editor.filter.my.GPUImageFlameFilter
import com.welroza.mediaeditor.editor.filter.my.MoreScreenFilter
import com.welroza.mediaeditor.editor.filter.my.MoreScreenPlusFilter
import com.welroza.mediaeditor.editor.handle.FilterHandle
import com.welroza.mediaeditor.editor.handle.TimeHandle
import com.welroza.mediaeditor.editor.video.GpuFilerRenderer
import com.welroza.stubs.Egl10
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.FloatBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * Each filter family built and drawn through the engine's chain (GPUFilterGroup, as
 * GpuFilerRenderer drives it), with its parameters read back from the uniforms of its program.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlRecorder::class, FiltersTest.GifMovie::class, Egl10.PixelBuffer::class, Egl10.NativeLibrary::class])
class FiltersTest {
    /**
     * One singleton serves every test, so each test starts from what setUp writes into it rather
     * than from a clean object.
     */
    private val mf = MediaFilter.getInstance()

    @Before
    fun setUp() {
        // Clearing the recorder keeps draws and uniforms from an earlier test from matching
        // program ids in this one.
        GlRecorder.reset()
        // The chain helper's default size matches these 64x48, which the motion blur and saved
        // frame expectations rely on.
        mf.videoEditorBean = VideoEditorBean().apply { width = 64; height = 48 }
        mf.context = RuntimeEnvironment.getApplication()
        MediaEditor.context = mf.context
    }

    /**
     * Runs after every test, so a flagged attribute location fails a test whose own assertions
     * passed.
     */
    @After
    fun attributesAreReal() = assertEquals(emptyList<Int>(), GlRecorder.badAttributes)

    /**
     * The group is initialised and sized before any filter is added, so every filter joins a chain
     * that already has its output size; w and h default to the project's 64x48.
     */
    private fun chain(vararg filters: GPUImageFilter, w: Int = 64, h: Int = 48) = GPUFilterGroup().apply {
        onInit()
        onOutputSizeChanged(w, h)
        filters.forEach { addFilter(it) }
    }

    /**
     * Draws one frame from texture 1 on the preview path (false; true is the encoder's copy), with
     * fps as the frame index, 0 unless given.
     */
    private fun GPUFilterGroup.frame(fps: Int = 0) = onDraw(1, false, fps)
    /**
     * Filters are matched to draws only by program id, so this is true only when each filter's
     * program was drawn at least once.
     */
    private fun drew(vararg filters: GPUImageFilter) = filters.all { f -> GlRecorder.draws.any { it.program == f.program } }
    /**
     * A blank 4x4 ARGB bitmap serves as the second input of blend and layer filters.
     */
    private fun bitmap() = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)

    /** The named uniforms of the filter's program, flattened and rounded to 4 places. */
    private fun u(f: GPUImageFilter, vararg names: String) =
        names.flatMap { n -> GlRecorder.uniform(f.program, n)?.map { Math.round(it * 1e4f) / 1e4f } ?: listOf(Float.NaN) }

    /**
     * Each of the three blend hosts must rebuild its fragment shader for every blend index and
     * still draw with it.
     */
    @Test
    fun blendModesRebuildTheProgramByIndexAndDraw() {
        val image = GPUImageImageFilter(mf).apply { bitmap = bitmap() }
        val superBlend = GPUImageSuperBlendFilter().apply {
            bitmap = bitmap(); max = 0.4f; tolerance = 10f; width = 0.3f; height = 0.6f; alphaColor = Color.RED
        }
        val base = GPUImageBaseBlendFilter().apply { setBitmap(bitmap()); setTolerance(20f); setIsAlpha(true) }
        val chain = chain(image, superBlend, base)
        for (n in 1..19) {
            image.blend = n
            superBlend.setBlend(n)
            base.setBlend(n)
            chain.frame()
            // Index to name to blend gives the GLSL that every host's fragment shader must contain
            // after this frame.
            val content = BlendManager.getBlend(BlendManager.getBlendName(n))!!.glslContent
            for (host in listOf(image, superBlend, base)) {
                assertTrue("$n $host", GlRecorder.fragment(host.program)!!.contains(content) && drew(host))
            }
            // The test never sets mixtureDissolve, so 0.5 is the image layer's own value.
            if (n == 1) assertEquals(listOf(0.5f), u(image, "mixtureDissolve"))
        }
        // The image layer also draws the program of its transform filter.
        assertTrue(drew(image.transformFilerHandle!!.filter!!))
        // Color.RED arrives as normalised RGBA 1, 0, 0, 1; width and height fill the two floats of
        // size.
        assertEquals(listOf(0.4f, 10f, 0.3f, 0.6f, 1f, 0f, 0f, 1f), u(superBlend, "mixturePercent", "tolerance", "size", "alphaColor"))
        // setIsAlpha(true) reads back as 1; mixturePercent is never set here and reads 1.
        assertEquals(listOf(20f, 1f, 1f), u(base, "tolerance", "isAlpha", "mixturePercent"))
    }

    @Test
    fun maskAndMattingFiltersReachTheirUniforms() {
        // Opening the mask gives the layer the masking handle whose filter is configured on the
        // next line.
        val layer = GPUImageImageFilter(mf).apply { bitmap = bitmap(); isOpenMask = true }
        val mask = layer.maskingFilerHandle!!.filter!!.apply { alpha = 0.5f; invert = 1f; setWidth(0.25f) }
        val maskLayer = GPUFilterMaskFilter(mf)
        val colour = GPUImageColorMattingFilter().apply { setAlphaColor(Color.GREEN); setAll(25); setParams(2f); setFloorLevel(0.1f) }
        val green = GPUImageGreenFilter().apply { setParams(3f); setFloorLevel(0.2f) }
        val greenMatting = GPUImageGreenMattingFilter()
        val feather = GPUImageFeatherFilter()
        val feather2 = GPUImageFeather2Filter(4f, 0.01f)
        val watermark = GPUImageRemoveWatermarkFilter().apply { setValue(0.05f); setIsLeft(true) }
        val chain = chain(layer, maskLayer, colour, green, greenMatting, feather, feather2, watermark)
        // These two setters run after the filters are in the chain and before the frame that
        // uploads their values.
        greenMatting.setParams(51f)
        feather.setValue(50f)
        chain.frame()
        assertTrue(drew(layer, mask, maskLayer, colour, green, greenMatting, feather, feather2, watermark))
        // size holds two floats, the width 0.25 and 1.
        assertEquals(listOf(0.5f, 1f, 0.25f, 1f), u(mask, "mixturePercent", "invert", "size"))
        // GREEN becomes 0, 1, 0, 1, and setAll(25) puts 25 into each of r, g and b.
        assertEquals(listOf(0f, 1f, 0f, 1f, 25f, 25f, 25f, 2f, 0.1f), u(colour, "alphaColor", "r", "g", "b", "params", "floor"))
        // The matting filter's 51 reaches the shader as 0.2 (51 / 255), and feather2's accuracy of
        // 0.01 arrives as 0.001.
        assertEquals(listOf(3f, 0.2f, 0.2f, 50f, 4f, 0.001f), u(green, "params", "floor") + u(greenMatting, "params") +
            u(feather, "value") + u(feather2, "value", "accuracy"))
        // A value of 0.05 reaches accuracy as 0.005; only the chosen edge, left, reads 1.
        assertEquals(listOf(0.005f, 1f, 0f, 1f, 0f), u(watermark, "accuracy", "isLeft", "isRight", "isTop", "isBottom"))
    }

    @Test
    fun transformFitsTheImageAndTheFinalPassFitsThePreview() {
        val t = GPUImageTransformFilter().apply { setSize(1920, 1080); alpha = 0.5f }
        // Landscape content in a portrait output, with a landscape preview set on the next line,
        // exercises both fitting steps.
        val chain = chain(t, w = 1080, h = 1920)
        chain.setPreviewSize(1920, 1080)
        chain.frame()
        // The quad's corner as onDraw hands it over (y stretched by 1920 / 1080), in clip space.
        fun corner() = FloatArray(4).also {
            // The corner is multiplied by the uploaded matrix and divided by w before rounding,
            // giving clip-space x and y.
            Matrix.multiplyMV(it, 0, GlRecorder.uniform(t.program, "transformMatrix"), 0, floatArrayOf(1f, 1920 / 1080f, 0f, 1f), 0)
        }.let { listOf(Math.round(it[0] / it[3] * 1e4f) / 1e4f, Math.round(it[1] / it[3] * 1e4f) / 1e4f) }
        // 16:9 in a 1080x1920 output: the full width, 1080 * 1080 / 1920 = 607.5 px of 1920 high.
        assertEquals(listOf(1f, 0.3164f), corner())
        assertEquals(listOf(0.5f), u(t, "mixturePercent"))
        t.angleZ = 90f
        // notifyMatrix is called after the angle changes and before the frame that reads the new
        // matrix.
        t.notifyMatrix()
        chain.frame()
        // Turned a quarter: 607.5 px of 1080 wide, 1080 px of 1920 high.
        assertEquals(listOf(-0.5625f, 0.5625f), corner())
        // The final pass letterboxes the 1080x1920 output in the 1920x1080 preview, and back.
        assertEquals(listOf(0.3418f, 0f, 0.3164f, 1f), u(chain.transformFilter, "x", "y", "xZoom", "yZoom"))
        // Swapping output and preview moves the same numbers to y and yZoom, with y negative.
        chain.onOutputSizeChanged(1920, 1080)
        chain.setPreviewSize(1080, 1920)
        chain.frame()
        assertEquals(listOf(0f, -0.3418f, 1f, 0.3164f), u(chain.transformFilter, "x", "y", "xZoom", "yZoom"))
        // With no open filter the encoder's copy draws the background, as the preview pass does.
        assertEquals(1, chain().apply { onDraw(1, true, 0) }.bindTexture)
    }

    @Test
    fun motionBlurStreaksAlongTheMovementOnLandscapeAndPortraitOutputs() {
        // Keyframes are set while the timeline is paused.
        ReflectionHelpers.setField(mf, "gpuFilerRenderer", GpuFilerRenderer(mf.videoEditorBean).apply { pause() })
        // Builds, draws and reads the same moving layer once on a landscape and once on a portrait
        // output.
        val steps = listOf(64 to 48, 48 to 64).flatMap { (w, h) ->
            val layer = GPUImageImageFilter(mf).apply { bitmap = bitmap(); openBlur = true }
            // The layer moves right by half the frame from frame 0 to frame 1.
            layer.transformFilerHandle!!.getAdjust("坐标")!!.apply { addKeyFrames(0, 0, 0f); addKeyFrames(0, 1, 0.5f) }
            // Drawing frame 1 reads the layer at its second keyframe.
            chain(layer, w = w, h = h).frame(1)
            u(layer, "directionalTexelStep")
        }
        // Length 0.5 * 30 = 15 px; 15 / 48 along x and nothing across, either way round.
        assertEquals(listOf(0.3125f, 0f, 0.3125f, 0f), steps)
    }

    @Test
    fun aNewOutputSizeReachesChildrenAndTheSavedFrame() {
        val child = GPUImageColorMattingFilter()
        val child2 = GPUImageGreenFilter()
        // Children are added before the chain exists, so only the resize later can reach them.
        val base = GPUImageBaseBlendFilter().apply { add(child) }
        val superBlend = GPUImageSuperBlendFilter().apply { add(child2) }
        // A layer with no bitmap: a save reads the drawn frame back.
        val layer = GPUImageImageFilter(mf)
        val chain = chain(base, superBlend, layer)
        val saved = ArrayList<Pair<Int, Int>>()
        // The listener is set again before the second frame; one size is expected for each frame.
        layer.setOnSave { saved += it.width to it.height }
        chain.frame()
        // Resizing between frames is what the second saved size and the children's sizes must
        // follow.
        chain.onOutputSizeChanged(32, 24)
        layer.setOnSave { saved += it.width to it.height }
        chain.frame()
        assertEquals(listOf(64 to 48, 32 to 24), saved)
        // Both children of the blend filters carry the new 32x24 output size.
        assertEquals(List(2) { 32 to 24 }, listOf(child, child2).map { it.outputWidth to it.outputHeight })
    }

    @Test
    fun trackMovesLinkedLayersByItsPathFromTheFirstPoint() {
        val base = FilterHandle(mf, "base", MyImageAlphaBlendFilter(mf))
        val layer = FilterHandle(mf, "layer", MyImageAlphaBlendFilter(mf))
        // The linked layer's own track offset is added to the path's movement.
        layer.filter!!.transformFilerHandle!!.trackPathBean = TrackPathBean().apply { x = 0.1f; y = 0.2f }
        // The base's scaleX of 2 scales the horizontal movement of linked layers.
        base.filter!!.transformFilerHandle!!.filter!!.scaleX = 2f
        val track = GPUImageTrackFilter(mf).apply {
            listOf(0f to 0f, 0.1f to 0.1f, 0.3f to 0.4f).forEach { (x, y) -> trackList.add(TrackPathBean().also { it.x = x; it.y = y }) }
            linFilter = base
            startFps = 3
            addLinkObject(TrackLinkObjectBean().apply { filter = layer })
        }
        // Frame 5 is two frames after startFps 3, so the third point (0.3, 0.4) applies, measured
        // from the first point at the origin; x becomes (0.1 + 0.3) * 2 = 0.8 and y 0.2 + 0.4 =
        // 0.6.
        chain(track).frame(5)
        val moved = layer.filter!!.transformFilerHandle!!.filter!!
        assertEquals(listOf((0.1f + 0.3f) * 2f, 0.2f + 0.4f), listOf(moved.translateX, moved.translateY))
        assertTrue(drew(track))
    }

    @Test
    fun textAndSolidColourLayersDrawTheirBitmaps() {
        val text = GPUImageTextFilter(mf).apply { add("ID") }
        val solid = GPUImageHomochromyFilter(mf).apply { color = Color.BLUE }
        chain(text, solid).frame()
        // The text bitmap is sized to the 64x48 output, not to the text.
        assertEquals(64 to 48, text.bitmap!!.width to text.bitmap!!.height)
        assertTrue(ReflectionHelpers.getField<Paint>(text, "paint").measureText("ID") > 0f)
        assertEquals(Color.BLUE, solid.bitmap!!.getPixel(0, 0))
        // A positive second texture shows each bitmap was uploaded for drawing.
        assertTrue(text.mFilterSourceTexture2 > 0 && solid.mFilterSourceTexture2 > 0 && drew(text, solid))
    }

    @Test
    fun particlesFlameAndMultiScreenDrawWithTheirUniforms() {
        val particles = GPUParticBrokenlesFilter().apply { size = 8f }
        val flame = GPUImageFlameFilter()
        val more = MoreScreenFilter().apply { number = 1f; isHorizontal = true; isClip = true }
        val morePlus = MoreScreenPlusFilter().apply { number = 3f }
        val chain = chain(particles, flame, more, morePlus)
        // What initImage leaves from a pixelated picture: two grid points and their start points.
        particles.coords = floatArrayOf(-1f, -1f, 0f, -1f)
        // Six colour floats are given for the two points.
        particles.colors = FloatArray(6) { 0.5f }
        particles.colorsBuffer = FloatBuffer.wrap(particles.colors)
        particles.coords2 = FloatArray(4)
        particles.triangleCoords = FloatArray(4)
        particles.initBuff(particles.coords2)
        chain.frame()
        // Exactly one GL_POINTS draw is allowed, and its two points come from the four coordinate
        // floats.
        val points = GlRecorder.draws.single { it.mode == GLES20.GL_POINTS }
        assertEquals(2, points.count)
        assertEquals(8f, GlRecorder.uniform(points.program, "mSize")!![0])
        // One frame moves each coordinate 1/125 of the way toward its target: from 0 toward -1
        // gives -0.008.
        assertEquals(particles.coords2[0] + (-1f - particles.coords2[0]) / 125, particles.triangleCoords[0], 1e-6f)
        assertTrue(drew(particles, flame, more, morePlus))
        assertEquals(listOf(1f, 3f, 1f, 1f, 3f), u(flame, "time") + u(more, "number", "hor", "clip") + u(morePlus, "number"))
    }

    @Test
    fun particlesTakeTheirPictureThroughGpuImage() {
        // The device has GL ES 2.0, which GPUImage asks for.
        shadowOf(mf.context.getSystemService(ActivityManager::class.java))
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
        val particles = GPUParticBrokenlesFilter()
        val chain = chain(particles)
        val done = CountDownLatch(1)
        // A picture smaller than the 64x48 output: its colours are read from its own pixels.
        particles.initImage(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888), 4) { done.countDown() }
        // A frame is drawn through the chain before the callback is awaited.
        chain.frame()
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    /** Robolectric decodes no gif: a 4x3, 100 ms movie that keeps the stream it was given. */
    @Implements(Movie::class)
    class GifMovie {
        /**
         * Static because Robolectric calls decodeStream statically; the last stream and header
         * stay visible to the test.
         */
        companion object {
            var stream: InputStream? = null
            var header = ""

            @JvmStatic @Implementation
            fun decodeStream(s: InputStream): Movie {
                stream = s
                // Reads the first six bytes of the stream, which the gif test compares with the
                // file's signature.
                header = String(ByteArray(6).also { s.read(it) })
                // The Movie is built through its Long constructor with 1 as its handle, since no
                // native decoder runs.
                return ReflectionHelpers.callConstructor(Movie::class.java,
                    ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, 1L))
            }
        }

        @Implementation fun width() = 4
        @Implementation fun height() = 3
        @Implementation fun duration() = 100
        /**
         * Every seek reports success and draw paints nothing, so each frame bitmap stays blank at
         * 4x3.
         */
        @Implementation fun setTime(ms: Int) = true
        @Implementation fun draw(canvas: Canvas, x: Float, y: Float) {}
    }

    @Test
    fun gifReadsAFrameForEachEngineFrameClosesTheFileAndPlaysThem() {
        // The file holds only a signature and a terminator, enough for the shadow's decodeStream.
        val file = File.createTempFile("layer", ".gif").apply { writeBytes("GIF89a;".toByteArray()); deleteOnExit() }
        val gif = GPUGifImageFilter(mf).apply { keepFps = true }
        gif.setGif(Uri.fromFile(file).toString())
        // Polls for up to 250 * 20 ms = 5 s while the reading thread fills bitmaps.
        repeat(250) { if (gif.bitmaps == null) Thread.sleep(20) }
        assertEquals("GIF89a", GifMovie.header)
        // 100 ms at 25 fps: frames at 0, 40 and 80 ms.
        assertEquals(3, gif.count)
        assertEquals(List(3) { 4 to 3 }, gif.bitmaps!!.map { it.width to it.height })
        // The reading thread closes the file right after it hands the frames over.
        assertTrue((1..250).any { Thread.sleep(20); runCatching { GifMovie.stream!!.read() }.exceptionOrNull() is IOException })
        // Frame 4 must select the second of the three gif frames as the layer's bitmap.
        chain(gif).frame(4)
        assertSame(gif.bitmaps!![1], gif.bitmap)
        assertEquals(4 to 3, gif.imageWidth to gif.imageHeight)
        assertTrue(drew(gif))
    }

    @Test
    fun cameraLayerDrawsTheCameraFrameAsItsSecondInput() {
        // The handle is made without a filter and given the camera filter right after, as the
        // filter needs its handle at construction.
        val handle = FilterHandle<GPUImageCameraFilter>(mf, "camera", null)
        val camera = GPUImageCameraFilter(mf, handle).also { handle.filter = it }
        val chain = chain(camera)
        chain.frame()
        val cameraHandle = camera.cameraHandle!!
        // Drawing gives the camera filter a time handle, which becomes the FilterHandle's own.
        assertSame(cameraHandle, handle.timeHandle)
        // The camera's time range ends at the project's total frame count.
        assertEquals(mf.videoEditorBean.totalFps, cameraHandle.endFps)
        // The SurfaceTexture is bound to the handle's id, so the next frame has an external
        // texture to sample.
        camera.surfaceTexture = SurfaceTexture(cameraHandle.id)
        chain.frame()
        assertTrue(GlRecorder.draws.any { GlRecorder.fragment(it.program)!!.contains("samplerExternalOES") })
        assertTrue(camera.mFilterSourceTexture2 > 0 && drew(camera))
    }

    @Test
    fun videoAndImageSequenceLayersDrawTheirSourceFrames() {
        // A 16x16, 10 fps video track of 20 samples, as VideoJobsTest registers one.
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, 10)
            setLong(MediaFormat.KEY_DURATION, 2_000_000)
        }
        // Twenty 64-byte samples over 2 s at 10 fps; the decoder on the next line passes each
        // sample through unchanged.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mf.context, Uri.parse("/v/layer.mp4"), null), format, ByteArray(20 * 64))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { i, o -> o.put(i) })
        // The video handle asks mf.isPause of the renderer mf.init makes; this one is never started.
        ReflectionHelpers.setField(mf, "gpuFilerRenderer", GpuFilerRenderer(mf.videoEditorBean))
        val dir = File(mf.context.cacheDir, "sequence").apply { mkdirs() }
        // Images 1, 2 and 3 px wide and 1 px high, so the sequence's chosen frame can be told
        // apart by width.
        for (i in 0..2) ImageIO.write(BufferedImage(i + 1, 1, BufferedImage.TYPE_INT_ARGB), "png", File(dir, "f_$i.png"))
        val video = GPUImageVideoFilter("/v/layer.mp4", mf).apply { blend = 1 }
        val order = OrderImageAlphaBlendFilter(mf, dir.path).apply { blend = 1 }
        video.transformFilerHandle!!.filter!!.alpha = 0.5f
        order.transformFilerHandle!!.filter!!.alpha = 0.25f
        val chain = chain(video, order)
        chain.frame(1)
        // Exactly one drawn program samples an external OES texture, the video layer's.
        val oes = GlRecorder.draws.single { GlRecorder.fragment(it.program)!!.contains("samplerExternalOES") }.program
        assertTrue(GlRecorder.uniform(oes, "uSTMatrix") != null && video.mFilterSourceTexture2 > 0)
        // The decoder's size and the sequence's second image (frame 1 at 25 fps) reach the layers.
        assertEquals(listOf(16, 16, 2, 1), listOf(video.imageWidth, video.imageHeight, order.imageWidth, order.imageHeight))
        assertTrue(order.mFilterSourceTexture2 > 0 && drew(video, order, video.transformFilerHandle!!.filter!!, order.transformFilerHandle!!.filter!!))
        assertEquals(listOf(0.5f, 0.5f, 0.5f, 0.25f), u(video, "mixtureDissolve") + u(order, "mixtureDissolve") +
            u(video.transformFilerHandle!!.filter!!, "mixturePercent") + u(order.transformFilerHandle!!.filter!!, "mixturePercent"))
        // A frame handed on after the output shrinks has the new size (paused: no wait for the decoder).
        ReflectionHelpers.getField<GpuFilerRenderer>(mf, "gpuFilerRenderer").pause()
        val frames = ArrayList<Pair<Int, Int>>()
        // Collects the size of each frame handed on by the video layer.
        video.onFpsBitmap = { b, _ -> frames += b.width to b.height }
        chain.frame(2)
        chain.onOutputSizeChanged(32, 24)
        chain.frame(3)
        assertEquals(listOf(64 to 48, 32 to 24), frames)
        // Releases the chain, and with it the video layer's decoder.
        chain.onDestroy()
    }

    @Test
    fun prerenderDrawsItsFiltersFirstAndDeletesItsTexture() {
        // The prerender covers its time handle from joinFps 10, so frame 12 falls inside it.
        val pre = GPUImagePrerenderFilter(mf, TimeHandle(mf, null).apply { joinFps = 10 })
        val inner = GPUImageColorMattingFilter()
        pre.prvFilterHandles = listOf(FilterHandle(mf, "matting", inner))
        // notifyFilter runs after prvFilterHandles is set and before the chain is built.
        pre.notifyFilter()
        val chain = chain(pre)
        chain.frame(12)
        val order = GlRecorder.draws.map { it.program }
        // The inner filter must be drawn, and drawn before the prerender's own program.
        assertTrue(order.indexOf(inner.program) in 0 until order.indexOf(pre.program))
        val texture = pre.mFilterSourceTexture2
        assertTrue(texture > 0)
        // Removing the filter from the chain must delete the texture it drew into.
        chain.removeFilter(pre)
        assertTrue(texture in GlRecorder.deletedTextures)
    }

    /** glslangValidator (Debian's glslang-tools) on the source as GLSL ES 1.00; null when valid. */
    private fun glslang(type: Int, source: String): String? {
        // A #version line is prepended unless the source has one, so glslangValidator treats it as
        // GLSL ES 1.00.
        val text = (if (source.trimStart().startsWith("#version")) "" else "#version 100\n") + source
        val stage = if (type == GLES20.GL_VERTEX_SHADER) "vert" else "frag"
        // Errors are merged into standard output so one read returns the whole report.
        val process = ProcessBuilder("glslangValidator", "--stdin", "-S", stage).redirectErrorStream(true).start()
        // Closing standard input ends the source, which lets the validator start.
        process.outputStream.use { it.write(text.toByteArray()) }
        // The output is read before waitFor, so a long report cannot fill the pipe and stall the
        // process.
        val out = process.inputStream.bufferedReader().readText()
        // A failure returns the report together with the validated source, so the assertion shows
        // both.
        return if (process.waitFor() == 0) null else "$out\n$text"
    }

    @Test
    fun everyFilterDrawsAndEveryShaderItAssemblesIsValidGlslEs100() {
        // Opening the mask makes the masking shaders part of what is assembled and checked.
        val image = GPUImageImageFilter(mf).apply { isOpenMask = true }
        val superBlend = GPUImageSuperBlendFilter()
        val base = GPUImageBaseBlendFilter()
        val filters = arrayOf(image, superBlend, base, GPUFilterMaskFilter(mf), GPUImageCameraFilter(mf), GPUImageBeauty2Filter(),
            GPUImageColorMattingFilter(), GPUImageGreenFilter(), GPUImageGreenMattingFilter(), GPUImageFeatherFilter(),
            GPUImageFeather2Filter(), GPUImageRemoveWatermarkFilter(), GPUImageFlameFilter(), MoreScreenFilter(),
            MoreScreenPlusFilter(), GPUParticBrokenlesFilter(), GPUParticleFilter(), GPUImageLamplightFilter())
        val chain = chain(*filters)
        // Starts at 0, unlike the blend test, so index 0 is assembled as well.
        for (n in 0..19) {
            image.blend = n
            superBlend.setBlend(n)
            base.setBlend(n)
            chain.frame()
        }
        assertTrue(drew(*filters))
        // Distinct (type, source) pairs over every program created, so each shader variant is
        // validated once.
        val shaders = GlRecorder.programs.values.flatten().distinct()
        // More than 60 variants shows the loop really rebuilt shaders for each blend index.
        assertTrue(shaders.size > 60)
        // Expecting an empty list prints each failing shader with its report.
        assertEquals(emptyList<String>(), shaders.mapNotNull { (type, source) -> glslang(type, source) })
    }
}
