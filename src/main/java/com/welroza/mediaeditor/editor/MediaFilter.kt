/*
 * MediaFilter is a process-wide editing session: it keeps the list of compounds and sends the
 * selected compound's filter handlers to a FilterHandlerManger built around a GpuFilerRenderer.
 * The renderer calls BeforeFps and AfterFps on every frame. BeforeFps records the frame, runs the
 * work queued with runToRender and pushes the frame time into each handler, and AfterFps fans the
 * frame out to listeners, some of them on the main looper. Saving first mixes any audible tracks
 * into a cached AAC file, then attaches an encoder surface and replays the timeline from frame 0
 * until the last frame stops it. init must run first, because most members read the lateinit
 * renderer or the manager it creates, and stop tears that state down again.
 */
package com.welroza.mediaeditor.editor

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.view.Surface
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welroza.mediaeditor.editor.audio.AudioMixer
import com.welroza.mediaeditor.editor.bean.ListLiveData
import com.welroza.mediaeditor.editor.bean.VideoEditorBean
import com.welroza.mediaeditor.editor.filter.GPUImageVideoFilter
import com.welroza.mediaeditor.editor.filter.Transform
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter
import com.welroza.mediaeditor.editor.handle.AudioHandle
import com.welroza.mediaeditor.editor.handle.FilterHandle
import com.welroza.mediaeditor.editor.handle.VideoHandle
import com.welroza.mediaeditor.editor.video.GpuFilerRenderer
import com.welroza.mediaeditor.editor.video.VideoEncode
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.concurrent.thread

/**
 * Built only through getInstance, and stop drops the held instance, so the next getInstance
 * returns a fresh editor that needs init again.
 */
class MediaFilter private constructor() {
    lateinit var context: Context
    /**
     * Each Compound carries its own VideoEditorBean and filter handler list; every init call adds
     * a new main compound here, even when the renderer already exists.
     */
    val compounds = ListLiveData<Compound>()

    private val _selectCompounds = MutableLiveData<Compound>()
    val selectCompounds: LiveData<Compound> = _selectCompounds

    /**
     * 初始化动作列表
     */
    private val initList = LinkedList<() -> Unit>()

    /**
     * 当前时间Fps
     */
    var currentFps: Int = 0
        private set
    /**
     * Set at the end of the first init; from then on runInit runs actions at once and addFilter
     * stops ignoring calls.
     */
    var isInit = false

    /**
     * Filled from any thread by runToRender and drained on the render thread.
     */
    private val renders = ConcurrentLinkedDeque<Runnable>()
    /**
     * Bound to the context's main looper in init; AfterFps posts main-thread listeners through it,
     * so before init those listeners never fire.
     */
    var handler: Handler? = null

    /**
     * Swaps the manager's active handlers for the compound's list, bumps the filter-change counter
     * and assigns the bean, whose setter pushes the new totalFps to the renderer and listeners.
     */
    fun setSelectCompounds(compound: Compound) {
        _selectCompounds.postValue(compound)
        filterHandlerManger?.changeFilterHandlers(compound.filterHandlers)
        onFilterChange()

        videoEditorBean = compound.videoEditorBean
    }

    /**
     * A bare change counter: observers only learn that the filter set changed, not what changed.
     */
    private val _onFilterChange = MutableLiveData(0)
    val onFilterChange: LiveData<Int> = _onFilterChange

    /**
     * Notified by seekTo on every call and by start, whether or not the renderer actually moves.
     */
    private val onSeekTos = ArrayList<OnSeekTo>()

    /**
     * Used as a set of outstanding loads; key and value are the same object, and onLoad hears true
     * while any remain.
     */
    private val loadMap = HashMap<Any, Any>()

    /**
     * The add methods skip a lambda that is already present, so the same lambda instance is called
     * at most once per frame.
     */
    private val onBeforeFps = ArrayList<(Int) -> Unit>()
    private val onAfterFps = ArrayList<(Int) -> Unit>()
    private val onMainThreadAfterFps = ArrayList<(Int) -> Unit>()
    private val onTotalFpsChange = ArrayList<(Int) -> Unit>()


