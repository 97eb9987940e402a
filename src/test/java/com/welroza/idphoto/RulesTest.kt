/*
 * Checks four rules in Robolectric tests: how an ID photo spec turns millimetres and dpi into
 * pixels and back, how the main view model spreads a print dpi to every spec, how the list adapter
 * places data between an optional header and footer, and how KeyMapUtils reads stored flags.
 */
package com.welroza.idphoto

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welroza.idphoto.bean.PhoneInfo
import com.welroza.idphoto.tool.BaseAdapter
import com.welroza.idphoto.tool.KeyMapUtils
import com.welroza.idphoto.tool.MainHolder
import com.welroza.idphoto.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun pixelSizeFollowsMillimetresAndDpi() {
        val info = PhoneInfo().apply { widthMM = 25f; heightMM = 35f }
        // 295 × 413 is 25 × 35 mm at 300 dpi, rounded to the nearest pixel: 25 / 25.4 × 300 ≈
        // 295.3 and 35 / 25.4 × 300 ≈ 413.4.
        assertEquals(295 to 413, info.widthPx to info.heightPx)
        info.dpi = 600
        // At 600 dpi the exact sizes are 590.55 and 826.77, and they come out as 591 and 827, so
        // pixels are rounded rather than truncated.
        assertEquals(591 to 827, info.widthPx to info.heightPx)
        info.widthPx = 1000
        info.heightPx = 1
        assertEquals(1000 to 1, info.widthPx to info.heightPx)
        // Setting pixels writes millimetres back: 1000 / 600 × 25.4 ≈ 42.333. One pixel is about
        // 0.042 mm, which toSpecs prints as 0.0.
        assertEquals(42.333f, info.widthMM, 0.001f)
        assertEquals("42.3×0.0mm 1000×1px", info.toSpecs())
    }

    @Test
    fun dpiReachesEverySizeAndTheSelectionStartsOnOneInch() {
        val model = MainViewModel()
        // The selection starts on the second entry. At 1200 dpi it gives 1181 × 1654, which is the
        // 25 × 35 mm size.
        assertSame(model.phoneInfoList[1], model.selectPhoneInfo)
        assertEquals(12, model.phoneInfoList.size)
        model.setDpi(1200)
        assertEquals(1200, model.printDpi)
        assertTrue(model.phoneInfoList.all { it.dpi == 1200 })
        assertEquals(1181 to 1654, model.selectPhoneInfo.widthPx to model.selectPhoneInfo.heightPx)
    }

    @Test
    fun adapterBindsDataBetweenHeaderAndFooterAndInsertsAtTheNewRow() {
        val context = RuntimeEnvironment.getApplication()
        val adapter = object : BaseAdapter<String, Unit>() {
            override fun onCreateHolder(parent: ViewGroup, viewType: Int) = MainHolder<String>(View(context))
        }
        adapter.begin = View(context)
        adapter.end = View(context)
        adapter.data = mutableListOf("a", "b")
        // Binds every position into a fresh holder. The header at 0 and the footer at 3 get no
        // item, so their mData stays null.
        val bound = (0 until adapter.itemCount).map { MainHolder<String>(View(context)).apply { adapter.onBindViewHolder(this, it) }.mData }
        assertEquals(listOf(null, "a", "b", null), bound)

        val inserted = mutableListOf<Int>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += positionStart }
        })
        adapter.addData("c")
        adapter.begin = null
        adapter.addData("d")
        // With the header, "c" lands at 1 + 2 = 3. Without it, "d" lands at 0 + 3 = 3, so both
        // inserts report 3.
        assertEquals(listOf(3, 3), inserted)
    }

    @Test
    fun keysDefaultToAbsent() {
        // Relies on each Robolectric test starting with a new application, so nothing is stored
        // yet.
        assertFalse(KeyMapUtils.has(KeyMapUtils.PRIVACY))
        assertNull(KeyMapUtils.get("name"))
        KeyMapUtils.put(KeyMapUtils.PRIVACY, true)
        KeyMapUtils.put("name", "value")
        assertTrue(KeyMapUtils.has(KeyMapUtils.PRIVACY))
        assertEquals("value", KeyMapUtils.get("name"))
        KeyMapUtils.put(KeyMapUtils.PRIVACY, false)
        // has reports the stored boolean, not just whether the key is present: putting false reads
        // back as absent.
        assertFalse(KeyMapUtils.has(KeyMapUtils.PRIVACY))
    }
}
