/*
 * Stores one keyframe's value and frame index, linked to the keyframe before it. getExValue gives
 * the value at a frame between the two. It scales the value difference by an android Interpolator
 * chosen by type, which is created on first use and cached.
 */
package com.welroza.mediaeditor.editor

import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnticipateInterpolator
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import com.welroza.mediaeditor.editor.handle.AnimationUtils
import java.io.Serializable

/**
 * 调整关键帧
 */
class AdjustKeyframe : Serializable {
    /** 当前参数 */
    var value: Float = 0f

    /** 时间轴帧数 */
    var fps: Int = 0

    /** 前一个帧数据 */
    var preKeyframe: AdjustKeyframe? = null

    /**
     * Changing the easing type drops the cached interpolator so the next getExValue builds a
     * matching one.
     */
    var type: Int = 0
        set(value) {
            if (field != value) {
                //清空插值器
                interpolator = null
            }
            field = value
        }

    /**
     * Not serialized, so it is null after deserializing and is rebuilt on first use.
     */
    @Transient
    var interpolator: Interpolator? = null

    fun getExValue(progressFps: Int): Float {
        val preKeyframe = preKeyframe ?: return value

        val min = preKeyframe.value
        val preFps = preKeyframe.fps

        val preDuration = fps - preFps

        // If the two keyframes are at the same frame or out of order, the result is 0f.
        if (preDuration <= 0) return 0f

        if (interpolator == null) {
            // Types it doesn't know fall back to an accelerate interpolator.
            interpolator = when (type) {
                AnimationUtils.ACCELERATE -> AccelerateInterpolator()
                AnimationUtils.ACCELERATE_DECELERATE -> AccelerateDecelerateInterpolator()
                AnimationUtils.ANTICIPATE -> AnticipateInterpolator()
                AnimationUtils.ANTICIPATE_OVERSHOOT -> AnticipateOvershootInterpolator()
                AnimationUtils.BOUNCE -> BounceInterpolator()
                AnimationUtils.DECELERATE -> DecelerateInterpolator()
                AnimationUtils.LINEAR -> LinearInterpolator()
                AnimationUtils.OVERSHOOT -> OvershootInterpolator()
                else -> AccelerateInterpolator()
            }
        }

        // Example: previous keyframe at fps 10 with value 2, this one at 30 with value 6,
        // progressFps 20 gives fraction 0.5; linear gives 2 + 4 × 0.5 = 4. The anticipate and
        // overshoot types can give values outside 2..6.
        val factor = interpolator?.getInterpolation((progressFps - preFps) / preDuration.toFloat())
                ?: 0f
        val valueRange = this.value - min
        return min + (valueRange * factor)
    }
}
