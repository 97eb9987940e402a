/*
 * Holds one editable parameter with up to three current values (progress, progress2, progress3),
 * each with its own keyframe list. The setProgress methods change a value and, when keyframing is
 * on and a frame index is given, also record a keyframe for that frame. The getTimeValue methods
 * find the value at a frame: before the first keyframe they return the first value, after the last
 * they return the last, on a keyframe they return its value, and between keyframes they
 * interpolate. Keyframes are only added while MediaFilter reports paused. Each list is kept sorted
 * by fps, with preKeyframe links that AdjustKeyframe.getExValue depends on.
 */
package com.welroza.mediaeditor.editor

import com.blankj.utilcode.util.ToastUtils
import java.io.Serializable

/**
 * 调整参数
 */
class Adjust(
    var name: String = "",
    var max: Int = 0,
    progress: Float = 0f,
    var defValue: Float = 0f,
) : Serializable {
    //当前值
    var progress: Float = progress
        /**
         * The setter saves the old value in agoProgress and notifies the listener on every call,
         * passing true only when the value really changed.
         */
        private set(value) {
            val oldValue = field
            agoProgress = oldValue
            field = value
            onProgressChange?.invoke(oldValue != value)
        }

    //当前值2
    var progress2: Float = 0f
        private set

    //当前值3
    var progress3: Float = 0f
        private set

    /**
     * Transient fields are left out of Java serialization, so the listener and data are null after
     * deserializing.
     */
    @Transient
    var onProgressChange: ((Boolean) -> Unit)? = null

    //存储信息
    @Transient
    var data: Any? = null

    //类型
    var itemType: Int = ITEM_TYPE_DEF

    //备份
    var agoProgress: Float = 0f

    //是否联动x,y,z
    var isConstraint: Boolean = true

    //xyz约束
    var constraint: AdjustItemXyz? = null

    //关键帧
    var keyframes: ArrayList<AdjustKeyframe> = arrayListOf()
    /**
     * These lists start as null and are created by addKeyFrames2/3 on first use; until then
     * getTimeValue2/3 return null.
     */
    var keyframes2: MutableList<AdjustKeyframe>? = null
    var keyframes3: MutableList<AdjustKeyframe>? = null

    //是否设置了关键帧
    var isKeyframe: Boolean = false
        set(value) {
            // Turning keyframing off empties all three lists, while turning it on keeps whatever
            // they hold.
            field = value
            if (!value) {
                keyframes.clear()
                keyframes2?.clear()
                keyframes3?.clear()
            }
        }

    fun setProgress(value: Float, fps: Int = -1) {
        agoProgress = this.progress
        this.progress = value
        // The default fps of -1 only sets the value; a frame index of zero or more also stores a
        // keyframe of type 0.
        if ((fps >= 0) && isKeyframe) {
            addKeyFrames(0, fps, value)
        }
    }

    fun setProgress2(value: Float, fps: Int = -1) {
        progress2 = value
        if ((fps >= 0) && isKeyframe) {
            addKeyFrames2(0, fps, value)
        }
    }

    fun setProgress3(value: Float, fps: Int = -1) {
        progress3 = value
        if ((fps >= 0) && isKeyframe) {
            addKeyFrames3(0, fps, value)
        }
    }

    fun addKeyFrames(type: Int, fps: Int, value: Float) {
        addKeyFrames(keyframes, type, fps, value)
    }

    fun addKeyFrames2(type: Int, fps: Int, value: Float) {
        if (keyframes2 == null) {
            keyframes2 = ArrayList()
        }
        addKeyFrames(keyframes2!!, type, fps, value)
    }

    fun addKeyFrames3(type: Int, fps: Int, value: Float) {
        if (keyframes3 == null) {
            keyframes3 = ArrayList()
        }
        addKeyFrames(keyframes3!!, type, fps, value)
    }

    private fun addKeyFrames(keyframes: MutableList<AdjustKeyframe>, type: Int, fps: Int, value: Float) {
        // While playback is running, a toast is shown and no keyframe is added or changed.
        if (MediaFilter.getInstance().isPause.not()) {
            ToastUtils.cancel()
            ToastUtils.showShort(R.string.pause_set)
            return
        }

        // Each list has at most one keyframe per frame index; setting an existing one replaces its
        // value and type, and a new type resets its cached interpolator.
        var keyframe = keyframes.firstOrNull { it.fps == fps }
        if (keyframe == null) {
            keyframe = AdjustKeyframe()
            keyframe.value = value
            keyframe.fps = fps
            keyframe.type = type
            keyframes.add(keyframe)
            if (keyframes.size > 1) {
                //要按fps排序
                keyframes.sortBy { it.fps }
            }
            // After sorting, each keyframe is linked to the one before it in fps order. For
            // example, with keyframes at 10 and 30, adding 20 gives the chain 10 ← 20 ← 30.
            keyframes.forEachIndexed { index, k ->
                if (index == 0) {
                    k.preKeyframe = null
                } else {
                    k.preKeyframe = keyframes[index - 1]
                }
            }
        } else {
            keyframe.value = value
            keyframe.type = type
        }
    }

    /**
     * Any exception during lookup or interpolation gives null instead of a value.
     */
    fun getTimeValue(fps: Int): Float? {
        return try {
            getTimeValue(keyframes, fps)
        } catch (e: Exception) {
            null
        }
    }

    fun getTimeValue2(fps: Int): Float? {
        return try {
            getTimeValue(keyframes2, fps)
        } catch (e: Exception) {
            null
        }
    }

    fun getTimeValue3(fps: Int): Float? {
        return try {
            getTimeValue(keyframes3, fps)
        } catch (e: Exception) {
            null
        }
    }

    /** 当前帧的应有参数 */
    private fun getTimeValue(keyframes: List<AdjustKeyframe>?, fps: Int): Float? {
        if (keyframes == null) {
            return null
        }
        if (keyframes.isEmpty()) {
            return null
        }
        if (keyframes.size == 1) {
            return keyframes.first().value
        }
        // Outside the keyframed range the value stays at the nearest end keyframe.
        if (fps < keyframes.first().fps) {
            return keyframes.first().value
        }
        if (fps > keyframes.last().fps) {
            return keyframes.last().value
        }
        //离当前最近的一条帧数据
        var nearKeyframe: AdjustKeyframe? = null
        var nearFps = Int.MAX_VALUE
        // Finds the next keyframe at or after fps. With keyframes at 10 and 30 and fps 20, it
        // picks 30 with nearFps 10, then interpolates from the value at 10 toward the value at 30.
        keyframes.forEach {
            if (it.fps >= fps) {
                val sub = it.fps - fps
                if (sub < nearFps) {
                    nearKeyframe = it
                    nearFps = sub
                }
            }
        }
        if (nearFps == 0) {
            //和关键帧完全一致
            return nearKeyframe?.value
        } else {
            //插值
            return when (itemType) {
                // Switch, button and switch-list types don't interpolate, so between keyframes
                // they return null.
                ITEM_TYPE_SWITCH, ITEM_TYPE_BUTTON, ITEM_TYPE_SWITCH_LIST -> null
                else -> nearKeyframe?.getExValue(fps)
            }
        }
    }

    var isSave: Boolean = false

    var byteArray: ByteArray? = null

    fun withItemType(itemType: Int): Adjust {
        this.itemType = itemType
        return this
    }

    /**保存值时用 */
    fun saveValue(fps: Int) {
        // Stores all three channels at this frame whether or not isKeyframe is set, and only while
        // paused.
        addKeyFrames(0, fps, progress)
        addKeyFrames2(0, fps, progress2)
        addKeyFrames3(0, fps, progress3)
    }

    /** 清除关键帧 */
    fun clear() {
        // Only the first list is emptied; keyframes2, keyframes3 and isKeyframe stay as they are.
        keyframes.clear()
    }

    /** 复制一个调整参数 */
    fun copy(): Adjust {
        // The constructor assigns progress without running the setter, so the listener is not
        // called. The copy has no keyframes, no progress2/progress3 and no constraint.
        val adjust = Adjust(name, max, progress, defValue)
        adjust.itemType = itemType
        adjust.agoProgress = agoProgress
        adjust.isKeyframe = isKeyframe
        return adjust
    }

    /**
     * Of these types, only switch, button and switch list change behavior in this class.
     */
    companion object {
        //默认
        const val ITEM_TYPE_DEF: Int = 0

        //滑条混合
        const val ITEM_TYPE_BLEND: Int = 1

        //颜色
        const val ITEM_TYPE_COLOR: Int = 2

        //开关
        const val ITEM_TYPE_SWITCH: Int = 3

        //按钮
        const val ITEM_TYPE_BUTTON: Int = 4

        //尺寸
        const val ITEM_TYPE_SIZE: Int = 5

        //滑条移动
        const val ITEM_TYPE_MOVE: Int = 6

        //滤镜列表
        const val ITEM_TYPE_FILTER_LIST: Int = 7

        //缩放
        const val ITEM_TYPE_ZOOM: Int = 8

        //旋转
        const val ITEM_TYPE_ROTATE: Int = 9

        //坐标
        const val ITEM_TYPE_COORDINATE: Int = 10

        //音频
        const val ITEM_TYPE_SOUND: Int = 11

        //开关列表
        const val ITEM_TYPE_SWITCH_LIST = 12
    }
}
