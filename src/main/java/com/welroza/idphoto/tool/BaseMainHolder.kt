package com.welroza.idphoto.tool

import androidx.viewbinding.ViewBinding

/**
 * A MainHolder over a view binding; bean is the bound item.
 */
open class BaseMainHolder<T, B : ViewBinding>(val binding: B) : MainHolder<T>(binding.root) {
    val bean: T
        @JvmName("bean") get() = getBean()
}
