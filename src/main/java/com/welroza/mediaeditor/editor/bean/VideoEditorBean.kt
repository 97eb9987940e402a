/*
 * Holds a composition's settings: name, background colour or image, orientation, frame rate, edit
 * mode and a total frame count that reports each change to an optional listener.
 */
package com.welroza.mediaeditor.editor.bean

import android.graphics.Color

class VideoEditorBean : CompoundBean(){
    var name = "合成"
    companion object {
        val MODEL_FIRST = 1
        val MODEL_MAJOR = 2
    }
    var backgroundColor = Color.WHITE // 背景颜色
    var backgroundImage = "" // 背景图片
    var isVertical = false // 是否为竖屏，否则为横屏
    var fps = 25
    /**
     * 渲染信息
     */
    @Transient
    var onTotalChange:((new:Int,old:Int)->Unit)?=null
    /**
     * The default of 250 frames is ten seconds at the default 25 fps; the setter calls
     * onTotalChange with (new, old) even when the value is unchanged.
     */
    var totalFps: Int = 25 * 10
        set(value) {
            val old = totalFps
            field = value
            onTotalChange?.invoke(field,old)
        }

    var editMode = -1
}
