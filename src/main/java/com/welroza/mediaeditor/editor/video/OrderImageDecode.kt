package com.welroza.mediaeditor.editor.video

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.blankj.utilcode.util.GsonUtils
import java.io.File
import java.io.FileInputStream
import java.util.Collections
import kotlin.concurrent.thread

/**
 * fps is the output video frame rate. mFps is the image sequence's own rate, which defaults to 25.
 */
class OrderImageDecode(var fps: Float) {

    var lengthFps = 0 //文件夹中的帧总数
    var synLengthFps = 0 //根据和视频输出帧率同步后的帧数

    var mFps = 25f //原始序列图帧率

    private val files = HashMap<Int, File>()

    // Shared by next() and the loader thread, so every access locks it.
    private val cacheBitmap = Collections.synchronizedMap(LinkedHashMap<Int, Bitmap>())
    var onInitSuccess: (() -> Unit)? = null
    private var isRun = false
    private var useFps = -1


    fun init(path: String) {
        thread {
            val filesAll = File(path).listFiles()
            filesAll?.forEach {
                val start = it.name.lastIndexOf("_")
                val end = it.name.lastIndexOf(".")
                try {
                    // The frame number is the text between the last '_' and the last '.', so
                    // img_12.png gives 12. Names that don't parse are skipped.
                    val number = Integer.parseInt(it.name.substring(start + 1, end))
                    files[number] = it
                } catch (e: Exception) {
                }
            }
            // Frames are renumbered from 0 in name order, so 0- and 1-based names both wrap at the
            // number of files.
            files.keys.sorted().forEachIndexed { i, number -> files[i] = files.remove(number)!! }
            this.lengthFps = files.size //帧总数
            val file = File("$path/config.ini")
            if (file.isFile) {
                val fileText =
                    FileInputStream(file).use { String(it.readBytes(), Charsets.UTF_8) }
                val config = GsonUtils.fromJson(fileText, OrderImageConfig::class.java)
                mFps = config.fps.toFloat() //序列图帧率
            }
            synLengthFps = getOrderIndex(this.lengthFps)
            onInitSuccess?.invoke()
        }
    }

    private fun roundInt(number: Float): Int {
        return Math.rint(number.toDouble()).toInt()
    }

    fun getOrderIndex(index: Int): Int {
        // Converts a sequence frame to a video frame. At fps 30 and mFps 25, frame 50 gives
        // rint(60.0) = 60.
        return roundInt(index * (fps / mFps))
    }

    fun getVideoIndex(index: Int): Int {
        // Converts a video frame to a sequence frame, the reverse of getOrderIndex. At 30 and 25,
        // frame 60 gives 50. Rounded down, so each image is shown for an equal count of frames:
        // at 10 in 20 fps images 0, 0, 1, 1, 2, 2.
        return (index * mFps / fps).toInt()
    }

    //index 是视频的帧数  这里需要换算
    fun next(index: Int): Bitmap? {
        // The modulo wraps the index, so a longer video replays the sequence from the start. An
        // empty or not yet read folder has no frame.
        if (lengthFps == 0) return null
        useFps = getVideoIndex(index) % lengthFps
        var bitmap = cacheBitmap[useFps] //这里会出现空
        do {
            // Polls every 10 ms until the loader thread has decoded this frame. Once stopped, it
            // returns whatever is cached, possibly null.
            bitmap = if (bitmap != null || !isRun) {
                break
            } else {
                Thread.sleep(10)
                cacheBitmap[useFps]
            }
        } while (true)
        return bitmap
    }

    fun start() {
        run()
    }

    fun stop() {
        isRun = false
    }

    private fun run() {
        if (isRun) {
            return
        }
        isRun = true
        thread {
            while (isRun) {
                val current = useFps
                if (current >= 0) {
                    if (cacheBitmap[current] == null) {
                        files[current]?.let {
                            cacheBitmap[current] = BitmapFactory.decodeFile(it.path)
                        }
                    }

                    // 预加载下一帧，超出总帧数时回到 0
                    val nextIndex = if (current + 1 < lengthFps) current + 1 else 0
                    if (cacheBitmap[nextIndex] == null) {
                        files[nextIndex]?.let {
                            cacheBitmap[nextIndex] =
                                BitmapFactory.decodeFile(
                                    it.path
                                )
                        }
                    }
                    // Keeps at most two bitmaps, evicting the oldest inserted entry first and
                    // recycling it. The frame next() asked for last is never evicted: the caller
                    // may be drawing it.
                    synchronized(cacheBitmap) {
                        while (cacheBitmap.size > 2) {
                            val index = cacheBitmap.keys.first { it != useFps }
                            val bitmap = cacheBitmap[index]
                            cacheBitmap.remove(index)
                            bitmap?.recycle()
                        }
                    }
                }
                Thread.sleep(10)
            }
            isRun = false
        }
    }
}
