package com.welroza.mediaeditor.editor.filter.blend

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Names, filters and indexes map both ways with one index: n is getBlends()[n] and
 * getBlendName(n); 0 (no blend) and anything unknown read "混合模式". The blend hosts' setters
 * follow the same index (FiltersTest).
 */
@RunWith(RobolectricTestRunner::class)
class BlendManagerTest {
    @Test
    fun everyNameMapsToItsFilterAndBack() {
        val names = BlendManager.getBlends()
        assertEquals(20, names.toSet().size)
        names.forEachIndexed { index, name ->
            val filter = BlendManager.getBlend(name)!!
            assertEquals(name, BlendManager.getBlendName(filter))
            if (index > 0) assertEquals(name, BlendManager.getBlendName(index))
        }
        assertEquals(20, names.map { BlendManager.getBlend(it)!!.javaClass }.toSet().size)
        assertEquals("正常", names[0])
        listOf(0, 20, -1, null).forEach { assertEquals("混合模式", BlendManager.getBlendName(it)) }
        assertEquals("混合模式", BlendManager.getBlendName(null as BlendFilter?))
        assertNull(BlendManager.getBlend("混合模式"))
    }
}
