package com.welroza.mediaeditor.editor.handle

import com.welroza.mediaeditor.editor.AdjustKeyframe

/**
 * 工具栏的子项目，带有不同的操作类型，
 * 可以设置其中操作
 * @property type 驱动类型：坐标 缩放 按钮 旋转
 * @property name 子项目的名字，长度和[icon]一致共同确定显示数目
 * @property icon 子项目的图标，长度和[name]一致共同确定显示数目
 * @property onclick Function1<Int, Unit> 子项目点击：参数：点击对象索引
 * @property itemType Int 条目点击交互类型：2d  3d
 * @property onXYZ Function3<Float, Float, Float, Unit> 点击3d需要的三个点坐标
 * @property x Float 坐标
 * @property y Float 坐标
 * @property z Float 坐标 没有可以不对它进行监听
 * @property ax Float 图标显示比例坐标
 * @property ay Float 图标显示比例坐标
 * @property az Float 图标显示比例坐标 没有可以不对它进行监听
 * @property onKeyframeClick Function1<() -> Unit, Unit>? 关键帧[keyframes]后的方法，可以进行监听执行结束的后续的操作
 * @property keyframes AdjustKeyframe 关键帧参数
 * @property isKeyframe Boolean 是否是关键帧
 * @property isConstraint Boolean 是否可以拉伸约束
 */
class SmallMenu(
    val type: Int,
    val name: MutableList<String>? = null,
    val icon: MutableList<Int>? = null,
    var onclick: ((Int) -> Unit)? = null,
    var itemType: Int = ITEM_TYPE_2D,
    var onXYZ: ((x: Float, y: Float, z: Float) -> Unit)? = null,
    var x: Float = 0F,
    var y: Float = 0F,
    var z: Float = 0F,
    var ax: Float = 1F,
    var ay: Float = 1F,
    var az: Float = 1F,
    var onKeyframeClick: ((()->Unit) -> Unit)? = null,
    var keyframes: ArrayList<AdjustKeyframe>? = null,
    var isKeyframe: Boolean = false,

    var isConstraint: Boolean = true
) {
    /**
     * TYPE_* values go in type and ITEM_TYPE_* values in itemType, whose default is ITEM_TYPE_2D.
     * The two sets share the values 1 and 2, so always compare a field against its own set.
     */
    companion object {
        /**
         * 坐标
         */
        const val TYPE_COORDINATE = 0
        /**
         * 缩放
         */
        const val TYPE_ZOOM = 1
        /**
         * 按钮
         */
        const val TYPE_BUTTON = 2
        /**
         * 旋转
         */
        const val TYPE_ROTATE = 3
        /**
         * 可以交互2D界面
         */
        const val ITEM_TYPE_2D = 1
        /**
         * 可以交互3D界面
         */
        const val ITEM_TYPE_3D = 2
    }
}
