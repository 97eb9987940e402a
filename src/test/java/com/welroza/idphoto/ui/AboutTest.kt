/*
 * Drives the about screen under Robolectric: the consent prompt on the launcher, the version shown
 * on the about page, its links to the web page activity, and revoking consent. startAsks runs the
 * splash activity, taps agree when the privacy prompt shows and reports whether it did. A second
 * call therefore tells whether the agreement was kept. The second test adds the about fragment to
 * a bare about activity and reads its version text.
 */
package com.welroza.idphoto.ui

import android.os.Looper
import android.webkit.WebView
import com.welroza.idphoto.MainActivity
import com.welroza.idphoto.R
import com.welroza.idphoto.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    /**
     * Runs main-looper work due within the next 100 ms, so posted UI steps finish before the
     * screen is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun str(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** Starts the app from its launcher activity; true when it asks for consent (then agrees). */
    private fun startAsks(): Boolean {
        // setup takes the splash through create, start and resume, so its prompt can be on screen
        // when the texts are read.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle()
        val asks = Screen.allTexts().contains(str(R.string.privacy_title))
        if (asks) assertTrue(Screen.click(str(R.string.privacy_agree)))
        splash.pause().stop().destroy()
        return asks
    }

    @Test
    fun aboutOpensPagesAndRevokingConsentAsksAgain() {
        // The first start asks and the second doesn't, because the agreement is kept.
        assertTrue(startAsks())
        assertFalse(startAsks())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(shadowOf(main).clickMenuItem(R.id.about))
        // The about screen is built from the intent that the menu click started, so its extras are
        // the ones the app sent.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(Screen.allTexts().contains("V1.0"))
        for ((button, page) in listOf(R.string.privacy_policy to "yszc.html", R.string.user_agreement to "yhxy.html")) {
            assertTrue(Screen.click(str(button)))
            val intent = shadowOf(about).nextStartedActivity
            assertEquals(WebActivity::class.java.name, intent.component!!.className)
            val url = intent.getStringExtra("url")!!
            assertTrue(url, url.endsWith(page))
            val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
            // The web page activity loads exactly the URL it was given in the "url" extra.
            assertEquals(url, shadowOf(web.findViewById<WebView>(R.id.lollipopWebView)).lastLoadedUrl)
        }

        assertTrue(Screen.click(str(R.string.revoke_privacy)))
        // Revoking consent finishes the about screen, and the next launch asks for consent again.
        assertTrue(about.isFinishing)
        assertTrue(startAsks())
    }

    @Test
    fun aboutFragmentShowsTheVersionName() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val fragment = AboutFragment()
        about.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertEquals("V1.0", fragment.root.nameText.text.toString())
    }
}
