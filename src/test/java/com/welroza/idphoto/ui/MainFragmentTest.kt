/*
 * Drives the main screen of a Robolectric-built MainActivity. The first test picks a size and a
 * dpi and checks the size row's pixel text. It then picks a photo from the album, checks the crop
 * request the app sends, and answers that request to see when navigation moves on and when the
 * chosen image is stored in MainViewModel. The second test checks that the camera button asks for
 * the camera permission before it starts anything else. Each tap is followed by idle() so that
 * work posted to the main looper runs before the next check.
 */
package com.welroza.idphoto.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.MediaStore
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.welroza.idphoto.MainActivity
import com.welroza.idphoto.R
import com.welroza.idphoto.Screen
import com.welroza.idphoto.tool.Utils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class MainFragmentTest {
    /**
     * JUnit makes a new test-class instance for each test, so each test gets a freshly set-up
     * activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Advances the main looper's clock by 100 ms and runs every task due by then, including
     * delayed posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * The !! makes the test fail if the nav controller has no current destination.
     */
    private fun destination() = (activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment)
        .navController.currentDestination!!.id

    @Test
    fun sizeAndDpiMakeTheCropSpecAndACropThatOpensLeadsToTheEditScreen() {
        idle()
        // The row's text ends with its dimensions, so the row is matched by its prefix.
        assertTrue(Screen.click(Screen.allTexts().first { it.startsWith("二寸 ") }))
        assertTrue(Screen.click("300dpi"))
        idle()
        assertTrue(Screen.click("600dpi"))
        idle()
        // 33 mm / 25.4 × 600 = 779.5, rounded to 780; 53 mm / 25.4 × 600 = 1251.97, rounded to
        // 1252. The row text therefore shows that the 600dpi choice took effect.
        assertTrue(Screen.allTexts().containsAll(listOf("600dpi", "二寸 33.0×53.0mm 780×1252px")))

        assertTrue(Screen.click("相册"))
        // nextStartedActivityForResult removes the recorded request from the queue, so each call
        // reads the next one.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        assertArrayEquals(arrayOf("image/*"), pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val photo = Utils.newCacheFileUri(activity, "photo.jpg")
        // Delivers the pick result to the activity as if the document picker had returned it. This
        // must start the crop request that is read next.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))

        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.android.camera.action.CROP", crop.action)
        assertEquals(photo, crop.data)
        // 33 x 53 mm at 600 dpi
        assertEquals(780, crop.getIntExtra("outputX", 0))
        assertEquals(1252, crop.getIntExtra("outputY", 0))
        // The aspect extras equal the output size, so the crop frame keeps exactly the 780:1252
        // ratio.
        assertEquals(780, crop.getIntExtra("aspectX", 0))
        assertEquals(1252, crop.getIntExtra("aspectY", 0))

        // The host's crop app writes the cropped photo to the output it was given.
        val output = crop.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(activity.filesDir, "external_cache_path/" + output.lastPathSegment).writeBytes(ByteArray(16))
        // A cancelled crop keeps the main screen and the selection.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(R.id.mainFragment, destination())
        assertNull(ViewModelProvider(activity).get(MainViewModel::class.java).selectImageUrl)
        // The same crop request is answered again, now with RESULT_OK and no data. The stored
        // image is therefore the output URI the app handed out, as the next asserts check.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null)
        idle()
        assertEquals(R.id.imageSizeFragment, destination())
        assertEquals(output, ViewModelProvider(activity).get(MainViewModel::class.java).selectImageUrl)
    }

    @Test
    fun theCameraAsksForThePermissionFirst() {
        idle()
        assertTrue(Screen.click("拍照"))
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // On this API the permission request is itself an activity started for result.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // No second activity was started, so the camera is not opened before the permission is
        // answered.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
