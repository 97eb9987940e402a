/*
 * Describes a clip's placement on the editor timeline in frames: start, end, length and entry
 * (join) frame. Each of these has an optional MutableLiveData for observers. Flags cover custom
 * length, fill, reuse time, visibility and open state.
 */
package com.welroza.mediaeditor.editor.handle

import androidx.lifecycle.MutableLiveData

interface ITimeHandle {

    /**
     * 是否设置自定时间
     */
    var isSetLength: Boolean

    /**
     * 复用时间
     */
    var compoundTime: Int

    /**
     * 是否填充
     */
    var isFull: Boolean

    /**
     * 开始帧数
     */
    var startFps: Int


    var onEndFpsChanges: MutableLiveData<Int>?

    /**
     * 结束帧数
     */
    var endFps: Int

    var lengthFps: Int

    var onStartFpsChanges: MutableLiveData<Int>?

    var onLengthChanges: MutableLiveData<Int>?

    /**
     * 入点帧数
     */
    var joinFps: Int

    var onJoinFpsChanges: MutableLiveData<Int>?

    var videoFps: Int

    var onFpsChanges: MutableLiveData<Int>?

    var isVisible: Boolean

    /**
     * 是否显示
     */
    var isOpen: Boolean

}
