/*
 * Wraps one GPUImage filter with its named Adjust parameters, an optional time handle, links to
 * other handles and child handles. Adjust edits enter through onAdjust: they are either keyframed
 * at the current fps via onSaveAdjust or applied directly. Either way they reach the onAdjust
 * callback and are mirrored into trackPathBean. onReadAdjust replays the keyframed values for a
 * frame into this handle, its children and the blend filter's transform and masking handles. The
 * link setters keep linkToHandle and the target's linkHandle list in step, and onDestroy unwinds
 * links, children, the time handle and the filter.
 */
package com.welroza.mediaeditor.editor.handle

import android.graphics.Color
import android.widget.Toast
import com.welroza.mediaeditor.editor.Adjust
import com.welroza.mediaeditor.editor.FilterChangeListener
import com.welroza.mediaeditor.editor.MediaEditor
import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.bean.TrackPathBean
import com.welroza.mediaeditor.editor.filter.GPUImagePrerenderFilter
import com.welroza.mediaeditor.editor.filter.GPUImageTrackFilter
import com.welroza.mediaeditor.editor.filter.GPUImageVideoFilter
import com.welroza.mediaeditor.editor.filter.MyImageAlphaBlendFilter
import com.welroza.mediaeditor.editor.filter.OrderImageAlphaBlendFilter
import com.welroza.mediaeditor.editor.filter.Transform
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter

/** 渲染滤镜包装 */
open class FilterHandle<T : GPUImageFilter> : FilterChangeListener {
    var isShowMasking: Boolean = false
    var isShowTransform: Boolean = false
    var isShowAudit: Boolean = false
    var isShowChild: Boolean = false
    var isShowFilter: Boolean = false
    /**
     * Cached audio companion handle, created lazily by getAudioFilterHandle for video layers.
     */
    private var audioHandle: FilterHandle<*>? = null
    var onMemoryChange: (() -> Unit)? = null
    /**
     * Each assignment fires onMemoryChange, even when the value is unchanged.
     */
    var isMemory: Boolean = false
        set(value) {
            field = value
            onMemoryChange?.invoke()
        }
    var byCompound: Long? = null
    var groupId: Int = 0
    var mediaFilter: MediaFilter
    var parent: FilterHandle<*>? = null
    /**
     * The setter first drops this handle from the previous target's linkHandle list, then
     * registers it with the new target. If hasLink finds a loop, it shows a toast and leaves the
     * field null instead.
     */
    var linkToHandle: FilterHandle<out GPUImageFilter>? = null
        set(value) {
            field?.linkHandle?.remove(this)
            field = value
            if (value == null) return
            if (value.linkHandle == null) value.linkHandle = mutableListOf()
            if (hasLink(value)) {
                Toast.makeText(
                    MediaEditor.context,
                    com.welroza.mediaeditor.editor.R.string.has_object_not_link,
                    Toast.LENGTH_SHORT
                ).show()
                // 避免循环link
                field = null
                return
            }
            // The contains check keeps one entry per handle when the same target is assigned
            // twice.
            if (!value.linkHandle!!.contains(this)) value.linkHandle?.add(this)
        }
    /**
     * Attaching a track snapshots the current 坐标 adjust into a new TrackPathBean, so x and y come
     * from progress and progress2, or 0 when that adjust is absent. Detaching discards the bean.
     */
    var linkToTrack: FilterHandle<GPUImageTrackFilter>? = null
        set(value) {
            if (value != null) {
                trackPathBean = TrackPathBean().apply {
                    val adjust = getAdjust("坐标")
                    x = adjust?.progress ?: 0f
                    y = adjust?.progress2 ?: 0f
                }
            } else
                trackPathBean = null
            field = value
        }
    var linkHandle: MutableList<FilterHandle<out GPUImageFilter>>? = null

    var menu: List<SmallMenu>? = null

