package com.welroza.idphoto

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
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
import android.os.SystemClock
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity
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
 * one), the permission dialog allows what is asked, the camera takes a plain grey photo, the crop
 * app crops it to the requested size, SurfaceViews get their surfaces, finishAffinity closes the
 * task, and toasts and the gallery's new pictures are printed. Its arguments are the
 * user's part, in order: texts to tap, each as soon as the screen shows it; `label=text` to type
 * into the shown field with that label; `x,y` for a finger tap at that pixel of the topmost
 * window, as its PNG shows it, once the screen has settled.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AppHost.FrameworkMedia::class, AppHost.Task::class])
class AppHost {
    /** The framework's own MediaStore.Images.Media reads the photo (Robolectric's answers a blank 100x100). */
    @Implements(MediaStore.Images.Media::class)
    class FrameworkMedia

    /** The activity manager's finishAffinity closes the activities below this one too (Robolectric's only this one). */
    @Implements(Activity::class)
    class Task : ShadowActivity() {
        @RealObject private lateinit var activity: Activity

        @Implementation
        override fun finishAffinity() = activities.map { it.get() }.let { it.take(it.indexOf(activity) + 1) }.forEach { it.finish() }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("apphost.taps", args.joinToString("\n"))
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        private val activities = mutableListOf<ActivityController<*>>()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildContentProvider(MediaProvider::class.java).create(MediaStore.AUTHORITY)
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var taps = System.getProperty("apphost.taps", "").split("\n").filter { it.isNotEmpty() }
        val shown = mutableMapOf<View, List<String>>()
        var screens = 0
        var quiet = 0
        var toasts = 0
        while (quiet < 8 && screens < 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(100) // the app's worker threads run in real time
            quiet++
            generateSequence { shadowOf(app).nextStartedActivity }.toList()
                .filter { it.component?.packageName == app.packageName }.forEach { start(it); quiet = 0 }
            activities.toList().forEach { if (answer(it.get())) quiet = 0 }
            activities.filter { it.get().isFinishing }.forEach {
                println("-> finish ${it.get().javaClass.simpleName}")
                it.pause().stop().destroy()
                activities.remove(it)
                quiet = 0
            }
            if (shown.keys.retainAll(Screen.windows())) quiet = 0
            for (window in Screen.windows()) {
                val title = (window.layoutParams as WindowManager.LayoutParams).title.toString().substringAfterLast('.')
                val texts = Screen.texts(window)
                if (shown[window] != texts) {
                    shown[window] = texts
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
            val timer = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis()
            if (taps.isNotEmpty() && tap(taps[0], quiet > 0 && !timer)) {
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

    /**
     * The user's part: `x,y` once [settled] (nothing new for a round and no timer pending),
     * `label=text`, or a text to tap; false if it can't be done yet.
     */
    private fun tap(tap: String, settled: Boolean): Boolean {
        val xy = tap.split(',').mapNotNull { it.toFloatOrNull() }
        return when {
            xy.size == 2 -> settled && Screen.touch(Screen.windows().last(), xy[0], xy[1])
            '=' in tap -> Screen.setText(tap.substringBefore('='), tap.substringAfter('='))
            else -> Screen.click(tap)
        }
    }

    /** The device's permission dialog, document picker, camera and crop app answer the activity's requests. */
    private fun answer(activity: Activity): Boolean {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        val intent = request.intent
        if (intent.component == null) println("-> ${intent.action}")
        val grey = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }
        when (intent.action) {
            PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                val asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                shadowOf(activity.application).grantPermissions(*asked)
                val results = IntArray(asked.size) { PackageManager.PERMISSION_GRANTED }
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent(intent).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
            }
            Intent.ACTION_OPEN_DOCUMENT -> {
                val file = File(activity.cacheDir, "photo.jpg")
                file.outputStream().use { grey.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            MediaStore.ACTION_IMAGE_CAPTURE -> {
                activity.contentResolver.openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use {
                    grey.compress(Bitmap.CompressFormat.JPEG, 90, it)
                }
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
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
        return true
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
