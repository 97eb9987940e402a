package com.welroza.idphoto

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.net.Uri
import android.provider.MediaStore
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.os.Looper
import android.view.View
import android.view.WindowManager
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import com.android.providers.media.MediaProvider
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app as Android would, with Robolectric as the host (the README's start command; not a
 * test): resolves the manifest's MAIN/LAUNCHER activity, starts it and every activity the app
 * starts, runs the app's own flow on the main looper's clock, and for each window whose content
 * changes prints its visible texts and saves a PNG under target/screens. It also plays the other
 * parts of the device: the document picker answers with the gallery's one photo (a plain grey
 * one), the crop app crops it to the requested size, SurfaceViews
 * get their surfaces, and toasts and the gallery's new pictures are printed. Its arguments are the
 * user's part: texts to tap, in order, each as soon as the screen shows it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AppHost.FrameworkMedia::class])
class AppHost {
    /** The framework's own MediaStore.Images.Media reads the photo (Robolectric's answers a blank 100x100). */
    @Implements(MediaStore.Images.Media::class)
    class FrameworkMedia

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("apphost.taps", args.joinToString("\n"))
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    private val activities = mutableListOf<ActivityController<*>>()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildContentProvider(MediaProvider::class.java).create(MediaStore.AUTHORITY)
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var taps = System.getProperty("apphost.taps", "").split("\n").filter { it.isNotEmpty() }
        val shown = mutableMapOf<String, List<String>>()
        var screens = 0
        var quiet = 0
        var toasts = 0
        while (quiet < 8 && screens < 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(100) // the app's worker threads run in real time
            generateSequence { shadowOf(app).nextStartedActivity }.toList()
                .filter { it.component?.packageName == app.packageName }.forEach { start(it) }
            activities.toList().forEach { answer(it.get()) }
            activities.filter { it.get().isFinishing }.forEach {
                it.pause().stop().destroy()
                activities.remove(it)
            }
            quiet++
            for (window in Screen.windows()) {
                val title = (window.layoutParams as WindowManager.LayoutParams).title.toString().substringAfterLast('.')
                val texts = Screen.texts(window)
                if (shown[title] != texts) {
                    shown[title] = texts
                    quiet = 0
                    println("== $title: ${texts.joinToString(" | ")}")
                    Screen.png(window, File("target/screens/%02d-%s.png".format(++screens, title.replace(Regex("\\W"), "_"))))
                }
                surfaces(window)
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("== toast: ${ShadowToast.getTextOfLatestToast()}")
                quiet = 0
            }
            if (taps.isNotEmpty() && Screen.click(taps[0])) {
                println("-> tap ${taps[0]}")
                taps = taps.drop(1)
                quiet = 0
            }
        }
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)?.use {
            while (it.moveToNext()) {
                val file = it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { o -> BitmapFactory.decodeFile(file, o) }
                println("== gallery: $file ${size.outMimeType} ${size.outWidth}x${size.outHeight}")
            }
        }
        activities.forEach { it.pause().stop().destroy() }
    }

    /** The device's document picker and crop app answer the activity's requests. */
    private fun answer(activity: Activity) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        val intent = request.intent
        if (intent.component == null) println("-> ${intent.action}")
        when (intent.action) {
            Intent.ACTION_OPEN_DOCUMENT -> {
                val photo = File(activity.cacheDir, "photo.jpg")
                photo.outputStream().use { Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            "com.android.camera.action.CROP" -> {
                val photo = activity.contentResolver.openInputStream(intent.data!!).use { BitmapFactory.decodeStream(it) }
                val w = intent.getIntExtra("outputX", photo.width)
                val h = intent.getIntExtra("outputY", photo.height)
                val scale = maxOf(w / photo.width.toFloat(), h / photo.height.toFloat())
                val cropped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                Canvas(cropped).apply {
                    translate((w - photo.width * scale) / 2, (h - photo.height * scale) / 2)
                    scale(scale, scale)
                    drawBitmap(photo, 0f, 0f, null)
                }
                activity.contentResolver.openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use {
                    cropped.compress(Bitmap.CompressFormat.JPEG, 95, it)
                }
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
            }
        }
    }

    /** A SurfaceView on screen gets its surface, as the window's compositor gives it. */
    private fun surfaces(view: View) {
        if (view is SurfaceView && view.width > 0 && view !in surfaceViews) {
            surfaceViews += view
            val holder = object : SurfaceHolder by view.holder {
                override fun getSurface() = Surface(SurfaceTexture(0))
            }
            shadowOf(view).fakeSurfaceHolder.callbacks.forEach {
                it.surfaceCreated(holder)
                it.surfaceChanged(holder, PixelFormat.RGBA_8888, view.width, view.height)
            }
        } else if (view is ViewGroup) {
            (0 until view.childCount).forEach { surfaces(view.getChildAt(it)) }
        }
    }

    private val surfaceViews = mutableListOf<SurfaceView>()

    private fun start(intent: Intent) {
        val type = Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java)
        activities += Robolectric.buildActivity(type, intent).setup()
        println("-> start ${type.simpleName}")
    }
}
