package com.welroza.idphoto.bean

import androidx.compose.runtime.mutableStateOf
import kotlin.math.roundToInt

/**
 * A photo size in millimetres and the print dpi. The pixel size follows from them
 * (px = mm / 25.4 * dpi, rounded); setting a pixel size stores the millimetres it gives at this dpi.
 * Size and dpi are Compose state, so a shown spec follows them.
 */
class PhoneInfo {
    var name: String = ""

    private val widthMMState = mutableStateOf(0f)
    var widthMM: Float
        set(widthMM) { widthMMState.value = widthMM }
        get() = widthMMState.value

    private val heightMMState = mutableStateOf(0f)
    var heightMM: Float
        set(heightMM) { heightMMState.value = heightMM }
        get() = heightMMState.value

    private val dpiState = mutableStateOf(300)
    var dpi: Int
        set(dpi) { dpiState.value = dpi }
        get() = dpiState.value

    var widthPx: Int
        get() = (widthMM / 25.4f * dpi).roundToInt()
        set(value) {
            widthMM = value * 25.4f / dpi
        }

    var heightPx: Int
        get() = (heightMM / 25.4f * dpi).roundToInt()
        set(value) {
            heightMM = value * 25.4f / dpi
        }

    /**
     * The spec shown beside a size's name, e.g. "25.0×35.0mm 295×413px" at 300 dpi.
     */
    fun toSpecs(): String {
        return String.format("%.1f×%.1fmm %d×%dpx", widthMM, heightMM, widthPx, heightPx)
    }
}
