/*
 * Presents three filter lists as one indexed sequence: the firstFilter entries, then the fixed
 * list, then the lastFilter entries, with getSize giving the combined count.
 */
package com.welroza.mediaeditor.editor.tools

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter

/**
 * 可变的列表
 *
 * @param list  主要列表
 */
class MutableFilterList(val list:List<GPUImageFilter>) {
    //置顶第一
    var firstFilter = mutableListOf<GPUImageFilter>()
    //最后一个
    var lastFilter = mutableListOf<GPUImageFilter>()

    /**
     * 获取过滤器
     *
     * @param index
     * @return
     */
    operator fun get(index: Int): GPUImageFilter {
        // With 1 first, 3 list and 2 last filters, index 0 is firstFilter[0], index 2 is list[1],
        // and index 5 is lastFilter[1]; a negative index or one of 6 or more throws.
        return if(index < firstFilter.size) {
            firstFilter[index]
        } else if(index < firstFilter.size+list.size){
            list[index - firstFilter.size]
        } else {
            lastFilter[index - firstFilter.size - list.size]
        }
    }

    /**
     * 获取长度
     *
     * @return 大小
     */
    fun getSize():Int{
        return firstFilter.size+list.size+lastFilter.size
    }

}
