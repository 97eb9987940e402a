package com.welroza.mediaeditor.editor

import android.content.Context
import android.util.Size
import java.util.Locale

/**
 * Small helpers for sizes, times and paths.
 */
object Tool {
    /**
     * Scales w x h to fit inside surfaceW x surfaceH, keeping the ratio: 100x200 in 400x400 gives
     * 200x400.
     */
    fun getFit(w: Int, h: Int, surfaceW: Int, surfaceH: Int): Size {
        val scale = minOf(surfaceW / w.toFloat(), surfaceH / h.toFloat())
        return Size((w * scale).toInt(), (h * scale).toInt())
    }

    /** Milliseconds as mm:ss.SSS, for example 83456 gives 01:23.456. */
    fun toTime(ms: Long): String =
        String.format(Locale.US, "%02d:%02d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000)

    /** The app's own folder on external storage, or its internal files folder without one. */
    fun getSdcardDataPath(context: Context): String =
        (context.getExternalFilesDir(null) ?: context.filesDir).path
}
