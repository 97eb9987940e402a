/*
 * Exercises the custom size sheet that opens from the first size row. It checks the choice between
 * mm and px, the px hint with its don't-show-again box, and how typed numbers become
 * MainViewModel's selection and the crop request's output size. Compose radio buttons and check
 * boxes are clicked through their semantics OnClick actions, and texts are found and typed through
 * Screen. cropSize runs the album pick and reads the size from the crop intent, so the tests check
 * both the model and what the crop activity would receive.
 */
package com.welroza.idphoto.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.welroza.idphoto.MainActivity
import com.welroza.idphoto.R
import com.welroza.idphoto.Screen
import com.welroza.idphoto.tool.KeyMapUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StyleFragmentTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The activity-scoped model; the asserts read the selection, unit and dpi from it.
     */
    private val model = ViewModelProvider(activity).get(MainViewModel::class.java)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    /**
     * The text doubles as the failure message, so a tap that finds nothing names the missing text.
     */
    private fun tap(text: String) = assertTrue(text, Screen.click(text)).also { idle() }
    private fun str(id: Int) = activity.getString(id)
    private fun hintShown() = Screen.allTexts().contains(str(R.string.px_hint))
    /**
     * Row 0 is the only one whose text starts with the style string.
     */
    private fun tapRow0() = tap(Screen.allTexts().first { it.startsWith(str(R.string.style)) })

    /** Taps the [i]th shown Compose node that has [key] (radio buttons: Selected; check boxes: ToggleableState). */
    private fun tapNode(key: SemanticsPropertyKey<*>, i: Int = 0) {
        // Indexes only the nodes that carry key, in the order Screen.nodes() gives them. The !!
        // fails the test if that node has no click action.
        Screen.nodes().filter { key in it.config }[i].config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Opens the custom size sheet from row 0, picks the unit's radio (0 mm, 1 px), types the pair and presses OK. */
    private fun custom(unit: Int, width: String, height: String) {
        idle()
        tapRow0()
        tapNode(SemanticsProperties.Selected, unit)
        // The hint is closed only when it shows, because after don't-show-again px is applied
        // without it.
        if (hintShown()) tap(str(R.string.ok))
        // && stops after a failed width, so the height is not typed when the width field is
        // missing.
        assertTrue(Screen.setText(str(R.string.phoneWidth), width) && Screen.setText(str(R.string.phoneHeight), height))
        idle()
        tap(str(R.string.ok))
    }

    /** The crop request's output size for a photo picked from the album. */
    private fun cropSize(): Pair<Int, Int> {
        tap(str(R.string.albums))
        // A content URI under the app's file provider authority; the crop request is expected to
        // carry it.
        val photo = FileProvider.getUriForFile(activity, "com.welroza.idphoto.fileprovider", File(activity.cacheDir, "a.jpg"))
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        idle()
        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.android.camera.action.CROP", crop.action)
        // Missing extras read as 0, which fails the size compares.
        return crop.getIntExtra("outputX", 0) to crop.getIntExtra("outputY", 0)
    }

    @Test
    fun customSizeInMmAndPxReachesSelectionAndCrop() {
        // At the default dpi, 20 × 30 mm gives 236 × 354 px: 20 / 25.4 × 300 = 236.2 and 30 / 25.4
        // × 300 = 354.3.
        custom(0, "20", "30")
        // The custom size is written into slot 0 of the list and that same object is selected.
        assertSame(model.phoneInfoList[0], model.selectPhoneInfo)
        assertEquals(20f, model.selectPhoneInfo.widthMM, 0f)
        assertEquals(236 to 354, cropSize())

        model.setDpi(600)
        custom(1, "600", "800")
        assertSame(model.phoneInfoList[0], model.selectPhoneInfo)
        // At 600 dpi, 600 px is 600 / 600 × 25.4 = 25.4 mm, while the crop keeps the typed 600 ×
        // 800 px.
        assertEquals(25.4f, model.selectPhoneInfo.widthMM, 0.001f)
        assertEquals(600 to 800, cropSize())
    }

    @Test
    fun numbersTypedUnderMmAreTakenAsPxWhenOkIsPressedUnderPx() {
        idle()
        tapRow0()
        assertTrue(Screen.setText(str(R.string.phoneWidth), "30") && Screen.setText(str(R.string.phoneHeight), "40"))
        idle()
        // Switches to px after typing, which brings up the px hint.
        tapNode(SemanticsProperties.Selected, 1)
        // The first OK closes the hint and the second confirms the sheet. The numbers typed under
        // mm are kept as 30 × 40 px rather than converted.
        tap(str(R.string.ok))
        tap(str(R.string.ok))
        assertEquals(MainViewModel.UNIT_PX, model.unit)
        assertEquals(30 to 40, model.selectPhoneInfo.widthPx to model.selectPhoneInfo.heightPx)
    }

    @Test
    fun pxHintShowsUntilDontShowAgain() {
        idle()
        tapRow0()
        tapNode(SemanticsProperties.Selected, 1)
        assertTrue(hintShown())
        // While the hint is up the unit is still mm; it changes only when the hint is confirmed.
        assertEquals(MainViewModel.UNIT_MM, model.unit)
        tap(str(R.string.ok))
        assertFalse(hintShown())
        assertEquals(MainViewModel.UNIT_PX, model.unit)

        // Back to mm and then to px again: the hint returns, because it was only closed, not
        // turned off.
        tapNode(SemanticsProperties.Selected, 0)
        tapNode(SemanticsProperties.Selected, 1)
        assertTrue(hintShown())
        // Ticks the only check box, the hint's don't-show-again box.
        tapNode(SemanticsProperties.ToggleableState)
        tap(str(R.string.ok))
        assertTrue(KeyMapUtils.has(KeyMapUtils.PHOTO_PX_HINT))

        tapNode(SemanticsProperties.Selected, 0)
        tapNode(SemanticsProperties.Selected, 1)
        // With the flag stored, choosing px applies at once and no hint shows.
        assertFalse(hintShown())
        assertEquals(MainViewModel.UNIT_PX, model.unit)
    }
}