    private lateinit var gpuFilerRenderer: GpuFilerRenderer
    /**
     * Before init the manager is null, so only countUnitFps runs; after init the new bean also
     * gets the total-change callback and its totalFps is pushed to the renderer and to every total
     * listener.
     */
    var videoEditorBean = VideoEditorBean()
        set(value) {
            field = value

            if (filterHandlerManger != null) {
                value.onTotalChange = onTotalChange
                gpuFilerRenderer.totalFps = value.totalFps.toLong()
                onTotalFpsChange.forEach {
                    it.invoke(value.totalFps)
                }
            }
            countUnitFps()
        }
    var eglThread: GpuFilerRenderer.EGLThread? = null
    /**
     * Null before init and after stop; members that use it with !! fail if called outside that
     * window.
     */
    private var filterHandlerManger: FilterHandlerManger? = null
    private val isAudio = true

    var fpsPx = 5.0
    var getActivity: (() -> FragmentActivity)? = null
    var onVideoError: ((FilterHandle<*>) -> Unit)? = null

    /**
     * 是否自动暂停
     */
    var autoPause = true

    /**
     * Cleared by setReadTime(false) to stop BeforeFps from calling onReadAdjust on each handler
     * every frame.
     */
    private var isReadTime = true

    var renderWidth = 0
    var renderHeight = 0
    var perWidth = 0
    var perHeight = 0



    /**
     * Every call records the context, adds a main compound and applies the bean; only the first
     * call builds the renderer, starts it on the surface and creates the manager.
     */
    fun init(surface: Surface, context: Context, mVideoEditorBean: VideoEditorBean, autoPause: Boolean = true) {
        this.context = context
        MediaEditor.context = context
        handler = Handler(context.mainLooper)
        val main = Compound(mVideoEditorBean, context.getString(R.string.main_compound))

        compounds.add(main)
        _selectCompounds.postValue(main)
        videoEditorBean = mVideoEditorBean
        this.autoPause = autoPause
        // A second init keeps the existing renderer and manager, so the new compound's handlers
        // are not loaded into the manager here.
        if (isInit) {
            return
        }
        gpuFilerRenderer = GpuFilerRenderer(videoEditorBean)
        gpuFilerRenderer.onAfterFps = AfterFps()
        gpuFilerRenderer.onBeforeFps = BeforeFps()

        // Kept so callers can reach the renderer's EGL thread.
        eglThread = gpuFilerRenderer.start(surface)

        filterHandlerManger = FilterHandlerManger(gpuFilerRenderer)
        filterHandlerManger!!.changeFilterHandlers(main.filterHandlers)
        // Drains actions that runInit queued before isInit was set, on a background thread rather
        // than the render thread.
        thread {
            while (initList.size > 0) {
                val action = initList.removeFirst()
                action.invoke()
            }
        }
        videoEditorBean.onTotalChange = onTotalChange
        // With autoPause the renderer starts paused, and reaching the end pauses it and moves the
        // position back to frame 0.
        if (autoPause) {
            gpuFilerRenderer.pause()
            gpuFilerRenderer.onPlayEnd = {
                pause()
                seekTo(0, false)
            }
        }
        onTotalFpsChange.forEach {
            it.invoke(videoEditorBean.totalFps)
        }
        isInit = true
        // Queued instead of called directly, so the renderer size is set during the first
        // BeforeFps.
        runToRender {
            setRenderSize(mVideoEditorBean.width, mVideoEditorBean.height)
        }
    }

    /**
     * Set as each bean's onTotalChange; only the first argument, the new total frame count, is
     * used.
     */
    val onTotalChange = { it: Int, _: Int ->
        gpuFilerRenderer.totalFps = it.toLong()
        onTotalFpsChange.forEach { i ->
            i.invoke(it)
        }
        countUnitFps()
    }


    /**
     * Returns an empty list before init or after stop, so loops over it do nothing then.
     */
    val filterHandlers: List<FilterHandle<*>> get() = filterHandlerManger?.getFilterHandlers() ?: ArrayList()
    var viewCountFps = 15f

    var unitFps = 1

    var progressWidth = 100
        set(value) {
            field = value
            countUnitFps()
        }

