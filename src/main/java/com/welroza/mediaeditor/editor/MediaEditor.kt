package com.welroza.mediaeditor.editor

import android.content.Context

/**
 * The engine's context for resources, toasts and media sources; set by MediaFilter.init and by
 * the application at start.
 */
object MediaEditor {
    lateinit var context: Context
}