    val name: String
    var niceName: String = ""
        get() = if (field.isNotEmpty()) field else name
    var color: Int = Color.BLACK
    var icon: Int = -1
    var adjustList: MutableList<Adjust> = mutableListOf()

    var filter: T? = null
        set(value) {
            field = value
            // A video or image-sequence layer brings its own time handle, which opens and closes
            // this handle's filter.
            (value as? GPUImageVideoFilter)?.videoHandle?.filterHandle = this
            (value as? OrderImageAlphaBlendFilter)?.let { timeHandle = it.orderHandle.apply { filterHandle = this@FilterHandle } }
        }
    /**
     * Computed on every read. An image-blend layer counts as having a filter unless its time
     * handle is an AudioHandle.
     */
    var hasFilter: Boolean = false
        get() = if (timeHandle is AudioHandle) false else (filter is MyImageAlphaBlendFilter)
    var hasAudio: Boolean = false
        get() = (filter is GPUImageVideoFilter)
    fun setFilterOpen(open: Boolean) {
        filter?.isOpen = open
    }

    /**
     * Only video layers have an audio companion; every other layer gets null.
     */
    fun getAudioFilterHandle(): FilterHandle<*>? {
        if (audioHandle != null) {
            // On later calls the cached handle is rebound to the video's current audio handle, in
            // case the video handle has changed.
            audioHandle?.timeHandle = (timeHandle as VideoHandle).audioHandle
            return audioHandle!!
        }
        if (timeHandle is VideoHandle) {
            audioHandle = FilterHandle<GPUImageFilter>(mediaFilter, "音乐", null).apply {
                niceName = this@FilterHandle.name
                adjustList = mutableListOf<Adjust>().apply {
                    add(Adjust("波", 4000, 1000f, 1000f).withItemType(Adjust.ITEM_TYPE_SOUND))
                    add(Adjust("音量", 4000, 1000f, 1000f))
                }
                // Volume is the progress scaled down by 1000, so a progress of 500 gives a volume
                // of 0.5.
                onAdjust = { filterHandle, adjust ->
                    (filterHandle.timeHandle as AudioHandle).volume = adjust.progress / 1000f
                }
                timeHandle = (this@FilterHandle.timeHandle as VideoHandle).audioHandle
            }
            return audioHandle!!
        }
        return null
    }

    var hasChild: Boolean = false
        get() = adjustList.size > 0 || filter is MyImageAlphaBlendFilter
    /**
     * For blend filters, the setter hands the new list to the filter and sets each child's parent.
     * For every filter type, it queues a render-side replay of all child adjusts so their values
     * take effect.
     */
    var child: MutableList<FilterHandle<*>>? = null
        set(value) {
            field = value
            (filter as? MyImageAlphaBlendFilter)?.apply {
                if (value != null)
                    setFilterHandles(value)
                notifyFilter()
                field?.forEach {
                    it.parent = this@FilterHandle
                }
            }
            mediaFilter.runToRender {
                child?.forEach {
                    it.adjustList.forEach { adjust ->
                        it.onAdjust(adjust)
                    }
                }
            }
        }

    /**
     * The child is recorded and parented only when the filter is a MyImageAlphaBlendFilter. Its
     * adjusts are replayed on the render side in every case.
     */
    fun addChild(filterHandle: FilterHandle<*>) {
        if (child == null)
            child = mutableListOf()
        (filter as? MyImageAlphaBlendFilter)?.apply {
            child?.add(filterHandle)
            child?.let { setFilterHandles(it) }
            notifyFilter()
            filterHandle.parent = this@FilterHandle
        }
        mediaFilter.runToRender {
            filterHandle.adjustList.forEach {
                filterHandle.onAdjust(it)
            }
        }
    }

