package com.welroza.idphoto

import android.content.Intent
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
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app as Android would, with Robolectric as the host (the README's start command; not a
 * test): resolves the manifest's MAIN/LAUNCHER activity, starts it and every activity the app
 * starts, runs the app's own flow on the main looper's clock, and for each window whose content
 * changes prints its visible texts and saves a PNG under target/screens. Its arguments are the
 * user's part: texts to tap, in order, each as soon as the screen shows it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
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
        Robolectric.buildContentProvider(com.android.providers.media.MediaProvider::class.java).create(android.provider.MediaStore.AUTHORITY)
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var taps = System.getProperty("apphost.taps", "").split("\n").filter { it.isNotEmpty() }
        val shown = mutableMapOf<String, List<String>>()
        var screens = 0
        var quiet = 0
        while (quiet < 8 && screens < 40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            generateSequence { shadowOf(app).nextStartedActivity }.toList().forEach { start(it) }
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
            }
            if (taps.isNotEmpty() && Screen.click(taps[0])) {
                println("-> tap ${taps[0]}")
                taps = taps.drop(1)
                quiet = 0
            }
        }
        activities.forEach { it.pause().stop().destroy() }
    }

    private fun start(intent: Intent) {
        val type = Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java)
        activities += Robolectric.buildActivity(type, intent).setup()
        println("-> start ${type.simpleName}")
    }
}
