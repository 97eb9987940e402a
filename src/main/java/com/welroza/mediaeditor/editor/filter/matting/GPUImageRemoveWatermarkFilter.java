/*
 * Removes a masked region from a frame on the GPU by refilling each masked pixel with colours
 * taken from nearby unmasked pixels. The fragment shader reads the frame from the first input
 * texture and the mask from the second. It then searches outward in up to four directions, each
 * switched on by a uniform flag. The Java side looks up the uniform locations once the program
 * exists, re-sends the stored step size and flags once initialisation finishes, and forwards later
 * setter calls to the shader.
 */
package com.welroza.mediaeditor.editor.filter.matting;

import android.opengl.GLES20;

import com.welroza.mediaeditor.editor.filter.GPUFilterGroup;
import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageTwoInputFilter;

import java.nio.FloatBuffer;

/**
 * Each enabled direction either finds a hit or leaves its colour at the all-zero vector, which the
 * shader treats as no hit. A hit whose colour is fully transparent black is therefore also treated
 * as no hit. Pixels with a zero mask red channel pass through unchanged.
 */
public class GPUImageRemoveWatermarkFilter extends GPUImageTwoInputFilter {
    /**
     * Each enabled direction walks away from the pixel in mask space. The step starts at accuracy
     * and grows 2.1 times per miss (2.2 times for the bottom search). The walk stops at the first
     * mask sample with zero alpha or at the texture edge, and the frame is then sampled at that
     * offset. With accuracy 0.002 the offsets tried are 0.002, 0.0042, 0.00882 and so on. A left
     * hit replaces the colour outright. Each later hit replaces it if it is still the base colour,
     * otherwise blends in at half its alpha while keeping the current alpha.
     */
    private static final String FRAGMENT_SHADER = " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            "\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " uniform highp float accuracy; " +
            "uniform highp float isLeft; " +
            "uniform highp float isRight; " +
            "uniform highp float isTop; " +
            "uniform highp float isBottom; \n" +
            " void main()\n" +
            " {\n" +
            "     mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     highp vec2 texture2Coordinate = vec2(textureCoordinate2.x,1.0 - textureCoordinate2.y);\n" +
            "     mediump vec4 masking = texture2D(inputImageTexture2, texture2Coordinate);\n" +
            "     mediump vec4 color = base; \n" +
            "    highp float x = 0.0; \n" +
            "    highp float y = 0.0; \n" +
            "    highp float value = 5.0; \n" +
            "    if (masking.r != 0.0){ \n" +
            "      highp vec4 em = vec4(0.0 , 0.0 , 0.0 , 0.0); \n" +
            "      highp vec4 left = em; \n" +
            "      highp vec4 right = em; \n" +
            "      highp vec4 top = em; \n" +
            "      highp vec4 bottom = em; \n" +
            "      highp float divisor = accuracy; \n" +
            "      if(isLeft > 0.0){ \n" +
            "         while(texture2Coordinate.x - divisor > 0.0 ){\n" +
            "         highp vec2 coordinateM = vec2(texture2Coordinate.x - divisor ,texture2Coordinate.y); \n" +
            "          mediump vec4 leM = texture2D(inputImageTexture2, coordinateM);\n" +
            "         if(leM.a <= 0.0){ \n" +
            "              highp vec2 coordinate = vec2(textureCoordinate.x - divisor , textureCoordinate.y); \n" +
            "               mediump vec4 le = texture2D(inputImageTexture, coordinate);\n" +
            "              divisor = 0.0;\n" +
            "              left = le; \n" +
            "              break; \n" +
            "         } \n" +
            "         divisor = divisor + divisor * 1.1 ;\n" +
            "         }\n" +
            "      }\n" +
            "      if(isRight > 0.0){ \n" +
            "          divisor = accuracy; \n" +
            "          while(texture2Coordinate.x + divisor < 1.0 ){\n" +
            "              highp vec2 coordinateM = vec2(texture2Coordinate.x + divisor ,texture2Coordinate.y); \n" +
            "               mediump vec4 leM = texture2D(inputImageTexture2, coordinateM);\n" +
            "              if(leM.a <= 0.0){ \n" +
            "                  highp vec2 coordinate = vec2(textureCoordinate.x + divisor , textureCoordinate.y); \n" +
            "                   mediump vec4 le = texture2D(inputImageTexture, coordinate);\n" +
            "                  divisor = 1.0;\n" +
            "                  right = le; \n" +
            "                  break; \n" +
            "              } \n" +
            "              divisor = divisor + divisor * 1.1 ;\n" +
            "          }\n" +
            "      }\n" +

            "      if(isTop > 0.0){ \n" +
            "          divisor = accuracy; \n" +
            "          while(texture2Coordinate.y - divisor > 0.0 ){\n" +
            "              highp vec2 coordinateM = vec2(texture2Coordinate.x ,texture2Coordinate.y - divisor); \n" +
            "               mediump vec4 leM = texture2D(inputImageTexture2, coordinateM);\n" +
            "              if(leM.a <= 0.0){ \n" +
            "                  highp vec2 coordinate = vec2(textureCoordinate.x , textureCoordinate.y - divisor); \n" +
            "                   mediump vec4 le = texture2D(inputImageTexture, coordinate);\n" +
            "                  divisor = 0.0;\n" +
            "                  top = le; \n" +
            "               break; \n" +
            "              } \n" +
            "           divisor = divisor + divisor * 1.1;\n" +
            "          }\n" +
            "      }\n" +

