/*
 * Tests the ID photo edit flow against the media editor engine under Robolectric's native
 * graphics. Uploads shadows GLUtils so that every texture the engine makes or fills is logged. The
 * tests poll those logs and the view model with idleUntil, which sleeps between main-looper runs
 * so work outside that looper can arrive. openEditScreen walks from the main screen through album
 * pick and crop to the edit fragment and returns it with its view model. setUp and tearDown reset
 * the shared static state between tests: the media provider, the upload logs, the FileProvider
 * cache and the engine singleton.
 */
package com.welroza.idphoto.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.opengl.GLUtils
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.android.providers.media.MediaProvider
import com.skydoves.colorpickerview.ColorPickerView
import com.welroza.idphoto.AppHost
import com.welroza.idphoto.MainActivity
import com.welroza.idphoto.R
import com.welroza.idphoto.Screen
import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.bean.VideoEditorBean
import com.welroza.mediaeditor.editor.filter.GPUImageBeauty2Filter
import com.welroza.mediaeditor.editor.filter.GPUImageImageFilter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Collections

/**
 * The edit screen as the app reaches it: album pick and crop on the main screen, then the edit
 * screen on the engine (surface changes driven as the host's SurfaceView would). Robolectric's GL
 * shadows keep no pixels, so sizes, rows and calls are checked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ImageSizeTest.Uploads::class, AppHost.FrameworkMedia::class])
class ImageSizeTest {
    /**
     * Records the bitmaps the engine uploads as textures, as "WxH" and the first pixel, and the
     * sizes that textures are made at.
     */
    @Implements(GLUtils::class)
    class Uploads {
        /**
         * Companion state lives for the whole test JVM, which is why setUp clears both lists.
         * Synchronized lists let the polling test thread read while uploads append.
         */
        companion object {
            val seen: MutableList<Pair<String, Int>> = Collections.synchronizedList(mutableListOf())
            val made: MutableList<String> = Collections.synchronizedList(mutableListOf())

            @JvmStatic @Implementation
            fun texImage2D(target: Int, level: Int, bitmap: Bitmap, border: Int) {
                made += "${bitmap.width}x${bitmap.height}"
                texSubImage2D(target, level, 0, 0, bitmap)
            }

            @JvmStatic @Implementation
            fun texSubImage2D(target: Int, level: Int, x: Int, y: Int, bitmap: Bitmap) {
                // For a 1 × 1 bitmap the first pixel is its whole colour, which lets the tests
                // match a background swatch upload by "1x1" and a colour.
                seen += "${bitmap.width}x${bitmap.height}" to bitmap.getPixel(0, 0)
            }
        }
    }

    /** The media store on a full storage: a new picture's file takes no bytes. */
    class FullMedia : MediaProvider() {
        /**
         * URIs passed to delete, in call order. The failed-save test expects exactly one.
         */
        val deleted = mutableListOf<Uri>()

        /**
         * Every file opened through this provider is /dev/full, so any write to it fails with no
         * space left on the device.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File("/dev/full"), ParcelFileDescriptor.parseMode(mode))

        /**
         * Reports one row deleted and records which URI the app removed.
         */
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 1.also { deleted += uri }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Registers a fresh media store under MediaStore.AUTHORITY for each test, so saves and
        // queries start from an empty table.
        Robolectric.buildContentProvider(MediaProvider::class.java).create(MediaStore.AUTHORITY)
        Uploads.seen.clear()
        Uploads.made.clear()
        // FileProvider keeps its roots in a static cache; each Robolectric test has a new data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun tearDown() {
        // MediaFilter is a singleton. Stopping it when initialised keeps one test's engine from
        // running into the next.
        MediaFilter.getInstance().apply { if (isInit) stop() }
    }

    /**
     * Up to 1000 rounds of running the main looper, checking and sleeping 20 ms, so about 20 s of
     * sleep plus idling before it fails with "timed out".
     */
    private fun idleUntil(what: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Depth-first search that checks root itself first, then children in index order, and returns
     * the first view of type.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
        else -> null
    }

    /**
     * From the main screen: albums, the picked photo, the crop app's 295 x 413 result (the spec's
     * px), then the edit screen; its surface changes before or after the cut-out photo arrives.
     */
    private fun openEditScreen(photoFirst: Boolean): Pair<ImageSizeFragment, ImageSizeViewModel> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val photo = File(app.cacheDir, "photo.jpg")
        // A 600 × 800 JPEG stands as the photo picked from the albums.
        photo.outputStream().use { Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        assertTrue(Screen.click(app.getString(R.string.albums)))
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The authority string must match the app's FileProvider declaration, or getUriForFile
        // throws.
        val picked = FileProvider.getUriForFile(app, "com.welroza.idphoto.fileprovider", photo)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.android.camera.action.CROP", crop.action)
        // The crop is asked for the selected spec's pixel size, 295 × 413.
        assertEquals(295 to 413, crop.getIntExtra("outputX", 0) to crop.getIntExtra("outputY", 0))
        // Writes the cropped result where the crop intent asked for it: a light grey 295 × 413
        // JPEG.
        app.contentResolver.openOutputStream(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!).use {
            Bitmap.createBitmap(295, 413, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The crop result carries no data; the test expects the app to read the picture from the
        // output URI it chose.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        // The edit screen is taken to be the only child fragment of the primary navigation
        // fragment; single throws if there are none or several.
        val fragment = activity.supportFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.fragments.single() as ImageSizeFragment
        // ViewModelProvider returns the view model scoped to this fragment, which is the one the
        // fragment itself uses.
        val viewModel = ViewModelProvider(fragment)[ImageSizeViewModel::class.java]
        val view = fragment.root.imageView
        // Delegates every SurfaceHolder call to the view's holder except getSurface, which hands
        // the engine a Surface over a new SurfaceTexture.
        val holder = object : SurfaceHolder by view.holder {
            override fun getSurface() = Surface(SurfaceTexture(0))
        }
        // When photoFirst is set, the cut-out photo is waited for before the surface changes.
        // Otherwise the surface changes first and the photo arrives later.
        if (photoFirst) idleUntil { viewModel.saveBitmap != null }
        fragment.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1351)
        idleUntil { viewModel.saveBitmap != null }
        return fragment to viewModel
    }

    /**
     * Exactly one handler named "image" must exist; single fails on none or on duplicates.
     */
    private fun imageLayer(viewModel: ImageSizeViewModel) =
        viewModel.mediaFilter.filterHandlers.single { it.name == "image" }.filter as GPUImageImageFilter

    @Test
    fun croppedPhotoIsSavedAsJpegOfTheSpecSize() {
        val (fragment, viewModel) = openEditScreen(photoFirst = true)
        // The layer built after the photo arrived still takes it.
        val layer = imageLayer(viewModel)
        // The layer built after the photo was already there still took the photo at its 295 × 413
        // size.
        assertEquals(295 to 413, layer.bitmap!!.width to layer.bitmap!!.height)
        val beauty = layer.getMFilterHandle().single { it.name == "mf2" }.filter
        // The beauty filter inside the image layer is the same instance the view model controls,
        // so slider changes reach the rendered layer.
        assertTrue(beauty is GPUImageBeauty2Filter && beauty === viewModel.gpuImageBeauty2Filter)
        // For a 1080 × 1351 surface the render size is 294 × 412, one pixel under the photo on
        // each side. The saved JPEG is expected at this same size.
        assertEquals(294 to 412, fragment.getRenderSize(1080, 1351).let { it.width to it.height })
        idleUntil { Uploads.seen.any { it.first == "295x413" } }
        fragment.root.recyclerView.getChildAt(0).findViewById<View>(R.id.colorItem).performClick()
        // The first swatch uploads a 1 × 1 red texture, so the background reaches the engine as a
        // one-pixel bitmap.
        idleUntil { ("1x1" to Color.RED) in Uploads.seen }

        assertTrue(Screen.click(app.getString(R.string.save)))
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.save_success) }
        // The media store holds exactly one image after the save: a JPEG in a DCIM folder at the
        // render size.
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("image/jpeg", it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)))
            val file = File(it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)))
            assertEquals("DCIM", file.parentFile!!.name)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            assertEquals("image/jpeg" to (294 to 412), bounds.outMimeType to (bounds.outWidth to bounds.outHeight))
        }
    }

    @Test
    fun aSaveThatCannotBeWrittenRemovesItsEntryAndShowsNoSuccess() {
        openEditScreen(photoFirst = true)
        // Registered after the edit screen is open, so only the save goes through the full-storage
        // provider.
        val media = Robolectric.buildContentProvider(FullMedia::class.java).create(MediaStore.AUTHORITY).get()
        assertTrue(Screen.click(app.getString(R.string.save)))
        // Waits for either outcome, then idles once more so a late toast would still be counted.
        idleUntil { media.deleted.isNotEmpty() || ShadowToast.shownToastCount() > 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ShadowToast.shownToastCount())
        // The failed write leaves no success toast, and the entry it created is deleted exactly
        // once.
        assertEquals(1, media.deleted.size)
    }

    @Test
    fun presetAndPickedColoursBecomeTheBackground() {
        // Surface first, photo later. The next assertion shows the existing layer still receives
        // the photo.
        val (fragment, viewModel) = openEditScreen(photoFirst = false)
        // The photo that came after the layer reached it too.
        assertEquals(295, imageLayer(viewModel).bitmap!!.width)
        val swatches = fragment.root.recyclerView
        swatches.getChildAt(1).findViewById<View>(R.id.colorItem).performClick()
        // The second swatch sets the selected colour to blue straight away; the upload to the
        // engine follows asynchronously.
        assertEquals(Color.BLUE, viewModel.selectColor)
        idleUntil { ("1x1" to Color.BLUE) in Uploads.seen }
        // The chosen swatch, and only it, is highlighted in the theme's primary colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Only the chosen swatch's bgView is drawn in the primary colour; the other two are
        // transparent.
        assertEquals(listOf(Color.TRANSPARENT, app.getColor(R.color.primary), Color.TRANSPARENT), (0..2).map {
            (swatches.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.bgView).background as ColorDrawable).color
        })

        fragment.root.styleButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val picker = find(dialog.window!!.decorView, ColorPickerView::class.java)!!
        // The picked colour differs from blue and white, so the asserts below can only pass if the
        // picker's colour was applied.
        picker.selectByHsvColor(Color.rgb(0x33, 0x99, 0x66))
        val picked = picker.color
        assertTrue(picked != Color.BLUE && picked != Color.WHITE)
        // Confirming the dialog sets the view model colour, the style preview and the background
        // texture to the picked colour.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(picked, viewModel.selectColor)
        assertEquals(picked, (fragment.root.styleColorView.background as ColorDrawable).color)
        idleUntil { ("1x1" to picked) in Uploads.seen }
    }

    @Test
    fun aPhotoOfAnotherSizeGetsATextureOfItsSize() {
        // Drives the engine directly on a 64 × 48 surface, without the edit screen.
        val mediaFilter = MediaFilter.getInstance()
        mediaFilter.init(Surface(SurfaceTexture(0)), app, VideoEditorBean().apply { width = 64; height = 48 }, false)
        mediaFilter.startRender()
        // Each call makes a new view model and sets its saveBitmap, which is expected to reach the
        // running engine.
        fun edit(w: Int, h: Int) = ImageSizeViewModel().apply { init(); saveBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) }
        edit(30, 40)
        idleUntil { "30x40" in Uploads.made }
        edit(60, 80)
        idleUntil { Uploads.seen.any { it.first == "60x80" } }
        // "1x1" background uploads are filtered out; each new photo size got exactly one new
        // texture.
        assertEquals(listOf("30x40", "60x80"), Uploads.made.filter { it != "1x1" })
        // A picture of the same size, as a gif's next frame, goes into the texture already made.
        edit(60, 80)
        // The second 60 × 80 picture is a second upload into the texture already made, so made
        // gains no entry.
        idleUntil { Uploads.seen.count { it.first == "60x80" } == 2 }
        assertEquals(listOf("30x40", "60x80"), Uploads.made.filter { it != "1x1" })
    }

    /** Moves the bar with the arrow keys, as a user's input (fromUser) reaches it. */
    private fun drag(bar: SeekBar, to: Int) = repeat(200) {
        // Presses right or left toward to, at most 200 times. Key presses reach onProgressChanged
        // with fromUser true, like a drag.
        val key = if (to > bar.progress) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        if (bar.progress != to) bar.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
    }

    @Test
    fun beautySwitchAndSlidersSetTheBeautyFilter() {
        val (fragment, viewModel) = openEditScreen(photoFirst = true)
        val ui = fragment.root
        val beauty = viewModel.gpuImageBeauty2Filter!!
        // The beauty filter starts closed with its controls hidden.
        assertTrue(!beauty.isOpen && ui.beautyLayout.visibility == View.GONE)
        ui.beautySwitch.performClick()
        assertTrue(beauty.isOpen && ui.beautyLayout.visibility == View.VISIBLE)
        // Slider defaults on first opening: skin 100, whitening 0, rosy 100.
        assertEquals(listOf(100, 0, 100), listOf(ui.BeautySkinSeekBar.progress, ui.whiteningSeekBar.progress, ui.rosySeekBar.progress))
        drag(ui.BeautySkinSeekBar, 150)
        drag(ui.whiteningSeekBar, 30)
        drag(ui.rosySeekBar, 50)
        // The expected levels fit (150 − 100) / 100 = 0.5, 30 / 100 = 0.3 and (50 − 100) / 100 =
        // −0.5.
        assertEquals(listOf(0.5f, 0.3f, -0.5f), listOf(beauty.beautyLevel, beauty.brightLevel, beauty.toneLevel))
        ui.beautySwitch.performClick()
        // Switching off closes the filter and hides the sliders.
        assertTrue(!beauty.isOpen && ui.beautyLayout.visibility == View.GONE)
        ui.beautySwitch.performClick()
        assertTrue(beauty.isOpen)
        // Switching on again keeps the slider positions set before.
        assertEquals(listOf(150, 30, 50), listOf(ui.BeautySkinSeekBar.progress, ui.whiteningSeekBar.progress, ui.rosySeekBar.progress))
    }
}
