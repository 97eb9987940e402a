/*
 * Fills the caller's frame-to-value map with values eased from startValue to endValue across the
 * frames startFps through endFps. One of Android's stock interpolators is picked by an int code,
 * and the result is written only into the passed map.
 */
package com.welroza.mediaeditor.editor.handle

import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnticipateInterpolator
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator

object AnimationUtils {
    /**
     * These are the interpolator codes for getAnimation. Any other value falls back to the
     * accelerate curve.
     */
    const val ACCELERATE = 1
    const val ANTICIPATE = 3
    const val ACCELERATE_DECELERATE = 2
    const val ANTICIPATE_OVERSHOOT = 4
    const val BOUNCE = 5
    const val DECELERATE = 6
    const val LINEAR = 7
    const val OVERSHOOT = 8

    fun getAnimation(
        type: Int,
        timeFloatValue: HashMap<Int, Float>,
        startFps: Int,
        endFps: Int,
        startValue: Float,
        endValue: Float
    ) {
        val total = endFps - startFps


        // When the range is empty or reversed, nothing is written to the map.
        if (total <= 0) {
            return
        }

        // This is the fraction step per frame. With startFps 10 and endFps 14, total is 4 and one
        // is 0.25, so keys 10 to 14 receive the curve at fractions 0, 0.25, 0.5, 0.75 and 1.
        val one = 1f / total.toFloat()
        var fps = 0f

        val interpolator: Interpolator = when (type) {
            ACCELERATE -> AccelerateInterpolator()
            ACCELERATE_DECELERATE -> AccelerateDecelerateInterpolator()
            ANTICIPATE -> AnticipateInterpolator()
            ANTICIPATE_OVERSHOOT -> AnticipateOvershootInterpolator()
            BOUNCE -> BounceInterpolator()
            DECELERATE -> DecelerateInterpolator()
            LINEAR -> LinearInterpolator()
            OVERSHOOT -> OvershootInterpolator()
            else -> AccelerateInterpolator()
        }

        val value = endValue - startValue

        var index = 0
        while (index <= total) {

            // 如果已经是最后一个了
            if (index == total) {
                // The last fraction is forced to exactly 1 so that float drift in fps cannot leave
                // the final frame short of endValue.
                fps = 1f
            }

            val interpolation = interpolator.getInterpolation(fps)

            // Existing entries for these frames are overwritten.
            timeFloatValue[startFps + index] = startValue + (value * interpolation)

            index++

            fps += one

        }


    }


}
