package com.welroza.idphoto.tool

import android.content.Context
import com.welroza.idphoto.MyApplication

object KeyMapUtils {
    const val PHOTO_PX_HINT = "pxHint"
    const val PRIVACY = "privacy"

    /**
     * Every key lives in one private file named "data". apply() writes to disk asynchronously.
     */
    fun put(string: String, value: String) {
        MyApplication.context.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
            .putString(string, value).apply()
    }

    /**
     * Returns null when the key is absent.
     */
    fun get(string: String): String? {
        return MyApplication.context.getSharedPreferences("data", Context.MODE_PRIVATE)
            .getString(string, null)
    }

    fun put(string: String, value: Boolean) {
        MyApplication.context.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
            .putBoolean(string, value).apply()
    }

    /**
     * Returns false when the key is absent. A key stored as a String makes this call throw
     * ClassCastException.
     */
    fun has(string: String): Boolean {
        return MyApplication.context.getSharedPreferences("data", Context.MODE_PRIVATE)
            .getBoolean(string, false)
    }
}