    /**
     * Does nothing unless a child list exists and the filter is a MyImageAlphaBlendFilter.
     */
    fun removeChild(filterHandle: FilterHandle<*>) {
        child?.apply {
            (filter as? MyImageAlphaBlendFilter)?.apply {
                setFilterHandles(this@FilterHandle.child!!)
                notifyFilter()
                filterHandle.parent = null
                remove(filterHandle)
            }
        }
    }

    /**
     * Returns null when the handle was built without an onCopy factory.
     */
    fun copy(): FilterHandle<T>? = onCopy?.invoke()

    fun onDestroy() {
        linkToHandle?.linkHandle?.remove(this)
        // 解除 link 时会从 linkHandle 中移除，因此遍历副本
        linkHandle?.toList()?.forEach { it.linkToHandle = null }
        child?.clear()
        parent = null
        timeHandle?.onDestroy()
        // Destruction of the filter itself is queued through runOnDraw rather than run here.
        filter?.let { filter -> filter.runOnDraw { filter.onDestroy() } }
        // Prerender filters are also detached from every compound's attachFilter before the
        // reference is cleared.
        mediaFilter.compounds.forEach { compound ->
            // 需要解绑其他
            val filter = filter
            if (filter is GPUImagePrerenderFilter)
                compound.attachFilter.remove(filter)
        }
        filter = null
    }

    /**
     * Video filters always supply their own videoHandle; the stored field is used only for other
     * filter types.
     */
    var timeHandle: TimeHandle? = null
        get() {
            return if (filter is GPUImageVideoFilter) {
                (filter as GPUImageVideoFilter).videoHandle
            } else field
        }

    // 坐标消息
    var trackPathBean: TrackPathBean? = null

    var onAdjust: ((FilterHandle<T>, Adjust) -> Unit)? = null
    private var onCopy: (() -> FilterHandle<T>)? = null

    /**
     * Minimal constructor: no adjusts, no adjust callback and no copy factory.
     */
    constructor(
        mediaFilter: MediaFilter,
        name: String,
        filter: T?
    ) {
        this.mediaFilter = mediaFilter
        this.name = name
        this.filter = filter
    }

    constructor(
        mediaFilter: MediaFilter,
        name: String,
        adjustList: ArrayList<Adjust>?,
        filter: T?,
        onAdjust: ((FilterHandle<T>, Adjust) -> Unit)?,
        onCopy: () -> FilterHandle<T>
    ) {
        this.mediaFilter = mediaFilter
        this.name = name
        this.filter = filter
        this.adjustList = adjustList ?: mutableListOf<Adjust>()
        this.onAdjust = onAdjust
        this.onCopy = onCopy
    }

    /**
     * Reads from the time handle when there is one, otherwise from the filter, and returns false
     * when neither exists.
     */
    var isOpen: Boolean
        get() {
            val timeHandle = timeHandle ?: return filter?.isOpen ?: false
            return timeHandle.isOpen
        }
        set(value) {
            // Writes happen only on a real change, and they go to both the filter and the time
            // handle.
            if (value != isOpen) {
                filter?.isOpen = value
                timeHandle?.isOpen = value
            }
        }

    var hasMasking: Boolean = false
        get() = (filter is MyImageAlphaBlendFilter)
    var hasTransform: Boolean = false
        get() = (filter is MyImageAlphaBlendFilter)

    /**
     * Returns the first adjust with that name, or null.
     */
    fun getAdjust(name: String): Adjust? {
        return adjustList
            .filter { it.name == name }
            .run {
                if (isNotEmpty()) get(0) else null
            }
    }

