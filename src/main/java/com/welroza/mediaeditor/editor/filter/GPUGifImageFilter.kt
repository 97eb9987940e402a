/*
 * Decodes a GIF on a background thread into bitmaps sampled once per editor frame. Each pre-draw
 * then picks one bitmap and hands it, with its size, to the parent image filter. Until decoding
 * finishes, bitmaps is null and count is 1, so drawing goes on with whatever image the parent
 * already has. Frame selection either advances a counter every few draws or follows the engine
 * frame number when keepFps is set.
 */
package com.welroza.mediaeditor.editor.filter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Movie
import android.net.Uri
import com.welroza.mediaeditor.editor.MediaEditor
import com.welroza.mediaeditor.editor.MediaFilter
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.nio.FloatBuffer
import kotlin.concurrent.thread

class GPUGifImageFilter(val mediaFilter: MediaFilter) : GPUImageImageFilter(mediaFilter) {
    private var index = 0
    var keepFps = false // 是否保持一致的fps，如果不一致，就是否跳过帧数
    private var speedIndex = 0
    var count = 1
    var bitmaps: ArrayList<Bitmap>? = null
    /**
     * Zero or negative speeds fall back to 1.
     */
    var speed = 1f
        set(value) {
            field = if (value > 0f) {
                value
            } else {
                1f
            }
        }

    fun setGif(path: String) {
        src = path
        thread {
            readGif(path)
        }
    }
    private fun readGif(path:String){
        val uri = Uri.parse(path)
        try {
            MediaEditor.context.contentResolver.openFileDescriptor(uri, "r")?.use {
                val movie = Movie.decodeStream(FileInputStream(it.fileDescriptor)) ?: return
                // One frame per engine frame, so keepFps plays the gif at its own speed.
                val frameMs = 1000 / mediaFilter.videoEditorBean.fps
                val frames = ArrayList<Bitmap>()
                var time = 0
                do {
                    val frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888)
                    movie.setTime(time)
                    movie.draw(Canvas(frame), 0f, 0f)
                    frames.add(frame)
                    time += frameMs
                } while (time < movie.duration())
                // count is set before the list is published, and the list is assigned only when
                // complete, so the draw thread never sees a partly filled list.
                count = frames.size
                bitmaps = frames
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onPreDraw(
        textureId: Int,
        cubeBuffer: FloatBuffer,
        textureBuffer: FloatBuffer,
        parBuffId: Int,
        indexFps: Int
    ) {
        super.onPreDraw(textureId, cubeBuffer, textureBuffer, parBuffId, indexFps)
        // speedIndex counts draws, and the frame advances once it exceeds speed. With speed 1 that
        // is every draw after the first two; with speed 2 it is every second draw, so larger
        // values play more slowly.
        if (!keepFps) {
            if (speedIndex > speed) {
                speedIndex = 1
                index++
            }
            if (index >= count) {
                index = 0
            }
            speedIndex++
        } else {
            // Because frames are sampled at the engine's frame interval, engine frame 30 at speed
            // 1 with 25 frames shows frame 5.
            index = (indexFps / speed).toInt() % count
        }
        bitmaps?.apply {
            // Guards against an index left over from a longer frame list.
            if (index < size) {
                bitmap = get(index)
                imageWidth = bitmap?.width?:1
                imageHeight = bitmap?.height?:1
            }
        }
    }
}
