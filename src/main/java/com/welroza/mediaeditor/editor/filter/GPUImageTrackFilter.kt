/*
 * Moves linked objects along a recorded track and can overlay that track as a guide image on top
 * of the blended output. trackList holds points as fractions of the output size. When isShowImage
 * is true, notifyImage renders those points on a background thread into the blend bitmap; turning
 * it off swaps in a 1x1 transparent bitmap. Before each draw, onDrawArraysPre caches joinFps from
 * linFilter, and onPreDraw then shifts every object in trackToList by the current point minus the
 * first point.
 */
package com.welroza.mediaeditor.editor.filter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.welroza.mediaeditor.editor.MediaFilter
import com.welroza.mediaeditor.editor.bean.TrackLinkObjectBean
import com.welroza.mediaeditor.editor.bean.TrackPathBean
import com.welroza.mediaeditor.editor.handle.FilterHandle
import java.nio.FloatBuffer
import kotlin.concurrent.thread

/**
 * 轨迹的位置
 */
class GPUImageTrackFilter(mediaFilter: MediaFilter) : GPUImageBlendFilter(mediaFilter) {
    //轨迹的位置列表
    var trackList: ArrayList<TrackPathBean> = ArrayList()

    /**
     * Supplies joinFps for the frame offset and, through its transformFilerHandle filter, the
     * scaleX/scaleY used to convert track offsets into translations.
     */
    var linFilter: FilterHandle<*>? = null

    val trackToList: MutableList<TrackLinkObjectBean> = ArrayList()

    //视频起始时间(在全局的时间点 帧数)
    var startFps = 0

    /**
     * Refreshed on every draw; it keeps its last value, 0 at first, while linFilter or its
     * timeHandle is null.
     */
    private var linkJoinFps = 0

    //展示辅助图片
    var isShowImage = false
        set(value) {
            field = value
            if (value) {
                notifyImage()
            } else {
                //隐藏辅助线
                val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                bitmap.setPixel(0, 0, Color.TRANSPARENT)
                this.bitmap = bitmap
            }
        }


    override fun onInitialized() {
        super.onInitialized()
        notifyImage()
        // Reassigning runs the setter, so a hidden image gets the transparent bitmap here; a shown
        // image triggers notifyImage a second time.
        isShowImage = isShowImage
    }

    private fun notifyImage() {
        if (!isShowImage) {
            return
        }


        thread {
            // Sizes can still be zero before the output size is known; onOutputSizeChanged calls
            // notifyImage again once they are set.
            if (imageHeight <= 0 || imageWidth <= 0) {
                return@thread
            }
            // 创建一个空白的Bitmap
            val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
            // 创建一个Canvas对象，将空白的Bitmap对象传递给它
            val canvas = Canvas(bitmap)

            // 创建一个路径对象
            val path = Path()
            val paint = Paint()

            // Point (0.5, 0.25) on a 1280x720 output lands at (640, 180); the blue 7px circle
            // under the red 5px one leaves a blue ring.
            trackList.forEachIndexed { index, trackPathBean ->
                val x = trackPathBean.x * this.imageWidth
                val y = trackPathBean.y * imageHeight
                if (index == 0) {
                    path.moveTo(x, y)
                } else {
                    path.lineTo(x, y)
                }

                paint.color = Color.BLUE
                canvas.drawCircle(x, y, 7f, paint)

                paint.color = Color.RED
                canvas.drawCircle(x, y, 5f, paint)
            }

            this.bitmap = bitmap
        }
    }


    override fun onOutputSizeChanged(width: Int, height: Int) {
        super.onOutputSizeChanged(width, height)
        notifyImage()
    }


    override fun onDrawArraysPre() {
        super.onDrawArraysPre()
        linFilter?.timeHandle?.let {
            linkJoinFps = it.joinFps
        }
    }

    override fun onPreDraw(
        textureId: Int,
        cubeBuffer: FloatBuffer,
        textureBuffer: FloatBuffer,
        parBuffId: Int,
        indexFps: Int
    ) {
        // Track index for this frame: with startFps 30, linkJoinFps 10 and indexFps 45, len is 5.
        if (indexFps >= startFps + linkJoinFps) {
            //当前帧在轨迹中的位置
            val len = indexFps - startFps - linkJoinFps
            // At len 0 the offset from the first point is zero; past the end of the track, objects
            // keep their last translation.
            if (len > 0 && len < trackList.size) {
                val trackPathBean = trackList[0]
                trackToList.forEach {
                    try {
                        val pointEnd = trackList[len]

                        val filter = it.filter?.filter
                        val linFilter = linFilter?.filter

                        if (filter is MyImageAlphaBlendFilter && linFilter is MyImageAlphaBlendFilter) {
                            val thisPoint =
                                filter.transformFilerHandle?.trackPathBean ?: return@forEach
                            val linkBasePoint =
                                linFilter.transformFilerHandle?.filter ?: return@forEach

                            // The offset from the track start is added to the object's own base
                            // point, then scaled by the linked filter's scale.
                            val posX = (pointEnd.x - trackPathBean.x)
                            val posY = (pointEnd.y - trackPathBean.y)

                            val rX = thisPoint.x + posX
                            val rY = thisPoint.y + posY


                            filter.transformFilerHandle?.filter?.apply {
                                translateX = rX * linkBasePoint.scaleX
                                translateY = rY * linkBasePoint.scaleY
                                notifyMatrix()
                            }
                        }
                    } catch (e: Exception) {
                    }

                }
            }
        }


        super.onPreDraw(textureId, cubeBuffer, textureBuffer, parBuffId, indexFps)
    }

    @Synchronized
    public fun addLinkObject(trackLinkObjectBean: TrackLinkObjectBean) {
        //防重复
        if (trackToList.any { it.filter == trackLinkObjectBean.filter }) {
            return
        }

        trackToList.add(trackLinkObjectBean)
    }

    public fun removeLinkObject(trackLinkObjectBean: TrackLinkObjectBean) {
        trackToList.remove(trackLinkObjectBean)
    }

}
