/*
 * Groups a VideoEditorBean with a name, its filter handles and any attached prerender filters; id
 * starts at -1.
 */
package com.welroza.mediaeditor.editor

import com.welroza.mediaeditor.editor.bean.VideoEditorBean
import com.welroza.mediaeditor.editor.filter.GPUImagePrerenderFilter
import com.welroza.mediaeditor.editor.handle.FilterHandle

/**
 * description 一段组合
 */
class Compound(val videoEditorBean: VideoEditorBean,
               var name: String,
               var filterHandlers: MutableList<FilterHandle<*>> = arrayListOf(),
            ) {
    var id: Long = -1
    var attachFilter: MutableList<GPUImagePrerenderFilter> = arrayListOf()
}