    /**
     * Computes viewCountFps and the tick step unitFps. Example with totalFps 300, progressWidth
     * 100 and fps 30: unit is 310, unitFps moves through 1, 2, 5, 10, 25 and 30, then the second
     * branch yields 30 again and then 60; at 60, 310/60 is about 5.2, which ends the loop with
     * unitFps 60.
     */
    private fun countUnitFps() {
        var unit = videoEditorBean.totalFps.toFloat()
        unit *= progressWidth / 100f
        unit += 10

        viewCountFps = unit
        var level = 1
        var level60 = 1
        var level10 = 1
        var unitFps = 1
        val fps = videoEditorBean.fps
        // Loops until the visible length spans at most about ten steps of unitFps.
        while (unit / unitFps > 10) {
            // Below fps the fixed ladder is used; from fps up to ten times fps, steps grow as fps
            // times 1, 2, 4 and so on; beyond that, whole multiples of fps*60 are used.
            unitFps = if (unitFps < fps) {
                when (level) {
                    1 -> 1
                    2 -> 2
                    3 -> 5
                    4 -> 10
                    5 -> 25
                    6 -> 30
                    7 -> 45
                    8 -> 60
                    else -> fps
                }.also {
                    level += 1
                }

            } else if (unitFps >= fps && unitFps <= fps * 10) {
                (fps * level10).also {
                    level10 *= 2
                }
            } else {
                (fps * 60 * level60).also {
                    level60 += 1
                }

            }
        }
        this.unitFps = unitFps
    }

    /**
     * A new listener is called at once with the current totalFps, and an exception it throws is
     * swallowed.
     */
    fun addOnTotalFpsChange(change: (Int) -> Unit) {
        if (!onTotalFpsChange.contains(change)) {
            onTotalFpsChange.add(change)
            try {
                change.invoke(videoEditorBean.totalFps)
            } catch (e: Exception) {

            }
        }
    }

    fun removeOnTotalFpsChange(change: (Int) -> Unit) {
        onTotalFpsChange.remove(change)
    }

    /**
     * 是否暂停
     */
    val isPause: Boolean get() = gpuFilerRenderer.isPause
    var isPauseTexture: Boolean
        get() = gpuFilerRenderer.isPauseRender
        set(isPause) {
            gpuFilerRenderer.isPauseRender = isPause
        }

    private var onLoad: ((Boolean) -> Unit)? = null

    /**
     * Before init the action is queued and later run on init's background thread; after init it
     * runs on the caller's thread.
     */
    fun runInit(init: () -> Unit) {
        if (isInit) {
            init.invoke()
        } else {
            initList.add(init)
        }
    }

    /**
     * Ignored before init. index is passed on to the manager's addFilter unchanged.
     */
    fun addFilter(filterHandler: FilterHandle<*>, index: Int = 0) {
        if (!isInit) {
            return
        }

        filterHandlerManger!!.addFilter(filterHandler, index)
        // Reapplies every stored adjustment on the filter's next draw, so a newly added filter
        // starts with its saved settings.
        filterHandler.filter?.runOnDraw {
            filterHandler.adjustList.forEach {
                filterHandler.onAdjust(it)
            }
        }

        onFilterChange()
    }

    /**
     * A null handler is ignored; destroy is passed to the manager unchanged.
     */
    fun removeFilter(filterHandler: FilterHandle<*>?, destroy: Boolean = true) {
        if (filterHandler == null) {
            return
        }
        filterHandlerManger!!.removeFilter(filterHandler, destroy)
        onFilterChange()
    }

    fun changeFilterHandlers(filters: List<FilterHandle<*>>) {
        filterHandlerManger?.changeFilterHandlers(filters.toMutableList())
    }

    /**
     * The manager's notify runs on the next frame, while the change counter is bumped at once.
     */
    fun notifyFilter() {
        runToRender {
            filterHandlerManger!!.notifyFilter()
        }
        onFilterChange()
    }


    fun setReadTime(readTime: Boolean) {
        isReadTime = readTime
    }

    fun setPreviewSize(width: Int, height: Int) {
        perWidth = width
        perHeight = height
        gpuFilerRenderer.setPreviewSize(width, height)
    }

    fun removePreSurface() {
        gpuFilerRenderer.removePreSurface()
    }

    fun addPreSurface(surface: Surface) {
        gpuFilerRenderer.addPreSurface(surface)
    }

