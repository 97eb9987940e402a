package com.welroza.idphoto.tool

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {
    /**
     * A file name made of the current time, e.g. "20261217_121530_123.jpg".
     */
    fun getTimeFile(ext: String): String {
        return SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + "." + ext
    }

    /**
     * A new empty file in the cache folder, shared through the app's FileProvider so that the
     * camera app can write it.
     */
    fun newCacheFileUri(context: Context, name: String): Uri {
        val file = File(context.cacheDir, name)
        file.createNewFile()
        return FileProvider.getUriForFile(context, "com.welroza.idphoto.fileprovider", file)
    }
}
