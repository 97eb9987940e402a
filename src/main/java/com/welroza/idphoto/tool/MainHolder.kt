/*
 * ViewHolder that carries one bound item in mData, and subclasses override build to show it.
 */
package com.welroza.idphoto.tool

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class MainHolder<H>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var mData: H? = null

    /**
     * Throws NullPointerException when mData is unset.
     */
    fun getBean(): H {
        return mData!!
    }

    open fun build() {

    }
}
