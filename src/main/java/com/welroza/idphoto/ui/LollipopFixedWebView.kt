/*
 * WebView subclass whose three constructors all pass the incoming context through getFixedContext
 * before reaching the superclass. On API levels 21 and 22 that context is replaced by one from
 * createConfigurationContext with an empty Configuration; on every other level the original
 * context is used unchanged.
 */
package com.welroza.idphoto.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

class LollipopFixedWebView : WebView {
    companion object {
        @SuppressLint("ObsoleteSdkInt")
        fun getFixedContext(context: Context): Context {
            // detect if lollipop
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                context.createConfigurationContext(Configuration())
            } else {
                context
            }
        }
    }

    constructor(context: Context) : super(getFixedContext(context))

    constructor(context: Context, attrs: AttributeSet?) : super(getFixedContext(context), attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        getFixedContext(context),
        attrs,
        defStyleAttr
    )
}
