/*
 * Adapter base for RecyclerView that shows a list of items, with an optional header view (begin)
 * before them and an optional footer view (end) after them. Adapter positions are mapped so that
 * the header sits at 0 and the footer is last. Item positions shift by one when a header exists.
 * Subclasses create item holders in onCreateHolder, and each holder fills itself in
 * MainHolder.build once its item is set.
 */
package com.welroza.idphoto.tool

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<T, U> : RecyclerView.Adapter<MainHolder<T>>() {
    companion object {
        const val TYPE_DEF = 0
        const val TYPE_BEGIN = -1
        const val TYPE_END = -2
    }

    var begin: View? = null
    var end: View? = null
    /**
     * Assigning a new list refreshes every row, but changing the current list in place does not
     * notify the adapter.
     */
    var data = mutableListOf<T>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        var c = data.size
        if (begin != null) {
            c += 1
        }
        if (end != null) {
            c += 1
        }
        return c
    }

    /**
     * With begin, end and 3 items, itemCount is 5, so position 0 is TYPE_BEGIN, position 4 is
     * TYPE_END and positions 1 to 3 are TYPE_DEF.
     */
    override fun getItemViewType(position: Int): Int {
        return if (begin != null && position == 0) {
            TYPE_BEGIN
        } else if (end != null && position == itemCount - 1) {
            TYPE_END
        } else {
            TYPE_DEF
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainHolder<T> {
        return when (viewType) {
            TYPE_BEGIN -> begin?.let { MainHolder<T>(it) } ?: onCreateHolder(parent, viewType)
            TYPE_END -> end?.let { MainHolder<T>(it) } ?: onCreateHolder(parent, viewType)
            else -> onCreateHolder(parent, viewType)
        }
    }

    abstract fun onCreateHolder(parent: ViewGroup, viewType: Int): MainHolder<T>

    override fun onBindViewHolder(mainHolder: MainHolder<T>, position: Int) {
        if (begin != null) {
            if (position == 0 || (end != null && position == itemCount - 1)) {
                return
            } else {
                // A header shifts items by one, so position 2 binds data[1].
                mainHolder.mData = data[position - 1]
            }
        } else if (end != null && position == itemCount - 1) {
            return
        } else {
            mainHolder.mData = data[position]
        }
        // Only non-null items are built.
        if (mainHolder.mData != null) {
            mainHolder.build()
        }
    }


    fun addData(data: T) {
        this.data.add(data)
        // The new item's adapter position is size after a header, or size - 1 without one.
        notifyItemInserted(if (begin != null) this.data.size else this.data.size - 1)
    }
}
