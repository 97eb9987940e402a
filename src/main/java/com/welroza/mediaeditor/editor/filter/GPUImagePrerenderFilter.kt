/*
 * Runs a set of per-handle filters ahead of the inherited alpha-blend pass, with frame time
 * counted from when this layer joins. prvFilters is installed once as the filter list's first
 * stage. notifyFilter queues a rebuild of that list from prvFilterHandles. drawChild shifts the
 * frame index before delegating to the parent, and the blend bitmap is a single transparent pixel.
 */
package com.welroza.mediaeditor.editor.filter

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilterGroup
import com.welroza.mediaeditor.editor.handle.FilterHandle
import com.welroza.mediaeditor.editor.handle.TimeHandle
import java.nio.FloatBuffer

class GPUImagePrerenderFilter(mediaFilter: MediaFilter,val timeHandle: TimeHandle) : MyImageAlphaBlendFilter(mediaFilter) {

    //===================================滤镜=======================================//
    var prvFilterHandles: List<FilterHandle<*>> = ArrayList()
    private val prvFilters = arrayListOf<GPUImageFilter>()

    init {
        // The same list object is shared, so the clears and adds in notifyPrvFilter change the
        // first stage without reassigning it.
        mutableFilterList.firstFilter = prvFilters

        val b= Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888)
        b.setPixel(0,0, Color.TRANSPARENT)
        bitmap = b
    }

    override fun onDestroy() {
        deleteBuff()

        for (item in filters) {
            item.destroy()
        }
        filters.clear()
        bitmap?.recycle()
        GLES20.glDeleteTextures(1, intArrayOf(mFilterSourceTexture2), 0)
        mFilterSourceTexture2 = -1

        transformFilerHandle?.onDestroy()
        maskingFilerHandle?.onDestroy()
    }

    override fun notifyFilter() {
        super.notifyFilter()
        notifyPrvFilter()
    }

    private fun notifyPrvFilter() {
        // The rebuild runs later from syncRunnable rather than at once. Handles whose filter is
        // null are skipped.
        syncRunnable.add {
            prvFilters.clear()
            for (i in 0 until prvFilterHandles.size) {
                val prvFilterHandle = prvFilterHandles[i]
                val filter = prvFilterHandle.filter
                if (filter != null) {
                    addItem(filter)
                }
            }
        }
    }

    override fun drawChild(isFlip: Boolean, textureId: Int, cubeBuffer: FloatBuffer, textureBuffer: FloatBuffer,
        parBuffId: Int, indexFps: Int) {
        // Frames before joinFps clamp to 0. With joinFps 45, frame 30 gives 0 and frame 60 gives
        // 15, and that shifted index also becomes each handle's compoundTime.
        var index=indexFps-timeHandle.joinFps
        if(index<0){
            index=0
        }
        prvFilterHandles.forEach {
            it.timeHandle?.compoundTime = index
        }
        super.drawChild(isFlip, textureId,cubeBuffer, textureBuffer,parBuffId,index)
    }

    private fun addFilters(gpuImageFilterGroup: GPUImageFilterGroup) {
        gpuImageFilterGroup.filters.forEach {
            if (it != null && gpuImageFilterGroup.filters.isNotEmpty()) {
                addItem(it)
            }
        }
    }

    /**
     * Adds each filter only once, initialising it if needed and sizing it to this filter's output.
     * A group's members are added before the group itself, so both end up in prvFilters.
     */
    private fun addItem(gpuImageFilter: GPUImageFilter) {
        if (prvFilters.contains(gpuImageFilter)) return

        if (gpuImageFilter is GPUImageFilterGroup) {
            addFilters(gpuImageFilter)
        }

        if (!gpuImageFilter.isInitialized()) {
            gpuImageFilter.init()
        }

        gpuImageFilter.onOutputSizeChanged(getOutputWidth(), getOutputHeight())
        prvFilters.add(gpuImageFilter)
    }
}