    /**
     * Builds a Transform view backed by the transform handle's 坐标 adjust, with x in progress and y
     * in progress2, and its 缩放 adjust, with width and height. It returns null if either adjust or
     * the transform handle is missing.
     */
    fun getTransform(): Transform? {
        val filterTransformFilerHandle =
            (filter as? MyImageAlphaBlendFilter)?.transformFilerHandle ?: return null
        return filterTransformFilerHandle.run {
            val x =
                getAdjust("坐标") ?: return null
            val size =
                getAdjust("缩放") ?: return null
            object : Transform {
                override var select: MyImageAlphaBlendFilter
                    get() = this@FilterHandle.filter as MyImageAlphaBlendFilter
                    set(value) {}

                /**
                 * Each setter writes a keyframe at the editor's current fps, then routes through
                 * that handle's onAdjust so it is saved or applied.
                 */
                override var x: Float
                    get() = x.progress
                    set(value) {
                        x.setProgress(value, this@FilterHandle.mediaFilter.currentFps)
                        onAdjust(x)
                    }
                override var y: Float
                    get() = x.progress2
                    set(value) {
                        x.setProgress2(value, this@FilterHandle.mediaFilter.currentFps)
                        onAdjust(x)
                    }
                override var width: Float
                    get() = size.progress
                    set(value) {
                        size.setProgress(value, this@FilterHandle.mediaFilter.currentFps)
                        onAdjust(size)
                    }
                override var height: Float
                    get() = size.progress2
                    set(value) {
                        size.setProgress2(value, this@FilterHandle.mediaFilter.currentFps)
                        onAdjust(size)
                    }

                override var isAvailable: Boolean = true

                override fun refresh() {

                }


                override fun setPreSize(width: Int, height: Int) {
                }

                override fun setCenterPrint(x: Float, y: Float) {
                }

                override fun setBgColor(color: Int) {
                }

                override var isYInversion: Boolean = false
            }
        }
    }

    /**
     * Stores the value as a keyframe for fps and marks this handle as the last one saved before
     * applying it.
     */
    override fun onSaveAdjust(adjust: Adjust, fps: Int) {
        adjust.saveValue(fps)
        mediaFilter.saveFilterHandle = this
        onAdjust(this, adjust)
    }

    /**
     * For each adjust, up to three keyframed channels are restored for this fps, and onAdjust
     * fires once for each channel that has a value. Children and the blend filter's sub-handles
     * then replay the same frame.
     */
    override fun onReadAdjust(fps: Int) {
        adjustList.forEach {
            it.getTimeValue(fps)?.apply {
                it.setProgress(this)
                onAdjust(this@FilterHandle, it)
            }
            it.getTimeValue2(fps)?.apply {
                it.setProgress2(this)
                onAdjust(this@FilterHandle, it)
            }
            it.getTimeValue3(fps)?.apply {
                it.setProgress3(this)
                onAdjust(this@FilterHandle, it)
            }
        }
        child?.forEach { it.onReadAdjust(fps) }
        // transform
        (filter as? MyImageAlphaBlendFilter)?.transformFilerHandle?.onReadAdjust(fps)
        (filter as? MyImageAlphaBlendFilter)?.maskingFilerHandle?.onReadAdjust(fps)
    }

    /**
     * Saving adjusts go through onSaveAdjust at the current frame. Others are applied immediately
     * and clear saveFilterHandle.
     */
    override fun onAdjust(adjust: Adjust) {
        if (adjust.isSave) 
            onSaveAdjust(adjust, mediaFilter.currentFps)
        else {
            onAdjust(this, adjust)
            mediaFilter.saveFilterHandle = null
        }
    }

    private fun onAdjust(filterHandle: FilterHandle<T>, adjust: Adjust) {
        onAdjust?.invoke(filterHandle, adjust)
        // Without a filter, trackPathBean is left untouched even though the callback has already
        // run.
        filterHandle.filter ?: return
        trackPathBean?.apply {
            if (adjust.name.contains("坐标")) {
                x = adjust.progress
                y = adjust.progress2
            }
        }
    }

// 描述：判断是否存在link
    private fun hasLink(filterHandle: FilterHandle<out GPUImageFilter>): Boolean {
        filterHandle.linkHandle?.forEach { if (it.hasLink(it)) return true }
        return filterHandle.linkToHandle == this
    }

    override fun onInit() {}

}
