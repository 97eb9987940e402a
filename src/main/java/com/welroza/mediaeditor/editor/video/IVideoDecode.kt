/*
 * Contract for a decoder bound to a video path, frame rate and output Surface; the default init
 * only stores those three before seek, start and stop.
 */
package com.welroza.mediaeditor.editor.video

import android.view.Surface

interface IVideoDecode {
    var videoPath: String
    var onInitComplete: (filerCount:Int)->Unit
    var onFps: (currentFps: Int, totalFps: Int) -> Unit
    var fps: Float
    var surface: Surface
    fun init(videoPath: String, fps: Float, surface: Surface) {
        this.videoPath = videoPath
        this.fps = fps
        this.surface = surface
    }
    fun seekTo(fps: Int)
     fun start()
    fun stop()
}
