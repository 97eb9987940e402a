/*
 * Keeps an ordered list of FilterHandle objects that matches the renderer's filter list. Adding at
 * index 0 appends to both lists directly. Other indexes insert into the handle list and then
 * rebuild the renderer's list from scratch through changeFilterHandlers. Removal takes a filter
 * out of both lists and can also destroy its handle.
 */
package com.welroza.mediaeditor.editor

import com.welroza.mediaeditor.editor.filter.MyImageAlphaBlendFilter
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilterGroup
import com.welroza.mediaeditor.editor.handle.FilterHandle
import com.welroza.mediaeditor.editor.video.GpuFilerRenderer

/**
 * 滤镜管理类
 */
class FilterHandlerManger(private val gpuFilerRenderer: GpuFilerRenderer) {
    private var filterHandlers: MutableList<FilterHandle<*>> = ArrayList()

    fun getFilterHandlers(): MutableList<FilterHandle<*>> {
        return filterHandlers
    }

    fun addFilter(filterHandle: FilterHandle<*>, index: Int) {
        // A handle that is already in the list is ignored.
        if (!filterHandlers.contains(filterHandle)) {
            if (index == 0) {
                filterHandlers.add(filterHandle)
                gpuFilerRenderer.addFilter(filterHandle.filter)
            } else {
                // The index counts back from the end. With 5 handles and index 2, the new one goes
                // to position 3, leaving two after it. An index larger than the size gives a
                // negative position and makes add throw.
                filterHandlers.add(filterHandlers.size - index, filterHandle)
                changeFilterHandlers(filterHandlers)
            }
        }
    }

    fun removeFilter(filterHandle: FilterHandle<*>, destroy: Boolean) {
        filterHandlers.remove(filterHandle)
        gpuFilerRenderer.removeFilter(filterHandle.filter)
        // With destroy false the handle is only removed from the lists and not destroyed.
        if (destroy) {
            filterHandle.onDestroy()
        }
    }

    fun removeAll() {
        // As in removeFilter, the renderer drops (and destroys) each filter before its handle is
        // destroyed, since onDestroy clears the handle's filter.
        filterHandlers.forEach {
            gpuFilerRenderer.removeFilter(it.filter)
            it.onDestroy()
        }
        filterHandlers.clear()
    }

    fun changeFilterHandlers(filters: MutableList<FilterHandle<*>>) {
        // Keeps the given list itself as the handle list, then clears the renderer's filters and
        // adds them back in this order.
        filterHandlers = filters
        gpuFilerRenderer.getFilters().clear()
        filters.forEach {
            val filter = it.filter
            gpuFilerRenderer.addFilter(filter)
            // Alpha blend filters are told to refresh after being added again.
            if (filter is MyImageAlphaBlendFilter) {
                filter.notifyFilter()
            }
        }
    }

    /**
     * Flattens nested filter groups depth-first, adding each group's children before the group
     * itself.
     */
    private fun arrangeFiler(
        gpuImageFilters: MutableList<GPUImageFilter>,
        gpuImageFilter: GPUImageFilter
    ) {
        if (gpuImageFilter is GPUImageFilterGroup) {
            gpuImageFilter.filters.forEach {
                arrangeFiler(gpuImageFilters, it)
            }
        }
        gpuImageFilters.add(gpuImageFilter)
    }

    /**
     * Rebuilds the renderer's filter list from the current handles.
     */
    fun notifyFilter() {
        changeFilterHandlers(filterHandlers)
    }
}