    /**
     * Destroys every handler, stops the encoder and renderer, and clears the singleton; the
     * renderer field itself stays set on this dropped instance.
     */
    fun stop() {
        filterHandlers.forEach {
            it.onDestroy()
        }
        videoEncode?.stop()
        gpuFilerRenderer.stop()
        videoEncode = null
        filterHandlerManger?.removeAll()
        filterHandlerManger = null
        // Clearing the held instance is what makes the next getInstance build a new editor.
        mediaFilter = null
    }


    fun pause() {
        gpuFilerRenderer.pause()
        onPauseListener.forEach {
            it.invoke(true)
        }
    }

    var onPauseListener: MutableList<(Boolean) -> Unit> = ArrayList()
    /**
     * Resumes the renderer, then reports the current frame to the seek listeners with forUser
     * true; this goes to the listeners only and does not move the renderer.
     */
    fun start() {
        gpuFilerRenderer.start()
        onSeekTo(currentFps, true)
        onPauseListener.forEach {
            it.invoke(false)
        }
    }

    /**
     * Pauses playback and also sets the renderer's isPauseRender flag; startRender clears only
     * that flag and leaves playback paused.
     */
    fun pauseRender() {
        pause()
        gpuFilerRenderer.isPauseRender = true
    }

    fun startRender() {
        gpuFilerRenderer.isPauseRender = false
    }

    fun next() {
        gpuFilerRenderer.next()
    }

    var slowDown: Float
        get() = gpuFilerRenderer.slowDown
        set(value) {
            gpuFilerRenderer.slowDown = value
        }


    fun setCirculate(circulate: Boolean) {
        runToRender {
            gpuFilerRenderer.isRepeat = circulate
        }
    }


    /**
     * Actions are not run here; BeforeFps runs them in order on the next frame and swallows any
     * exception they throw.
     */
    fun runToRender(function: () -> Unit) {
        renders.add(Runnable {
            function.invoke()
        })
    }

    fun setRenderSize(width: Int, height: Int) {
        renderWidth = width
        renderHeight = height
        gpuFilerRenderer.setRenderSize(width, height)
        // Waits 50 ms off the caller's thread before passing the preview size to the transform;
        // transform is null before init, and then nothing is sent.
        thread {
            Thread.sleep(50)
            transform?.setPreSize(perWidth, perHeight)
        }
    }

    /**
     * The order matters: listeners first, then queued render work, then the per-handler frame
     * time, so queued changes are in place before handlers read their adjustments.
     */
    private inner class BeforeFps : GpuFilerRenderer.OnFps {
        override fun onFps(fps: Int) {
            currentFps = fps
            // A copy is walked, so a listener can remove itself.
            for (listener in onBeforeFps.toList()) {
                try {
                    listener.invoke(fps)
                } catch (e: Exception) {
                }
            }
            // Drains every task present when the loop checks, including tasks that earlier tasks
            // add.
            while (renders.size > 0) {
                try {
                    renders.removeFirst().run()
                } catch (e: Exception) {
                }

            }
            // Every active handler's time handle receives the frame number as its compound time.
            filterHandlerManger!!.getFilterHandlers().forEach {
                it.timeHandle?.compoundTime = currentFps
                if (isReadTime) readAdjust(it)
            }
        }
    }

    /**
     * Listeners here run on the renderer's callback thread with no exception guard; main-thread
     * listeners get the same frame number through a post.
     */
    private inner class AfterFps : GpuFilerRenderer.OnFps {
        override fun onFps(fps: Int) {
            // 遍历副本,回调中可以移除自身
            for (listener in onAfterFps.toList()) {
                listener.invoke(fps)
            }
            // The copy is taken when the post runs, so listeners added in between also receive
            // this frame.
            handler?.post {
                for (listener in onMainThreadAfterFps.toList()) {
                    listener.invoke(fps)
                }
            }
        }
    }


    /**
     * Converts a frame index into microseconds. Example: frame 45 at 30 fps is 1000*45*1000/30 =
     * 1,500,000, that is 1.5 s.
     */
    fun toTime(fps: Int): Long {
        return 1000L * fps * 1000 / videoEditorBean.fps
    }

    /**
     * 是否正在保存中
     */
    var isSaveIng = false
        private set
    private var videoEncode: VideoEncode? = null

    var saveFilterHandle: FilterHandle<*>? = null


