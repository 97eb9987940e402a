/*
 * Plain mutable holder of a handle's frame range and visibility flags. The frame values default to
 * 0 and the flags to true.
 */
package com.welroza.mediaeditor.editor.handle

class JsonTImeHandle {
    var startFps = 0
    var endFps = 0
    var joinFps = 0
    var lengthFps = 0
    var isOpen = true
    var isVisible = true
}
