/*
 * Timing properties for speed-adjustable clips: loop bounds and a freeze frame in frames, source
 * frame rate and length, and a playback speed multiplier.
 */
package com.welroza.mediaeditor.editor.handle

interface ISpeedTime {

    var loopStart: Int
    var loopEnd: Int

    /**
     * 冻结帧
     */
    var freezeFps: Int

    /**
     * 原视频fps
     */
    var videoSpeedFps: Float

    /**
     * 原视频长度
     */
    var videoLengthFps: Int

    /**
     * 速率
     */
    var speed: Float

}
