/*
 * Describes one blend mode as two fragment-shader pieces, extra GLSL declarations and a body that
 * combines the base and overlay colors, plus two hooks that receive the owning GPUImageFilter for
 * GL setup. Subclasses pass both strings to the constructor, usually appending END so the blend
 * result is mixed onto base by its alpha.
 */
package com.welroza.mediaeditor.editor.filter.blend;

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter;

import java.util.Map;

/**
 * Description: 混合滤镜描述
 */
public abstract class BlendFilter {
    private String glslVariate;//混合滤镜中Shader中的额外变量
    private String glslContent;//混合滤镜方法内容
    /**
     * 将混合结果 blend 按其 alpha 叠加到 base 上
     */
    protected static final String END = "    gl_FragColor = vec4(mix(base.rgb, blend.rgb, blend.a ), base.a);";

    public BlendFilter(String glslVariate, String glslContent) {
        this.glslVariate = glslVariate;
        this.glslContent = glslContent;
        // A null body falls back to mixing overlay onto base by overlay alpha, and a null
        // declaration becomes empty, so neither getter returns null.
        if (glslContent == null) {
            this.glslContent = "   gl_FragColor = vec4(mix(base.rgb, overlay.rgb, overlay.a ), base.a);\n";
        }
        if (glslVariate == null) {
            this.glslVariate = "";
        }
    }
    /**
     * 滤镜配置参数
     */
    protected Map<Integer, Object> settings;

    /**
     * 获取fragmentGlsl
     */
    public String getGlslContent() {
        return glslContent;
    }
    public String getGlslVariate() {
        return glslVariate;
    }


    public abstract void onInit(GPUImageFilter selfFilter);

    public abstract void onInitialized(GPUImageFilter selfFilter);

    /**
     * 滤镜配置参数
     */
    public Map<Integer, Object> getSettings() {
        return settings;
    }


}