            "      if(isBottom>0.0){ \n" +
            "          divisor = accuracy; \n" +
            "          while(texture2Coordinate.y + divisor < 1.0 ){\n" +
            "              highp vec2 coordinateM = vec2(texture2Coordinate.x ,texture2Coordinate.y + divisor); \n" +
            "               mediump vec4 leM = texture2D(inputImageTexture2, coordinateM);\n" +
            "              if(leM.a <= 0.0){ \n" +
            "                  highp vec2 coordinate = vec2(textureCoordinate.x , textureCoordinate.y + divisor); \n" +
            "                   mediump vec4 le = texture2D(inputImageTexture, coordinate);\n" +
            "                  divisor = 1.0;\n" +
            "                  bottom = le; \n" +
            "                  break; \n" +
            "              } \n" +
            "             divisor = divisor + divisor * 1.2;\n" +
            "            }\n" +
            "      }\n" +


            "      color = base; \n" +
            "      if(left != em){ \n" +
            "          color = left; \n" +
            "       } \n" +

            "      if(right != em){ \n" +
            "          if(color != base){ \n" +
            "             color = vec4(mix(color.rgb, right.rgb, right.a * 0.5), color.a); \n" +
            "          }else{ \n" +
            "             color = right; \n" +
            "          } \n" +
            "      }\n" +
            "             \n" +
            "      if(top != em){ \n" +
            "          if(color != base){ \n" +
            "             color = vec4(mix(color.rgb, top.rgb, top.a * 0.5), color.a); \n" +
            "          }else{ \n" +
            "             color = top; \n" +
            "          } \n" +
            "      }\n" +
            "             \n" +
            "      if(bottom != em){ \n" +
            "          if(color != base){ \n" +
            "             color = vec4(mix(color.rgb, bottom.rgb, bottom.a * 0.5), color.a);; \n" +
            "          }else{ \n" +
            "             color = bottom; \n" +
            "          } \n" +
            "      }\n" +
            "           \n" +
            "    } \n" +
            "    gl_FragColor = color;\n" +
            " }";

    /**
     * Uniform location for accuracy, only meaningful after onInit has run.
     */
    private int valueId;

    /**
     * Step size as last given to setValue; the shader gets a tenth of it, so the default 0.02
     * becomes an initial search step of 0.002 in texture coordinates.
     */
    private float mValue = 0.02f;

    private boolean isLeft;
    private int isLeftId;

    private boolean isRight;
    private int isRightId;

    /**
     * Direction flags are kept so onInitialized can push them to the program; by default only the
     * top search is enabled.
     */
    private boolean isTop = true;
    private int isTopId;

    private boolean isBottom;
    private int isBottomId;

    public GPUImageRemoveWatermarkFilter() {
        super(FRAGMENT_SHADER);
    }


    /**
     * The buffers passed in are ignored; drawing uses the group's shared vertex buffer and flipped
     * texture buffer, so a caller's geometry and orientation have no effect here.
     */
    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, GPUFilterGroup.Companion.getVertexBuffer(), GPUFilterGroup.Companion.getFlipTextureBuffer());
    }

    @Override
    public void onInit() {
        // Uniform lookups need the program that super.onInit sets up, so they must follow it.
        super.onInit();
        valueId = GLES20.glGetUniformLocation(getProgram(), "accuracy");

        isLeftId = GLES20.glGetUniformLocation(getProgram(), "isLeft");
        isRightId = GLES20.glGetUniformLocation(getProgram(), "isRight");
        isTopId = GLES20.glGetUniformLocation(getProgram(), "isTop");
        isBottomId = GLES20.glGetUniformLocation(getProgram(), "isBottom");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Values set before initialisation are replayed here, sending the current step size and
        // all four flags to the shader.
        setValue(mValue);

        setIsTop(isTop);
        setIsRight(isRight);
        setIsBottom(isBottom);
        setIsLeft(isLeft);
    }


    public void setValue(float value) {
        // A zero step never advances in the shader loop, since 0 + 0 * 1.1 is 0. Non-positive
        // input is clamped to 0.01, which reaches the shader as 0.001.
        if (value <= 0) {
            value = 0.01f;
        }
        this.mValue = value;
        // The field keeps the raw value but the uniform gets a tenth of it, e.g. 0.05 becomes an
        // accuracy of 0.005.
        setFloat(valueId, value / 10);
    }

    /**
     * Each flag setter stores the choice and sends it as 1.0 or 0.0, since the shader runs a
     * direction only when its uniform is above zero.
     */
    public void setIsLeft(boolean isLeft) {
        this.isLeft = isLeft;
        setFloat(isLeftId, isLeft ? 1.0f : 0.0f);
    }

    public void setIsRight(boolean isRight) {
        this.isRight = isRight;
        setFloat(isRightId, isRight ? 1.0f : 0.0f);
    }

    public void setIsTop(boolean isTop) {
        this.isTop = isTop;
        setFloat(isTopId, isTop ? 1.0f : 0.0f);
    }

    public void setIsBottom(boolean isBottom) {
        this.isBottom = isBottom;
        setFloat(isBottomId, isBottom ? 1.0f : 0.0f);
    }
}
