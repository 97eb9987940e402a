/*
 * Reads and writes string and boolean values in the private SharedPreferences file "data" through
 * MyApplication.context. Writes use apply, so they are saved asynchronously.
 */
package com.welroza.idphoto.tool

import android.content.Context
import com.welroza.idphoto.MyApplication

object KeyMapUtils {
    const val PHOTO_PX_HINT = "pxHint"
    const val PRIVACY = "privacy"

    fun put(key: String, value: String) {
        MyApplication.context.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
            .putString(key, value).apply()
    }

    /**
     * Returns null when the key is absent.
     */
    fun get(key: String): String? {
        return MyApplication.context.getSharedPreferences("data", Context.MODE_PRIVATE)
            .getString(key, null)
    }

    fun put(key: String, value: Boolean) {
        MyApplication.context.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
            .putBoolean(key, value).apply()
    }

    /**
     * Returns the stored boolean rather than whether the key exists, and gives false when the key
     * is absent.
     */
    fun has(key: String): Boolean {
        return MyApplication.context.getSharedPreferences("data", Context.MODE_PRIVATE)
            .getBoolean(key, false)
    }
}
