/*
 * An alpha-blend filter with no additions, left open for subclasses.
 */
package com.welroza.mediaeditor.editor.filter

import com.welroza.mediaeditor.editor.MediaFilter

open class GPUImageImageFilter(mediaFilter: MediaFilter) : MyImageAlphaBlendFilter(mediaFilter)
