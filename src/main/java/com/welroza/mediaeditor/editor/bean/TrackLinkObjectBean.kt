/*
 * Holds the point, size and angle link flags, plus a filter whose niceName is copied into
 * filterName on every assignment.
 */
package com.welroza.mediaeditor.editor.bean

import com.welroza.mediaeditor.editor.handle.FilterHandle

class TrackLinkObjectBean(
    var isLinkPoint: Boolean = true,
    var isLinkSize: Boolean = false,
    var isLinkAngle: Boolean = false,
) {
    /**
     * Assigning null also clears filterName, but setting filterName directly leaves filter
     * unchanged.
     */
    @Transient
    var filter: FilterHandle<*>? = null
        set(value) {
            field = value
            filterName = field?.niceName
        }
    var filterName: String? = null
}