    /**
     * A second call while a save runs is ignored. The work moves to a new thread once the player
     * is paused at frame 0; progress and results arrive through onState with the SAVE_STATE codes.
     */
    fun save(mediaFormat: MediaFormat, fileUrl: Uri, onAudioProgress: (Long, Long) -> Unit, onState: (Int, String?, Boolean) -> Unit) {
        if (isSaveIng) {
            return
        }
        // stopSave and the encoder-failure path set this back to true.
        gpuFilerRenderer.isWaitFpsTime = false
        pause()
        seekTo(0, true)
        isSaveIng = true
        Thread {
            var hasAudio = false
            // A track is audible if it is a video filter that plays its audio and has a time
            // handle, or an open handle that has no GPU filter and an AudioHandle as its time
            // handle.
            filterHandlers.forEach {
                val filter = it.filter
                if (filter is GPUImageVideoFilter) {
                    if (filter.isPlayAudio && it.timeHandle != null) {
                        hasAudio = true
                    }
                } else if (filter == null && it.timeHandle is AudioHandle && it.isOpen) {
                    hasAudio = true
                }
            }
            if (hasAudio) {
                onState.invoke(SAVE_STATE_AUDIO_STATE, null, false)
                val cacheDir = context.cacheDir
                if (cacheDir == null) {
                    onState.invoke(SAVE_STATE_ERROR, "无法创建缓存目录", false)
                    return@Thread
                }
                cacheDir.mkdirs()
                // The mixed track is written to a fixed name in the cache directory, so each save
                // overwrites the previous file.
                val music = cacheDir.path + "/max.aac"
                val audioMixer = AudioMixer(context).init(music)

                // Total length in milliseconds, frame count times 1000/fps; the +1 makes up for
                // the float product being cut off by toLong.
                audioMixer.setMaxLength((videoEditorBean.totalFps * (1000f / videoEditorBean.fps)).toLong() + 1)
                filterHandlers.forEach {
                    val filter = it.filter
                    if (filter is GPUImageVideoFilter) {
                        val videoHandle = it.timeHandle as VideoHandle
                        if (filter.isPlayAudio) {
                            videoHandle.audioHandle?.let { audioHandle ->
                                audioMixer.addVoice(toTime(videoHandle.joinFps), toTime(videoHandle.startFps), toTime(videoHandle.endFps), audioHandle.voicePlayer)
                            }
                        }
                    } else if (it.filter == null && it.timeHandle is AudioHandle && it.isOpen) {
                        val audioHandle = it.timeHandle as AudioHandle
                        audioMixer.addVoice(toTime(audioHandle.joinFps), toTime(audioHandle.startFps), toTime(audioHandle.endFps), audioHandle.voicePlayer)
                        it.getAdjust("音量")?.let { it1 ->
                            audioHandle.setAdjustKey(it1)
                        }
                    }
                }

                // Video encoding starts only from the mixer's end callback, so it waits until the
                // mixed file is finished.
                audioMixer.setOnProgress { now, all ->
                    onAudioProgress(now, all)
                }.setOnEnd {
                    onState.invoke(SAVE_STATE_VIDEO_STATE, null, false)
                    startSave(mediaFormat, music, fileUrl, onState)
                }.setOnLogListener { path, isError ->
                    onState.invoke(SAVE_STATE_VIDEO_LOG, path, isError)
                }.start()
            } else {
                onState.invoke(SAVE_STATE_VIDEO_STATE, null, false)
                startSave(mediaFormat, null, fileUrl, onState)
            }
        }.start()

    }

    private fun stopSave(onEnd: () -> Unit) {
        gpuFilerRenderer.isWaitFpsTime = true
        gpuFilerRenderer.removeSaveSurface()
        videoEncode?.stop()
        isSaveIng = false
        videoEncode = null
        onEnd.invoke()
    }

