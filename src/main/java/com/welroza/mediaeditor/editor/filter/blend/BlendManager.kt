/*
 * Maps the blend-mode display names to BlendFilter subclasses and back. getBlends gives the
 * ordered name list for a picker. getBlend turns a chosen name into a new filter instance. The two
 * getBlendName overloads recover a name from a numeric position or from an existing filter. Both
 * overloads fall back to "混合模式" when nothing matches.
 */
package com.welroza.mediaeditor.editor.filter.blend

object BlendManager {
    /**
     * Builds a new mutable list on every call, so callers may modify the result without affecting
     * later calls; "正常" sits at index 0 and "亮度" at index 19.
     */
    fun getBlends(): List<String>{
        val blends = mutableListOf<String>()
        if (blends.size == 0) {
            blends.add("正常")
            blends.add("溶解")
            blends.add("添加")
            blends.add("屏幕")
            blends.add("变暗")
            blends.add("正片叠底")
            blends.add("线性加深")
            blends.add("颜色加深")
            blends.add("变亮")
            blends.add("叠加")
            blends.add("柔光")
            blends.add("强光")
            blends.add("差别")
            blends.add("排除")
            blends.add("减去")
            blends.add("划分")
            blends.add("色相")
            blends.add("饱和度")
            blends.add("颜色")
            blends.add("亮度")
        }
        return blends
    }

    /**
     * Returns a fresh instance on each call, so two calls with the same name never share a filter;
     * a null or unlisted name gives null.
     */
    fun getBlend(name: String?): BlendFilter? = when(name) {
        "正常" -> NormalBlendFilter()
        "溶解" -> DissolveBlendFilter()
        "添加" -> AddBlendFilter()
        "屏幕" -> ScreenBlendFilter()
        "变暗" -> DarkenBlendFilter()
        "正片叠底" -> MultiplyBlendFilter()
        "线性加深" -> LinearBurnBlendFilter()
        "颜色加深" -> ColorBurnBlendFilter()
        "变亮" -> LightenBlendFilter()
        "叠加" -> OverlayBlendFilter()
        "柔光" -> SoftLightBlendFilter()
        "强光" -> HandLightBledFilter()
        "差别" -> DifferenceBlendFilter()
        "排除" -> ExclusionBlendFilter()
        "减去" -> SubtractBlendFilter()
        "划分" -> DivideBlendFilter()
        "色相" -> HueBlendFilter()
        "饱和度" -> SaturationBlendFilter()
        "颜色" -> ColorBlendFilter()
        "亮度" -> LuminosityBlendFilter()

         else ->null
    }

    /**
     * Numbers 1 to 19 line up with the indices of getBlends, for example 5 gives "正片叠底", the entry
     * at index 5. Index 0 ("正常"), null and anything outside 1..19 fall through to "混合模式".
     */
    fun getBlendName(integer:Int?):String?{
        return when(integer){
            1 -> "溶解"
            2 -> "添加"
            3 -> "屏幕"
            4 -> "变暗"
            5 -> "正片叠底"
            6 -> "线性加深"
            7 -> "颜色加深"
            8 -> "变亮"
            9 -> "叠加"
            10 -> "柔光"
            11 -> "强光"
            12 -> "差别"
            13 -> "排除"
            14 -> "减去"
            15 -> "划分"
            16 -> "色相"
            17 -> "饱和度"
            18 -> "颜色"
            19 -> "亮度"
            else -> "混合模式"
        }
    }

    /**
     * Matches on the runtime class and is the inverse of getBlend for the twenty listed types;
     * null or any other BlendFilter subclass yields "混合模式".
     */
    fun getBlendName(blendFilter: BlendFilter?): String?{
        return when (blendFilter) {
            is NormalBlendFilter -> "正常"
            is DissolveBlendFilter -> "溶解"
            is AddBlendFilter -> "添加"
            is ScreenBlendFilter -> "屏幕"
            is DarkenBlendFilter -> "变暗"
            is MultiplyBlendFilter -> "正片叠底"
            is LinearBurnBlendFilter -> "线性加深"
            is ColorBurnBlendFilter -> "颜色加深"
            is LightenBlendFilter -> "变亮"
            is OverlayBlendFilter -> "叠加"
            is SoftLightBlendFilter -> "柔光"
            is HandLightBledFilter -> "强光"
            is DifferenceBlendFilter -> "差别"
            is ExclusionBlendFilter -> "排除"
            is SubtractBlendFilter -> "减去"
            is DivideBlendFilter -> "划分"
            is HueBlendFilter -> "色相"
            is SaturationBlendFilter -> "饱和度"
            is ColorBlendFilter -> "颜色"
            is LuminosityBlendFilter -> "亮度"
            else -> "混合模式"
        }
    }
}
