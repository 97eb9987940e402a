/*
 * AudioMixer calls init first, then addData for each frame, then stop.
 */
package com.welroza.mediaeditor.editor.audio

/**
 * 把解码后的数据让编码保存为音频
 */
interface IVoiceEncode {
    var onEnd :(() -> Unit)?
    fun addData(bytes: ByteArray,timeUs: Long)

    fun init()
    fun stop()
}
