/*
 * Drives playback of one video into a GPU filter by pairing a decoder with a one-slot handshake.
 * Each decoded-frame callback marks a frame as ready and blocks until draw() latches it into the
 * texture. initVideo registers the fps listener and the decoder callbacks. When the decoder
 * finishes initializing, frame counts and the filter size are set. onDestroy stops the decoder and
 * releases both waiting sides, and updateVideo swaps decoders only after the old one has stopped.
 */
package com.welroza.mediaeditor.editor.handle

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface

import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.filter.GPUImageVideoFilter
import com.welroza.mediaeditor.editor.video.VideoDecode3

/**
 * 视频处理类
 *
 * @param path 视频路径
 */
class VideoHandle3(
    mediaFilter: MediaFilter,
    private val gpuImageVideoFilter: GPUImageVideoFilter,
    path: String,
    val surface: Surface,
    override var filterHandle: FilterHandle<*>?,
    var sTextureRender:SurfaceTexture?
    ) :
    TimeHandle(mediaFilter,filterHandle) {
    // 最大的fps
    var videoMaxFps = 0

    // 最大时长
    private var maxLengthTime = 0.0

    //视频

    private var videoDecode = VideoDecode3(path, mediaFilter.videoEditorBean.fps.toFloat(),surface)

    /**
     * Invoked after each decoder finishes initializing and its length and size are applied, so it
     * runs again after every updateVideo.
     */
    var onInit: (() -> Unit)? = null
    /**
     * Registered with mediaFilter as a before-fps listener and stores the received value into
     * videoFps; one kept instance lets removeBeforeFps find it.
     */
    private val before = { it: Int ->
        videoFps = it
    }
    /**
     * Changed only under lock; once true, both wait loops exit so neither side stays blocked.
     */
    private var isDestroyed = false
    /**
     * One-slot flag: true means a decoded frame waits to be latched by consume, false lets the
     * producer continue.
     */
    private var frameReady = false

    private val lock = Object()
    /**
     * Given to the decoder as onFps, so whichever thread invokes it blocks in production until the
     * frame is consumed.
     */
    private val onFps= {
        production()
    }

    init {
        initVideo()
    }

    @Throws(InterruptedException::class)
    fun draw(){
        // Blocks the caller until a frame is ready, unless the handle is destroyed.
        consume()
    }
    private fun production(){
        Log.i(TAG,"生产")
        synchronized(lock){
            frameReady = true // 将标志位设置为true, 代表着, 这会产物已经好了
            // 唤醒, 在某一个线程中调用的lock加锁了, 在其它线程中执行的notifyAll方法, 会唤醒等待的线程, ,, 意味着, 你可以跨线程唤醒
            // notifyAll和wait方法只能在synchronized同步块中使用
            lock.notifyAll()
            // isDestroyed ends this wait so the decoder thread can return after onDestroy.
            while (!isDestroyed && frameReady) { // 如果没有结束且还没有消费掉, 就 一直等待
                lock.wait() // 等待
            }
        }
    }
    @Throws(InterruptedException::class)
    private fun consume(){
        synchronized(lock){
            while (!isDestroyed && !frameReady){ // 如果没结束且没有生产完毕
                lock.wait()
            }
            Log.i(TAG,"消费")
            // Latches the frame while frameReady is still true, so the producer stays parked and
            // cannot hand over the next frame first.
            gpuImageVideoFilter.updateTexImage()
            // SurfaceTexture timestamps are in nanoseconds; dividing by 1000 gives the
            // microseconds getIndexFps expects.
            Log.i(TAG,"时间:${sTextureRender!!.timestamp} fps:${getIndexFps(sTextureRender!!.timestamp/1000.0)}")
            frameReady = false
            // 准许生产线程生产
            lock.notifyAll()
        }
    }

    override fun onDestroy() {
        mediaFilter.removeBeforeFps(before)
        videoDecode.onFps = null
        videoDecode.stop()
        // Setting isDestroyed under the lock and notifying ends both wait loops, letting a blocked
        // producer or draw() caller return.
        synchronized(lock){
            isDestroyed = true
            lock.notifyAll()
        }
        super.onDestroy()
    }

    /**
     * 设置视频
     *
     * @param path
     */
    fun updateVideo(path: String) {
        // The replacement decoder is built inside onStop, so it starts only after the old one
        // stops, and initVideo then rebinds the callbacks to it.
        videoDecode.onStop = {
            videoDecode = VideoDecode3(path, mediaFilter.videoEditorBean.fps.toFloat(), surface)
            initVideo()
        }
        videoDecode.stop()
    }


    override var joinFps: Int=0
        set(value) {
            field = value
            before.invoke(videoFps)
        }

    /**
     * 得到fps的index值
     *
     * @param presentationTimeUs
     * @return
     */
    private fun getIndexFps(presentationTimeUs: Double): Int {
        // Converts microseconds to a frame index: 2,500,000 µs at mFps 30 gives 2.5 × 30 = 75.
        return roundInt(presentationTimeUs * videoDecode.mFps / 1000000)
    }

    // 四舍五入到最近的整数(一半时取偶数)
    private fun roundInt(number: Double): Int {
        // Math.rint sends halves to the even neighbour: 2.5 gives 2 and 3.5 gives 4.
        return Math.rint(number).toInt()
    }

    private fun initVideo() {
        // Removing before adding keeps a single registration of before when initVideo runs again
        // after updateVideo.
        mediaFilter.removeBeforeFps(before)
        mediaFilter.addOnBeforeFps(before)
        videoDecode.onFps = onFps
        // Receives the clip length in microseconds; lengthFps and videoMaxFps both become its
        // frame count, and the filter is resized to the decoded video before onInit fires.
        videoDecode.onInitComplete = { time: Long ->
            maxLengthTime = time.toDouble()
            lengthFps = getIndexFps(maxLengthTime)
            videoMaxFps = getIndexFps(maxLengthTime)
            //吧分辨率修改
            gpuImageVideoFilter.setSize(videoDecode.width, videoDecode.height)
            mediaFilter.onFilterChange()
            onInit?.invoke()
        }
        // The callbacks are assigned first so they are in place when decoding begins.
        videoDecode.start()
    }

    companion object {
        private const val TAG = "VideoHandle3"
    }
}
