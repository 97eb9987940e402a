/*
 * Draws the live camera image into an offscreen texture and passes that texture to the inherited
 * alpha-blend pass as its second source. On the first onPreDraw it creates a CameraXHandle for the
 * STextureRender texture and an output-sized framebuffer. Each later onPreDraw redirects drawing
 * to that framebuffer and pulls the newest frame from surfaceTexture. It draws that frame, reads
 * it back for onSaveFun when a listener is set, and restores the caller's framebuffer before
 * blending.
 */
package com.welroza.mediaeditor.editor.filter

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.handle.CameraXHandle
import com.welroza.mediaeditor.editor.handle.FilterHandle
import com.welroza.mediaeditor.editor.video.STextureRender
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class GPUImageCameraFilter(val mediaFilter: MediaFilter,var filterHandle: FilterHandle<*>?=null) : MyImageAlphaBlendFilter(mediaFilter) {
    private val TAG = "GPUImageVideoFilter"

    private val sTextureRender = STextureRender(270)
    /**
     * Created lazily in onPreDraw, so it stays null until the first frame is drawn, and setFront
     * does nothing before then.
     */
    var cameraHandle: CameraXHandle?=null

    var indexFps=0
    var onInitComplete: ((scrwidth: Int) -> Unit?)? = null
    /**
     * Assigned from outside. While it is null, onPreDraw still binds and reads its framebuffer but
     * draws no camera image into it.
     */
    var surfaceTexture: SurfaceTexture?=null

    private fun isVertical():Boolean{
        return mediaFilter.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * -1 means no GL object exists yet. initBuffer replaces it and destroyBuff restores it, so
     * onPreDraw can rebuild the objects after a destroy.
     */
    private var frameBuffersId=-1
    private var texturesBuffersId=-1

    /**
     * Allocates an empty RGBA texture at the current output size and attaches it as the
     * framebuffer's colour target. A later change in output size does not resize it, because
     * onPreDraw only calls this while the id is -1.
     */
    private fun initBuffer() {
        val fb = IntArray(1)
        val tx = IntArray(1)
        GLES20.glGenFramebuffers(1, fb, 0)
        GLES20.glGenTextures(1, tx, 0)

        frameBuffersId=fb[0]
        texturesBuffersId=tx[0]

        GLES20.glBindTexture(
            GLES20.GL_TEXTURE_2D, texturesBuffersId
        )

        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_RGBA,
            getOutputWidth(),
            getOutputHeight(),
            0,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            null
        )
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE.toFloat()
        )
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE.toFloat()
        )
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffersId)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            texturesBuffersId,
            0
        )
        GLES20.glBindTexture(
            GLES20.GL_TEXTURE_2D, 0
        )
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    private fun destroyBuff() {
        if(texturesBuffersId!=-1){
            val ia= IntArray(1)
            ia[0]=texturesBuffersId
            GLES20.glDeleteTextures(1, ia, 0)
            texturesBuffersId=-1
        }

        if(frameBuffersId!=-1){
            val ia= IntArray(1)
            ia[0]=frameBuffersId
            GLES20.glDeleteFramebuffers(1, ia,0)
            frameBuffersId=-1
        }
    }

    /**
     * Gives the renderer's texture to a new CameraXHandle and makes it the filter handle's time
     * source, spanning frame 0 up to the project's totalFps.
     */
    private fun initVideoDecode(){
        sTextureRender.surfaceCreated()
        val textureId = sTextureRender.getTextureId()
        cameraHandle= CameraXHandle(
           textureId,mediaFilter,filterHandle,this)

        filterHandle?.timeHandle = cameraHandle
        cameraHandle?.startFps = 0

        cameraHandle?.endFps = mediaFilter.videoEditorBean.totalFps
        cameraHandle?.lengthFps = mediaFilter.videoEditorBean.totalFps
    }

    fun setFront(front: Boolean){
        cameraHandle?.setFront(front)
    }

    private fun updateTexImage(){
        surfaceTexture?.updateTexImage()
    }

    override fun onPreDraw(
        textureId: Int,
        cubeBuffer: FloatBuffer,
        textureBuffer: FloatBuffer,
        suBuffId:Int,
        indexFps:Int) {
        if(cameraHandle==null){
            initVideoDecode()
        }

        if(frameBuffersId==-1){
            initBuffer()
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffersId)

        // The framebuffer is bound first so that the camera frame drawn below and the pixels read
        // by save land in texturesBuffersId, not in the caller's target.
        updateTexImage()
        if(surfaceTexture!=null){
            if(isVertical()){
                sTextureRender.drawFrame(surfaceTexture, false)
            }else{
                sTextureRender.drawFrame(surfaceTexture, true)
            }
        }

        //保存图片
        onSaveFun?.invoke(save())

        // save is evaluated only when onSaveFun is non-null, so the read-back costs nothing
        // without a listener. Rebinding suBuffId then points the blend at the caller's target,
        // with the new camera texture as its second source.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, suBuffId)

        mFilterSourceTexture2 = texturesBuffersId

        //绘制
        super.onPreDraw(textureId,cubeBuffer,textureBuffer,suBuffId,indexFps)
    }

    override fun onDestroy() {
        super.onDestroy()

        destroyBuff()
        cameraHandle?.onDestroy()
    }

    /**
     * Reads whatever framebuffer is bound, which during onPreDraw is the camera target. For
     * example, a 1080x1920 output allocates 1080*1920*4 = 8,294,400 bytes on every call.
     */
    private fun save(): Bitmap {
        val buffer =
            ByteBuffer.allocateDirect(getOutputWidth() * getOutputHeight() * 4)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.rewind()

        GLES20.glReadPixels(
            0,
            0,
            getOutputWidth(),
            getOutputHeight(),
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            buffer
        )

        val bitmap =
            Bitmap.createBitmap(
                getOutputWidth(),
                getOutputHeight(),
                Bitmap.Config.ARGB_8888
            )
        // copyPixelsFromBuffer starts at the buffer position, so the buffer is reset first. RGBA
        // bytes match ARGB_8888's in-memory order, so no conversion is needed.
        buffer.rewind()
        bitmap.copyPixelsFromBuffer(buffer)

        return bitmap
    }
}
