/*
 * Draws a procedural two-layer flame and ignores the input texture. The fragment shader builds an
 * outer red-orange flame and an inner blue-green flame from each fragment's screen position and a
 * time uniform. onInit looks up the time uniform after the superclass builds the program, and
 * onInitialized gives it a starting value.
 */
package com.welroza.mediaeditor.editor.filter.my

import android.opengl.GLES20

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter

class GPUImageFlameFilter : GPUImageFilter(
    NO_FILTER_VERTEX_SHADER,
    FRAGMENT
) {

    var timeId = 0

    var time: Float = 0f

    override fun onInit() {
        super.onInit()
        timeId = GLES20.glGetUniformLocation(program, "time")
    }

    override fun onInitialized() {
        super.onInitialized()
        // Sends 1.0 to the time uniform regardless of the time property, so the jitter offsets
        // start from that instant.
        setFloat(timeId, 1.0f)
    }

    companion object {
        /**
         * Fragment positions are mapped against a fixed 640x640 resolution, so pixel (320, 320)
         * becomes pos (0, 0) and the 640-pixel square spans -3..3 on both axes. Eight sin/cos
         * passes shift pos by time-dependent amounts that shrink with each pass. Both layers color
         * pixels within a distance band of the curve y = -|x|^4.2/0.004; the inner formula reduces
         * to the same curve, moved by the 1.5 added to pos.y. The two layers are averaged with
         * alpha 1.
         */
        const val FRAGMENT = """
            #ifdef GL_ES
            precision mediump float;
            #endif
            varying highp vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform float time;
            const vec2 resolution = vec2(640.0, 640.0);
            void main() 
            {
               vec2 pos = -1. + 2.*gl_FragCoord.xy / resolution.xy;
               pos *= vec2(resolution.x / resolution.y, 1.) * 3.;
               
               // 火苗的抖动
               if(pos.y>-2.*4.2)
               {
                  for(float baud = 1.; baud < 9.; baud += 1.)
                  {
                     pos.y += 0.2*sin(4.20*time/(1.+baud))/(1.+baud);
                     pos.x += 0.1*cos(pos.y/4.20+2.40*time/(1.+baud))/(1.+baud);
                  }
                  pos.y += 0.04*fract(sin(time*60.));
               }
               
               // 火苗外焰
               vec3 color = vec3(0.,0.,0.);
               float p =.004;
               float y = -pow(abs(pos.x), 4.2)/p;   // 外焰的形状，注意pos.x负数会被截断
               float dir = abs(pos.y - y)*sin(.3);  // 外焰的大小（扩大渐变区域）
               //float dir = abs(pos.y - y)*(0.01*sin(time)+0.07);
               if(dir < 0.7)
               {
                  color.rg += smoothstep(0.,1.,.75-dir);   // 外焰颜色渐变
                  color.g /=2.4;                           // 减点绿
               }
               color *= (0.2 + abs(pos.y/4.2 + 4.2)/4.2);  // 增加对比度
               color += pow(color.r, 1.1);                 // 加点红
               color *= cos(-0.5+pos.y*0.4);               // 隐藏底部的颜色
               
               // 火苗内焰
               pos.y += 1.5;
               vec3 dolor = vec3(0.,0.,0.0);
               y = -pow(abs(pos.x), 4.2)/(4.2*p)*4.2;   // 内焰的形状，注意和外焰的次幂，越接近越不容易穿帮
               dir = abs(pos.y - y)*sin(1.1);           // 内焰的大小（扩大渐变区域）
               if(dir < 0.7)
               {
                  dolor.bg += smoothstep(0., 1., .75-dir);// 内焰颜色渐变
                  dolor.g /=2.4;
               }
               dolor *= (0.2 + abs((pos.y/4.2+4.2))/4.2);
               dolor += pow(color.b,1.1);                 // 加点蓝
               dolor *= cos(-0.6+pos.y*0.4);
               //dolor.rgb -= pow(length(dolor)/16., 0.5);
               
               color = (color+dolor)/2.;
               gl_FragColor = vec4(vec3(color) , 1.0 );
//               gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
            }
        """
    }

}