    /**
     * Builds an encoder only if none is attached; if one exists, it just restarts playback from
     * frame 0 into the surface it already has.
     */
    internal fun startSave(mediaFormat: MediaFormat, audioUrl: String?, fileUrl: Uri, onState: (Int, String?, Boolean) -> Unit) {

        if (videoEncode == null) {
            videoEncode = VideoEncode(fileUrl)
            // If the encoder cannot be set up, the save state is undone and the player is paused
            // at frame 0 before the error is reported.
            val surface = try {
                videoEncode!!.initVideoEncode(mediaFormat)
            } catch (e: Exception) {
                e.printStackTrace()
                videoEncode = null
                isSaveIng = false
                seekTo(0, true)
                pause()
                gpuFilerRenderer.isWaitFpsTime = true
                onState.invoke(SAVE_STATE_ERROR, "保存失败!请重试", false)
                return
            }
            if (audioUrl != null)
                videoEncode!!.setAudio(audioUrl)
            // From here on each rendered frame also goes to the encoder's input surface.
            gpuFilerRenderer.addSaveSurface(surface)
            isPauseTexture = false
            pause()
            seekTo(0, true)
            val currentFps = gpuFilerRenderer.currentFps

            // Declared as a var so the lambda can pass itself to removeAfterFps once the last
            // frame (totalFps - 1) has rendered, or the encoder fails. It is set before the encoder
            // starts, so a failure always finds it.
            var onFps: ((Int) -> Unit)? = null
            // The check uses totalFps - 1 because frames are numbered from 0; with 300 frames,
            // frame 299 ends the save.
            onFps = { fps: Int ->
                if (fps >= videoEditorBean.totalFps - 1) {
                    stopSave {

                    }
                    removeAfterFps(onFps!!)
                }

            }
            addOnAfterFps(onFps)
            videoEncode!!.start({
                // On the render thread, as at the last frame: the failed save lets go of its end
                // listener, save surface and encoder before the error is told, so a new save
                // builds its own encoder.
                gpuFilerRenderer.runSyn {
                    removeAfterFps(onFps!!)
                    stopSave { onState.invoke(SAVE_STATE_ERROR, "保存失败!请重试", false) }
                }
            }, {
                when (it) {
                    VideoEncode.STATE_AUDIO_RUN -> {
                        onState.invoke(SAVE_STATE_VIDEO_LOG, "正在合成音视频..", false)
                    }
                    VideoEncode.STATE_SUCCESS -> {
                        onState.invoke(SAVE_STATE_SUCCESS, "保存成功!", false)
                    }
                }
            })
        }
        isPauseTexture = false
        // Queued after the save surface, so the renderer leaves frame 0 only once that frame has
        // gone to the encoder.
        gpuFilerRenderer.runSyn { gpuFilerRenderer.seekTo(0); start() }


    }

    fun setBgImage(bgImage: Bitmap) {
        runToRender {
            gpuFilerRenderer.setDefaultBitmap(bgImage,false)
        }
    }
    interface OnLoad {
        fun onLoad(isLoad: Boolean)
    }

    fun printscreen(onScreenshotLister: (Bitmap) -> Unit) {
        gpuFilerRenderer.printscreen(onScreenshotLister)

    }


    /**
     * Builds a handler with no GPU filter, a wave adjustment and a volume adjustment. An explicit
     * audioHandle wins over path, and with neither there is no time handle. joinFps is applied
     * only when it is 0 or above.
     */
    fun addAudio(name: String, path: String? = null, audioHandle: AudioHandle? = null, joinFps: Int = -1): FilterHandle<*> {
        val filterHandle = FilterHandle<GPUImageFilter>(this, "音乐", null)
        filterHandle.niceName = name
        filterHandle.adjustList = ArrayList()
        filterHandle.adjustList.add(Adjust("波", 4000, 1000f, 1000f).withItemType(Adjust.ITEM_TYPE_SOUND))
        filterHandle.adjustList.add(Adjust("音量", 4000, 1000f, 1000f))
        // The volume is the adjustment's progress divided by 1000, so a progress of 500 gives 0.5.
        filterHandle.onAdjust = { filterHandle, adjust ->
            (filterHandle.timeHandle as AudioHandle).volume = adjust.progress / 1000f
        }
        if (audioHandle != null) {
            filterHandle.timeHandle = audioHandle
        } else if (path != null)
            filterHandle.timeHandle = AudioHandle(path, this)
        if (joinFps >= 0) {
            filterHandle.timeHandle?.joinFps = joinFps
        }

        addFilter(filterHandle)
        return filterHandle
    }

    /**
     * postValue is asynchronous, so calls close together may read the same old value and end up at
     * the same count.
     */
    fun onFilterChange() {
        _onFilterChange.value?.let {
            _onFilterChange.postValue(it + 1)
        }
    }

