/*
 * Keeps a time window in frames (start, end, and a join offset) for one filter, and turns the
 * attached filter handle on or off as the playback frame moves. Setting compoundTime passes the
 * value to every listener in compoundTimes. The init block adds onVideoFps to that list, so each
 * new frame updates videoFps and isVisible and the filter's open state. onDestroy takes it off the
 * list again.
 */
package com.welroza.mediaeditor.editor.handle

import androidx.lifecycle.MutableLiveData
import com.welroza.mediaeditor.editor.MediaFilter

/**
 * 时间操作特效
 */
open class TimeHandle(
    val mediaFilter: MediaFilter,
    filterHandle: FilterHandle<*>?,
) : ITimeHandle {

    override var videoFps: Int = 0

    /**
     * 过滤器素材的时长
     */
    override var lengthFps = 0
        set(value) {
            field = value
            // The setters post only when a LiveData has been assigned, since these fields start as
            // null.
            onLengthChanges?.postValue(field)
        }


    override var startFps = 0
        set(value) {
            field = value
            onStartFpsChanges?.postValue(field)
        }

    override var endFps = 0
        set(value) {
            field = value
            onEndFpsChanges?.postValue(field)
        }


    override var joinFps = 0
        set(value) {
            field = value
            onJoinFpsChanges?.postValue(field)
        }


    override var onStartFpsChanges: MutableLiveData<Int>? = null
    override var onEndFpsChanges: MutableLiveData<Int>? = null
    override var onJoinFpsChanges: MutableLiveData<Int>? = null
    override var onLengthChanges: MutableLiveData<Int>? = null

    var startOffset: Float = 0F
    var endOffset: Float = 0F

    override var isVisible: Boolean = false

    /**
     * 过滤器,可不填写，也可以指定一个
     */
    open var filterHandle: FilterHandle<*>? = filterHandle

    /**
     * Unlike the other LiveData fields, this one exists from the start, so frame updates are
     * always posted.
     */
    override var onFpsChanges: MutableLiveData<Int>? = MutableLiveData()

    override fun toString(): String {

        return """{"startFps":${startFps},
            "endFps":${endFps},
            "joinFps":${joinFps},
            "lengthFps":${lengthFps},
            "isOpen":${isOpen},
            "isVisible":${isVisible}}""".trimIndent()
    }


    override var isOpen = true

    override var isFull: Boolean = false


    override var isSetLength: Boolean = true


    override var compoundTime = 0
        set(value) {
            field = value
            // If one listener throws, the rest of that pass is skipped and the exception is
            // swallowed.
            try {
                compoundTimes.forEach {
                    it.invoke(value)
                }
            } catch (e: Exception) {
            }
        }


    var compoundTimes: MutableList<(Int) -> Unit> = mutableListOf()
    // Uses the current filterHandle property, not the constructor argument
    val onVideoFps:(Int)->Unit = onVideoFps@{
        videoFps=it
        onFpsChanges?.postValue(it)
        // A closed handle forces the filter off but leaves isVisible as it was.
        if (!isOpen) {
            this.filterHandle?.apply {
                if (this.isOpen)
                    this.setFilterOpen(false)
            }
            return@onVideoFps
        }
        // With joinFps 30, startFps 10 and endFps 50, frames 40 to 80 inclusive show the filter;
        // frames 39 and 81 hide it.
        if (it < joinFps + startFps) {
            isVisible = false
            this.filterHandle?.setFilterOpen(false)
        } else if (it > joinFps + endFps) {
            this.filterHandle?.setFilterOpen(false)
            isVisible = false
        } else {
            this.filterHandle?.setFilterOpen(true)
            isVisible = true
        }
    }

    init {

        compoundTimes.add(onVideoFps)
    }

    open fun onDestroy() {
        // Removal works because the same lambda instance was added in init.
        compoundTimes.remove(onVideoFps)
    }
}
