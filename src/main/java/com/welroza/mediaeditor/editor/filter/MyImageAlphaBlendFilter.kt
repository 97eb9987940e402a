/*
 * An open subclass that passes mediaFilter straight to GPUImageBlendFilter.
 */
package com.welroza.mediaeditor.editor.filter

import com.welroza.mediaeditor.editor.MediaFilter

open class MyImageAlphaBlendFilter(
    mediaFilter: MediaFilter,
) : GPUImageBlendFilter(mediaFilter) {
}
