/*
 * Callbacks for adjusting a parameter, saving or reading it at a frame, and initialising.
 */
package com.welroza.mediaeditor.editor

interface FilterChangeListener {

    fun onAdjust(adjust: Adjust)

    fun onSaveAdjust(adjust: Adjust, fps: Int)

    fun onReadAdjust(fps: Int)

    fun onInit()

}
