/*
 * Builds the editor's adjustable filter handles for a masking filter and a 3D-capable transform
 * filter. Each builder fills a list of Adjust items and creates the GPU filter. It passes both to
 * FilterHandle together with two lambdas: a callback that matches the changed adjust by name and
 * copies its progress values onto filter fields, and a lambda that builds a new handle from the
 * same arguments. The transform handle keeps its rotation and eye Adjust objects in local values
 * shared by the callback and two helpers, which move them in and out of the adjust list when the
 * 3D switch changes, so their values survive a toggle.
 */
package com.welroza.mediaeditor.editor

import android.graphics.Bitmap
import android.graphics.Color

import com.welroza.mediaeditor.editor.filter.GPUImageBlendFilter
import com.welroza.mediaeditor.editor.filter.GPUImageTransformFilter
import com.welroza.mediaeditor.editor.filter.matting.GPUImageMaskingFilter
import com.welroza.mediaeditor.editor.handle.FilterHandle

object FilterUtils {

    /**
     * Builds the mask handle; setMaskFun is called later with a bitmap that parentFilter hands to
     * its save callback, letting the caller install a new mask on this filter.
     */
    fun getMaskingFilter(mediaFilter: MediaFilter,parentFilter: GPUImageBlendFilter,setMaskFun : (Bitmap,GPUImageMaskingFilter)->Unit): FilterHandle<GPUImageMaskingFilter> {
        val filters = arrayListOf<Adjust>()
        filters.add(Adjust("设置蒙版", 0, 0f).withItemType(Adjust.ITEM_TYPE_BUTTON))
        filters.add(Adjust("位置", 0, 0f, 0f).apply { setProgress2(0f) }.withItemType(Adjust.ITEM_TYPE_COORDINATE))
        filters.add(Adjust("缩放", 0, 1f, 1f).apply { setProgress2(1f) }.withItemType(Adjust.ITEM_TYPE_ZOOM))
        filters.add(Adjust("旋转", 0, 1f).withItemType(Adjust.ITEM_TYPE_MOVE))
        filters.add(Adjust("不透明度", 100, 100f).withItemType(Adjust.ITEM_TYPE_DEF))
        filters.add(Adjust("反选", 1, 0f).withItemType(Adjust.ITEM_TYPE_SWITCH))
        // The initial mask is a white ARGB_8888 bitmap matching the video's width and height, so
        // the filter has a mask before the user picks one.
        val gpuImageMaskingFilter = GPUImageMaskingFilter()
        val bitmap = Bitmap.createBitmap(
            mediaFilter.videoEditorBean.width,
            mediaFilter.videoEditorBean.height,
            Bitmap.Config.ARGB_8888
        )
        bitmap.eraseColor(Color.WHITE)
        gpuImageMaskingFilter.setBitmap(bitmap)
        return FilterHandle(mediaFilter,
            "遮罩", filters, gpuImageMaskingFilter,
            { filterHandle, adjust ->
                filterHandle.filter?.let { filter ->
                    when (adjust.name) {
                        "位置" -> {
                            filter.texture2coordinateX = adjust.progress
                            filter.texture2coordinateY = adjust.progress2
                        }
                        "反选" -> {
                            filter.invert = adjust.progress
                        }
                        "旋转" -> {
                            // Progress is a fraction of a full turn; for example, 0.25 becomes 90
                            // degrees.
                            filter.angle = adjust.progress * 360
                        }
                        "缩放" -> {
                            filter.setWidth(adjust.progress)
                            filter.setHeight(adjust.progress2)
                        }
                        "不透明度" -> {
                            // Opacity progress runs on a 0 to 100 scale, so the default 100 gives
                            // alpha 1.0 and 50 gives 0.5.
                            filter.alpha = adjust.progress / 100
                        }
                        "设置蒙版" -> {
                            // Acts as a button. A positive progress registers a one-shot save
                            // callback on the parent blend filter, which passes the saved bitmap
                            // to setMaskFun and then clears itself so later saves do not reset the
                            // mask.
                            if (adjust.progress > 0f) {
                                adjust.setProgress(0f)
                                parentFilter.setOnSave {
                                    setMaskFun(it,filter)
                                    parentFilter.setOnSave(null)
                                }
                            }
                            // Progress is set back to 0 on every call so the button is idle again,
                            // whether or not it registered a callback.
                            adjust.setProgress(0f)
                        }
                    }
                }
            }
                ,{getMaskingFilter(mediaFilter,parentFilter,setMaskFun)})
    }

