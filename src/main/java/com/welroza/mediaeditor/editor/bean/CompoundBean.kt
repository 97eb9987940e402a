package com.welroza.mediaeditor.editor.bean

/**
 * Size of a compound's render in pixels.
 */
open class CompoundBean {
    var width = 0
    var height = 0
}
