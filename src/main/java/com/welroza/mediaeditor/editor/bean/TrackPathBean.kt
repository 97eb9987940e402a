package com.welroza.mediaeditor.editor.bean

/**
 * One point of a track path, in fractions of the image size.
 */
class TrackPathBean {
    var x = 0f
    var y = 0f
}