    private fun onSeekTo(time: Int, forUser: Boolean) {
        onSeekTos.forEach {
            it.onSeekTo(time, forUser)
        }
    }

    fun addOnSeekTo(onSeekTo: OnSeekTo) {
        if (!onSeekTos.contains(onSeekTo)) {
            onSeekTos.add(onSeekTo)
        }
    }

    fun removeOnSeekTo(onSeekTo: OnSeekTo) {
        onSeekTos.remove(onSeekTo)
    }

    /**
     * Every add reports true, even when the same object is added again.
     */
    fun addLoad(load: Any) {
        this.loadMap[load] = load
        this.onLoad?.invoke(true)
    }


    fun removeLoad(load: Any) {
        this.loadMap.remove(load)
        this.onLoad?.invoke(loadMap.size > 0)
    }

    /**
     * The new callback is told the current state at once, true if any load is pending.
     */
    fun setOnLoad(onLoad: ((Boolean) -> Unit)) {
        this.onLoad = onLoad
        onLoad.invoke(loadMap.size > 0)
    }

    /**
     * Null until init, so callers made before that get no transform.
     */
    val transform: Transform? get() = if (!isInit) null else gpuFilerRenderer.getTransform()


    /**
     * Clamps into 0 to totalFps - 1; with 300 frames, 400 becomes 299 and -5 becomes 0. Listeners
     * always get the clamped value.
     */
    fun seekTo(_time: Int, forUser: Boolean) {
        var time = _time
        if (time >= videoEditorBean.totalFps) {
            time = videoEditorBean.totalFps - 1
        } else if (time < 0) {
            time = 0
        }
        onSeekTo(time, forUser)
        // The renderer moves only on user seeks and never during a save, so programmatic seeks
        // only update listeners.
        if (forUser && !isSaveIng) {
            gpuFilerRenderer.seekTo(time)

        }
    }

    fun addOnBeforeFps(onFps: (Int) -> Unit) {
        if (!onBeforeFps.contains(onFps)) {
            onBeforeFps.add(onFps)
        }
    }

    fun addOnAfterFps(onFps: (Int) -> Unit) {
        if (!onAfterFps.contains(onFps)) {
            onAfterFps.add(onFps)
        }
    }

    fun removeAfterFps(onFps: (Int) -> Unit) {
        onAfterFps.remove(onFps)
    }

    fun addMainThreadAfterFps(onFps: (Int) -> Unit) {
        if (!onMainThreadAfterFps.contains(onFps)) {
            onMainThreadAfterFps.add(onFps)
        }
    }

    fun removeMainThreadAfterFps(onFps: (Int) -> Unit) {
        onMainThreadAfterFps.remove(onFps)
    }

    fun removeBeforeFps(onFps: (Int) -> Unit) {
        onBeforeFps.remove(onFps)
    }


    interface OnSeekTo {
        fun onSeekTo(time: Int, forUser: Boolean)
    }


    private fun readAdjust(filterHandler: FilterHandle<*>) {
        filterHandler.onReadAdjust(currentFps)
    }

    companion object {
        private const val TAG = "MediaFilter"
        /**
         * 以下为状态码
         */
        /**
         * 保存失败
         */
        const val SAVE_STATE_ERROR = 1

        /**
         * 音频合并成功
         */
        const val SAVE_STATE_AUDIO_SUCCESS = 2

        /**
         * 保存成功
         */
        const val SAVE_STATE_SUCCESS = 3

        /**
         * 编辑器开始合成音频
         */
        const val SAVE_STATE_AUDIO_STATE = 4

        /**
         * 编辑器开始合成视频
         * String = null
         */
        const val SAVE_STATE_VIDEO_STATE = 5

        /**
         * AudioMixer 的日志
         * Boolean: 是否为错误日志
         */
        const val SAVE_STATE_VIDEO_LOG = 6

        private var mediaFilter: MediaFilter? = null
        /**
         * Synchronized so threads calling at the same time share one instance.
         */
        @Synchronized
        fun getInstance(): MediaFilter {
            if (mediaFilter == null) {
                mediaFilter = MediaFilter()
            }
            return mediaFilter!!
        }
    }
}