    fun getTransformFilterHandle(
        mediaFilter: MediaFilter
    ): FilterHandle<GPUImageTransformFilter> {
        val filters = arrayListOf<Adjust>()
        filters.add(Adjust("3D模式", 1000, 0f).withItemType(Adjust.ITEM_TYPE_SWITCH))
        filters.add(Adjust("不透明度", 100, 100f).withItemType(Adjust.ITEM_TYPE_DEF))
        filters.add(Adjust("坐标", 1000, 0f).withItemType(Adjust.ITEM_TYPE_COORDINATE))
        filters.add(Adjust("锚点", 1000, 0f).withItemType(Adjust.ITEM_TYPE_COORDINATE))
        filters.add(
            Adjust("缩放", 1, 1f, 1f)
                .apply { setProgress2(1f);setProgress3(1f) }
                .withItemType(Adjust.ITEM_TYPE_ZOOM)
        )
        val rotationXAdjust = Adjust("旋转X", 360, 0f).withItemType(Adjust.ITEM_TYPE_MOVE)
        val rotationYAdjust = Adjust("旋转Y", 360, 0f).withItemType(Adjust.ITEM_TYPE_MOVE)
        val rotationZAdjust = Adjust("旋转Z", 360, 0f).withItemType(Adjust.ITEM_TYPE_MOVE)
        filters.add(rotationXAdjust)
        filters.add(rotationYAdjust)
        filters.add(rotationZAdjust)
        val rotationAllAdjust = Adjust("旋转", 360, 0f).withItemType(Adjust.ITEM_TYPE_MOVE)
        val eyeAdjust = Adjust("观看位置", 360, 0f).apply { setProgress2(0f);setProgress3(3f) }.withItemType(Adjust.ITEM_TYPE_COORDINATE)
        // The X, Y and Z rotations were just added, and this call removes them again, so a new
        // handle starts in 2D mode with only the single rotation entry.
        applyTwoDMode(rotationXAdjust,rotationYAdjust,rotationZAdjust,eyeAdjust,rotationAllAdjust,filters)
        val filter = GPUImageTransformFilter()
        return FilterHandle(mediaFilter,
            "变形", filters, filter,
            { handle, adjust ->
                val filter = handle.filter as GPUImageTransformFilter
                when (adjust.name) {
                    "坐标" -> {
                        filter.translateX = adjust.progress
                        filter.translateY = adjust.progress2
                        filter.translateZ = adjust.progress3
                    }
                    "旋转" -> {
                        // The 2D single rotation and the 3D Z rotation both write angleZ, so
                        // switching modes keeps the same on-screen spin axis.
                        filter.angleZ = adjust.progress * 360
                    }
                    "缩放" -> {
                        filter.scaleX = adjust.progress
                        filter.scaleY = adjust.progress2
                        filter.scaleZ = adjust.progress3
                    }
                    "锚点" -> {
                        filter.anchorX = adjust.progress
                        filter.anchorY = adjust.progress2
                        filter.anchorZ = adjust.progress3
                    }
                    "3D模式" -> {
                        // 3D mode is on only when progress is exactly 1f; any other value selects
                        // 2D and restores the single rotation entry.
                        filter.is3d = adjust.progress == 1f
                        if (filter.is3d) {
                            // Both helpers change handle.adjustList in place, so the list the
                            // editor shows gains or loses entries when this switch changes.
                            applyThreeDMode(rotationAllAdjust,rotationXAdjust,rotationYAdjust,rotationZAdjust,eyeAdjust,handle.adjustList)
                        } else {
                            applyTwoDMode(rotationXAdjust,rotationYAdjust,rotationZAdjust,eyeAdjust,rotationAllAdjust,handle.adjustList)
                        }
                    }
                    "旋转X" -> {
                        filter.angleX = adjust.progress * 360
                    }
                    "旋转Y" -> {
                        filter.angleY = adjust.progress * 360
                    }
                    "旋转Z" -> {
                        filter.angleZ = adjust.progress * 360
                    }
                    "不透明度" -> {
                        filter.alpha = adjust.progress / 100
                    }
                    "观看位置" -> {
                        filter.eyeX = adjust.progress
                        filter.eyeY = adjust.progress2
                        filter.eyeZ = adjust.progress3
                    }
                }
                // Runs after every adjust change, including names that no branch matches.
                filter.notifyMatrix()
            },
            { getTransformFilterHandle(mediaFilter)})
    }

    // 3D mode: replace the single rotation with per-axis rotations and the eye position
    private fun applyThreeDMode(
        rotationAllAdjust : Adjust,
        rotationXAdjust: Adjust,
        rotationYAdjust: Adjust,
        rotationZAdjust: Adjust,
        eyeAdjust : Adjust,
        list:
        MutableList<Adjust>
    ) {
        list.remove(rotationAllAdjust)
        // If the X rotation is already in the list, the per-axis entries are taken as present,
        // which keeps repeated 3D toggles from adding duplicates.
        if (list.contains(rotationXAdjust)) {
            return
        }
        list.add(rotationXAdjust)
        list.add(rotationYAdjust)
        list.add(rotationZAdjust)
        list.add(eyeAdjust)
    }

    // 2D mode: drop the per-axis rotations and eye position, keep only the single rotation
    private fun applyTwoDMode(
        rotationXAdjust: Adjust,
        rotationYAdjust: Adjust,
        rotationZAdjust: Adjust,
        eyeAdjust: Adjust,
        rotationAllAdjust : Adjust,
        list: MutableList<Adjust>
    ) {
        list.remove(rotationXAdjust)
        list.remove(rotationYAdjust)
        list.remove(rotationZAdjust)
        list.remove(eyeAdjust)
        // Removing entries that are not in the list does nothing, and this check keeps one single
        // rotation entry, so calling the helper twice leaves the list unchanged.
        if (list.contains(rotationAllAdjust)) {
            return
        }
        list.add(rotationAllAdjust)
    }
}
