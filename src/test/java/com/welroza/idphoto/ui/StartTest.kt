/*
 * Checks SplashActivity's start flow. On the first start it shows a consent prompt, stores the
 * PRIVACY flag once the user agrees, and then hands over to MainActivity. Later starts skip the
 * prompt. The second test covers a splash started only to load an ad and a splash whose ad is
 * dismissed. Started activities are read from the application's shadow, and time is moved on by
 * idling the main looper for a given span.
 */
package com.welroza.idphoto.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.welroza.idphoto.MainActivity
import com.welroza.idphoto.Screen
import com.welroza.idphoto.tool.KeyMapUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The application's shadow records activities started from any activity, so
     * nextStartedActivity sees what the splash launched.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs main-looper tasks that fall due within the next ms of looper time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun firstStartAsksConsentThenOpensTheMainScreenAndLaterStartsDoNot() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(100)
        assertTrue(Screen.allTexts().contains("同意"))
        assertFalse(KeyMapUtils.has(KeyMapUtils.PRIVACY))
        // Five seconds pass with the prompt still showing, so any timed handoff would already have
        // fired.
        idle(5000)
        assertNull("nothing goes on before consent", shadowOf(app).nextStartedActivity)

        assertTrue(Screen.click("同意"))
        assertTrue(KeyMapUtils.has(KeyMapUtils.PRIVACY))
        // MainActivity must be started within 2.5 s of agreeing.
        idle(2500)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // Robolectric only records the start intent and does not create the activity, so
        // MainActivity is built here to check that its list shows.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(100)
        assertTrue(Screen.allTexts().any { it.startsWith("一寸 ") })

        // PRIVACY is still stored from the consent above, so this start must go straight to
        // MainActivity without the prompt.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle(100)
        assertFalse(Screen.allTexts().contains("同意"))
        idle(2500)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun loadOnlyStartWithoutAnAdStaysAndADismissedAdThatNeverZoomedOutHandsNothingOver() {
        // Stores consent first, so both splashes below skip the prompt.
        KeyMapUtils.put(KeyMapUtils.PRIVACY, true)
        val loadOnly = Robolectric.buildActivity(SplashActivity::class.java,
            Intent(app, SplashActivity::class.java).putExtra("load_ad_only", true)).setup().get()
        idle(2500)
        // Unlike the normal start, which has handed over by 2.5 s, this splash is still open with
        // no ad loaded.
        assertFalse(loadOnly.isFinishing)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Calling onADDismissed directly, with no ad ever shown, finishes the splash with
        // RESULT_CANCELED.
        splash.onADDismissed()
        assertTrue(splash.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).resultCode)
    }
}
