package com.welroza.mediaeditor.editor.bean

import androidx.lifecycle.LiveData
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A LiveData of a list: add appends and posts the list to observers; iteration walks the items.
 */
class ListLiveData<T>(private val items: MutableList<T> = CopyOnWriteArrayList()) :
    LiveData<List<T>>(items), Iterable<T> {
    fun add(item: T) {
        items.add(item)
        postValue(items)
    }

    override fun iterator(): Iterator<T> = items.iterator()
}
