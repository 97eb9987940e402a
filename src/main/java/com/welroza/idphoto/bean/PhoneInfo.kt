package com.welroza.idphoto.bean

import kotlin.math.roundToInt

/**
 * A photo size in millimetres and the print dpi. The pixel size follows from them
 * (px = mm / 25.4 * dpi, rounded); setting a pixel size stores the millimetres it gives at this dpi.
 */
class PhoneInfo {
    var name: String = ""
    var widthMM: Float = 0f
    var heightMM: Float = 0f
    var dpi: Int = 300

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
