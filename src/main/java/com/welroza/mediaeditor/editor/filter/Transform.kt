/*
 * Declares the placement contract for transform filters: position and size after global scaling,
 * availability and Y-inversion flags, a selected blend filter, and refresh, marker, background and
 * preview-size operations.
 */
package com.welroza.mediaeditor.editor.filter

interface Transform {
    var x: Float //全局缩放之后的位置
    var y: Float //全局缩放之后的位置
    var width: Float //全局缩放之后的大小
    var height: Float //全局缩放之后的大小
    var isAvailable : Boolean
    var isYInversion : Boolean
    var select : MyImageAlphaBlendFilter

    fun refresh()
    fun setCenterPrint(x: Float, y: Float)
    fun setBgColor(color: Int)
    fun setPreSize(width: Int, height: Int)
}
