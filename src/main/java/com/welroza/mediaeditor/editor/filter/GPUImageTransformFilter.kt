/*
 * Draws a texture through a vertex shader that multiplies each position by a 4x4 matrix built on
 * the CPU, and a fragment shader that scales alpha by a uniform. The public fields hold
 * translation, rotation, scale, camera eye and anchors. notifyMatrix combines these fields with
 * the output and image sizes into model, camera and projection matrices and stores the product in
 * transform3D, whose setter uploads it. onOutputSizeChanged reruns notifyMatrix, so field edits
 * reach the shader only at the next notifyMatrix call or size change. Each frame starts from a
 * transparent clear, and onDraw stretches vertex y by height/width unless ignoreAspectRatio is
 * set.
 */
package com.welroza.mediaeditor.editor.filter

import android.opengl.GLES20
import android.opengl.Matrix
import android.renderscript.Matrix4f

import com.welroza.mediaeditor.editor.filter.gpuimage.GPUImageFilter

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class GPUImageTransformFilter : GPUImageFilter(TRANSFORM_VERTEX_SHADER, FILTER_FRAGMENT_SHADER) {

    var is3d = false
    /**
     * Identity template that each notifyMatrix copies into mMatrixCurrent, so transforms from
     * earlier calls never accumulate.
     */
    private var mMatrixStatic = floatArrayOf(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )


    // 默认在中间
    var translateX = 0f
    var translateY = 0f
    var translateZ = 0f

    var angleX = 0f
    var angleY = 0f
    var angleZ = 0f
    var scaleX = 1f
    var scaleY = 1f
    var scaleZ = 1f

    /**
     * Only the 3D branch of notifyMatrix reads these, as the axis component for rotation about x,
     * y and z.
     */
    var anchorX: Float = 1f
    var anchorY: Float = 1f
    var anchorZ: Float = 1f

    /**
     * Camera position for the 3D branch, which always looks at the origin with y up; the 2D branch
     * uses a fixed eye at z = 1.
     */
    var eyeX = 0f
    var eyeY = 0f
    var eyeZ = 3f

    /**
     * 布局矩阵
     */
    private val orthographicMatrix = FloatArray(16)

    /**
     * True sets orthographicMatrix to a square -1..1 box and makes onDraw leave vertices
     * unchanged; false recomputes the box from the current output size, which also reruns
     * notifyMatrix.
     */
    @get:JvmName("ignoreAspectRatio")
    var ignoreAspectRatio: Boolean = false
        set(value) {
            field = value
            if (value) {
                Matrix.orthoM(orthographicMatrix, 0, -1f, 1f, -1f, 1f, -1f, 1f)
                setUniformMatrix4f(orthographicMatrixUniform, orthographicMatrix)
            } else {
                onOutputSizeChanged(outputWidth, outputHeight)
            }
        }

    @get:JvmName("anchorTopLeft")
    var anchorTopLeft = false
        set(value) {
            // Assigning ignoreAspectRatio to itself reruns that setter, so the projection and
            // transform are rebuilt after this flag changes.
            field = value
            // 重新应用当前的宽高比设置
            this.ignoreAspectRatio = ignoreAspectRatio
        }


    /**
     * The setter uploads the array as transformMatrix, the matrix the shader applies to
     * gl_Position; notifyMatrix assigns a whole new array, so every rebuild passes through here.
     */
    var transform3D = FloatArray(16)
        set(value) {
            field = value
            setUniformMatrix4f(transformMatrixUniform, value)
        }
    private var transformMatrixUniform = 0
    private var orthographicMatrixUniform = 0

    /**
     * orthographicMatrix starts square and transform3D starts as identity, so the texture draws
     * untransformed until a size change or notifyMatrix.
     */
    init {
        Matrix.orthoM(orthographicMatrix, 0, -1f, 1f, -1f, 1f, -1f, 1f)
        Matrix.setIdentityM(transform3D, 0)
    }

    override fun onInit() {
        super.onInit()
        // Locations exist only after super.onInit links the program; both matrices are uploaded
        // again because earlier setter calls passed location 0.
        transformMatrixUniform = GLES20.glGetUniformLocation(program, "transformMatrix")
        orthographicMatrixUniform = GLES20.glGetUniformLocation(program, "orthographicMatrix")
        alphaId = GLES20.glGetUniformLocation(program, "mixturePercent")

        setUniformMatrix4f(transformMatrixUniform, transform3D)
        setUniformMatrix4f(orthographicMatrixUniform, orthographicMatrix)
    }

    override fun onDrawArraysPre() {
        super.onDrawArraysPre()
        // Clearing to transparent black each frame leaves areas uncovered after scaling or
        // rotation transparent instead of showing the previous frame.
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
    }

    override fun onInitialized() {
        super.onInitialized()
        // Reassigning alpha reruns its setter now that alphaId is resolved, so a value set before
        // initialization reaches the shader.
        alpha = alpha
    }

    override fun onOutputSizeChanged(width: Int, height: Int) {
        super.onOutputSizeChanged(width, height)
        if (!ignoreAspectRatio) {
            // x stays at -1..1 while y spans ±height/width; a 1080x1920 output gives ±1.778.
            Matrix.orthoM(
                orthographicMatrix,
                0,
                -1f,
                1f,
                -1f * height.toFloat() / width,
                1f * height.toFloat() / width,
                -1f,
                1f
            )
            setUniformMatrix4f(orthographicMatrixUniform, orthographicMatrix)
        }
        // Rebuilt because surfaceRatio and the image ratios in notifyMatrix depend on the output
        // size.
        notifyMatrix()
    }

    override fun onDraw(textureId: Int, cubeBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        // Reads the first eight floats, four x,y vertices, so cubeBuffer must hold at least eight;
        // each y is multiplied by height/width (1 becomes 1.778 for 1080x1920) and written to a
        // fresh native-order direct buffer, leaving the caller's values as they were.
        var localCubeBuffer = cubeBuffer
        if (!ignoreAspectRatio) {
            val cube = FloatArray(8)
            localCubeBuffer.position(0)
            localCubeBuffer.get(cube)
            val ratio = outputHeight.toFloat() / outputWidth
            cube[1] *= ratio
            cube[3] *= ratio
            cube[5] *= ratio
            cube[7] *= ratio

            localCubeBuffer = ByteBuffer
                .allocateDirect(cube.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
            localCubeBuffer.put(cube).position(0)
        }
        super.onDraw(textureId, localCubeBuffer, textureBuffer)
    }

    private var alphaId = 0
    /**
     * Multiplies the sampled alpha in the fragment shader: 1 keeps the texture's own alpha, 0
     * makes it fully transparent.
     */
    var alpha = 1f
        set(value) {
            field = value
            setFloat(alphaId, value)
        }


    private var mMatrixCurrent = floatArrayOf(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )

    private val mMatrixCamera = FloatArray(16)
    private val mMatrixProjection = FloatArray(16)

    /**
     * Writes only mMatrixCamera; it is read at the next notifyMatrix.
     */
    fun setCamera(
        eyeX: Float,
        eyeY: Float,
        eyeZ: Float,
        centerX: Float,
        centerY: Float,
        centerZ: Float,
        upX: Float,
        upY: Float,
        upZ: Float
    ) {
        Matrix.setLookAtM(
            mMatrixCamera, 0,
            eyeX, eyeY, eyeZ,
            centerX, centerY, centerZ,
            upX, upY, upZ
        )
    }

    /**
     * frustum and ortho overwrite mMatrixProjection, and both notifyMatrix branches overwrite it
     * again, so a projection set here lasts only until the next notifyMatrix.
     */
    fun frustum(
        left: Float,
        right: Float,
        bottom: Float,
        top: Float,
        near: Float,
        far: Float,
    ) {
        Matrix.frustumM(mMatrixProjection, 0, left, right, bottom, top, near, far)
    }

    fun ortho(
        left: Float,
        right: Float,
        bottom: Float,
        top: Float,
        near: Float,
        far: Float,
    ) {
        Matrix.orthoM(mMatrixProjection, 0, left, right, bottom, top, near, far)
    }

    fun perspectiveM() {
        // 45-degree vertical field of view, output width/height aspect, near 0.1, far 100.
        Matrix.perspectiveM(mMatrixProjection, 0, 45f, outputWidth.toFloat() / outputHeight, 0.1f, 100f)
    }

    /**
     * Final x and y scale from the last notifyMatrix, aspect corrections included.
     */
    var scaleWidth = 1f
    var scaleHeight = 1f

    /**
     * Resets rotation, translation, scale and eye but leaves anchors, is3d and alpha; call
     * notifyMatrix for the reset to reach the shader.
     */
    fun setDef() {
        angleX = 0f
        angleY = 0f
        angleZ = 0f

        translateX = 0f
        translateY = 0f
        translateZ = 0f

        scaleX = 1f
        scaleY = 1f
        scaleZ = 1f

        eyeX = 0f
        eyeY = 0f
        eyeZ = 3f
    }

    /**
     * Each Matrix4f call post-multiplies, so vertices are scaled, rotated about z, y then x, and
     * translated; there is no camera or projection, and the result goes straight to
     * transformMatrixUniform without updating transform3D.
     */
    private fun notifyMat() {
        val surfaceRatio = 1f * outputWidth / outputHeight
        var texturePortraitRatio = 1f
        var textureLandscapeRatio = 1f

        if (imageWidth>0 && imageHeight>0) {
            // 处理视频比例
            if (imageWidth > imageHeight) {
                texturePortraitRatio = 1f * imageHeight / imageWidth * surfaceRatio
                textureLandscapeRatio = 1f
            } else {
                textureLandscapeRatio = 1f * imageWidth / imageHeight / surfaceRatio
                texturePortraitRatio = 1f
            }
        }
        val gp = Matrix4f()
        // 平移
        gp.translate(translateX, translateY, translateZ)

        // 旋转
        gp.rotate(angleX, 1f,0f,0f)
        gp.rotate(angleY, 0f,1f,0f)
        gp.rotate(angleZ, 0f,0f,1f)

        // 缩放
        gp.scale(
            scaleX * surfaceRatio * textureLandscapeRatio,
            scaleY * surfaceRatio * texturePortraitRatio,
            scaleZ
        )

        setUniformMatrix4f(transformMatrixUniform, gp.array)
    }

    /**
     * 通知矩阵
     */
    fun notifyMatrix() {
        // A zero output size yields an infinite or NaN ratio here rather than an exception, since
        // this is float division.
        val surfaceRatio = 1f * outputWidth / outputHeight
        var texturePortraitRatio = 1f
        var textureLandscapeRatio = 1f
        // Example: a 1080x1920 output gives surfaceRatio 0.5625, and a 1920x1080 image gives
        // texturePortraitRatio ≈ 0.316, so scaleWidth = 0.5625 and scaleHeight ≈ 0.178. The ortho
        // box maps that width to full screen, and onDraw's 1.778 stretch makes y ≈ 0.316, i.e. 304
        // px against 540 px half-width, which is 16:9.
        if (imageWidth>0 && imageHeight>0) {
            // 处理视频比例
            if (imageWidth > imageHeight) {
                texturePortraitRatio = 1f * imageHeight / imageWidth * surfaceRatio
                textureLandscapeRatio = 1f
            } else {
                textureLandscapeRatio = 1f * imageWidth / imageHeight / surfaceRatio
                texturePortraitRatio = 1f
            }
        }
        val dest = FloatArray(16)
        System.arraycopy(mMatrixStatic, 0, mMatrixCurrent, 0, 16)
        // 缩放
        scaleWidth = scaleX * surfaceRatio * textureLandscapeRatio
        scaleHeight = scaleY * surfaceRatio * texturePortraitRatio

        // Rotation, then scale, then translation are post-multiplied, so a vertex is translated,
        // then scaled, then rotated; dest ends as projection × camera × model.
        if (is3d) {
            perspectiveM()
            setCamera(eyeX, eyeY, eyeZ, 0f, 0f, 0f, 0f, 1f, 0f)
            // 旋转
            Matrix.rotateM(mMatrixCurrent, 0, angleX, anchorX, 0f, 0f)
            Matrix.rotateM(mMatrixCurrent, 0, angleY, 0f, anchorY, 0f)
            Matrix.rotateM(mMatrixCurrent, 0, angleZ, 0f, 0f, anchorZ)
            // 缩放
            Matrix.scaleM(mMatrixCurrent, 0, scaleWidth, scaleHeight, scaleZ)
            // 平移
            Matrix.translateM(mMatrixCurrent, 0, translateX, translateY, translateZ)
            Matrix.multiplyMM(dest, 0, mMatrixCamera, 0, mMatrixCurrent, 0)
            Matrix.multiplyMM(dest, 0, mMatrixProjection, 0, dest, 0)

        } else {
            // x spans ±surfaceRatio and y ±1 with the camera at z = 1, so a vertex at z = 0 lies
            // at distance 1, on the near plane.
            ortho(-surfaceRatio, surfaceRatio, -1f, 1f, 1f, 20f)
            setCamera(0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f)

            // 平移
            Matrix.translateM(mMatrixCurrent, 0, translateX * 2, translateY * 2, 0f)
            // 旋转
            Matrix.rotateM(mMatrixCurrent, 0, angleZ, 0f, 0f, 1f)
            // 缩放
            Matrix.scaleM(mMatrixCurrent, 0, scaleWidth, scaleHeight, 1f)
            Matrix.multiplyMM(dest, 0, mMatrixCamera, 0, mMatrixCurrent, 0)
            Matrix.multiplyMM(dest, 0, mMatrixProjection, 0, dest, 0)
        }
        transform3D = dest
    }

    companion object {
        /**
         * Multiplies each position, with w forced to 1, by transformMatrix and passes the texture
         * coordinate through unchanged.
         */
        const val TRANSFORM_VERTEX_SHADER = "" +
                "attribute vec4 position;\n" +
                " attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                " uniform mat4 transformMatrix;\n" +
                " uniform mat4 orthographicMatrix;\n" +
                " \n" +
                " varying vec2 textureCoordinate;\n" +
                " \n" +
                " void main()\n" +
                " {\n" +
                "     gl_Position = transformMatrix * vec4(position.xyz, 1.0);\n" +
                "     textureCoordinate = inputTextureCoordinate.xy;\n" +
                " }"

        /**
         * Keeps the texture's rgb and multiplies its alpha by mixturePercent, which the alpha
         * property sets.
         */
        const val FILTER_FRAGMENT_SHADER = "\n" +
                "                varying highp vec2 textureCoordinate;\n" +
                "                uniform lowp float mixturePercent;\n" +
                "                uniform sampler2D inputImageTexture;\n" +
                "                void main(){\n" +
                "                    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "                    gl_FragColor = vec4(base.rgb,base.a * mixturePercent);\n" +
                "                }\n" +
                "        "
    }
}
