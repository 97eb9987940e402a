/*
 * Stores the application context in the companion and in MediaEditor when the process starts, so
 * later readers of either get a context that outlives any activity.
 */
package com.welroza.idphoto

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.welroza.mediaeditor.editor.MediaEditor

class MyApplication : Application() {
    companion object {
        /**
         * The application context, set in onCreate before any activity starts.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        MediaEditor.context = applicationContext
    }
}
