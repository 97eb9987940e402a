/*
 * Renders one line of text, titles[index], centred in an output-sized bitmap that the inherited
 * alpha-blend pass draws over the input. Each style setter records its value and, where TextPaint
 * has a matching property, applies it to paint at once. onInitialized replays every setter and
 * queues notifyText through runOnDraw. Apart from the typeface setter, changing the style or
 * titles does not redraw anything, so notifyText must be called afterwards.
 */
package com.welroza.mediaeditor.editor.filter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.TextPaint
import com.welroza.mediaeditor.editor.MediaFilter

class GPUImageTextFilter(mediaFilter: MediaFilter) : MyImageAlphaBlendFilter(mediaFilter) {

    private val paint = TextPaint()
    var titles: MutableList<String> = ArrayList()
    private var index=0

    private var bold=false//加粗
    private var line=false//下划线
    private var skewX=0f//倾斜
    private var scaleX=1f//字母缩放x（拉伸）
    /**
     * color and outlineColor stay in fields and are written to paint only inside onDraw, because
     * the fill and stroke passes each need a different one.
     */
    private var color= Color.WHITE//字体颜色
    private var storkeWidth=2f//描边宽度
    private var textSize=48f//字体大小
    private var strikeThru=false//删除线
    var outlineColor:Int=Color.BLACK//描边颜色
    var isFill=true//是否显示字体
    var isOutline=true//是否显示描边
    var typeface:Typeface?=null//字体设置
        set(value) {
            field=value
            paint.typeface=value?:Typeface.DEFAULT
            notifyText()
        }

    /**
     * Does nothing while the output width or height is zero. An existing, unrecycled bitmap is
     * reused even if the output size has changed since it was created.
     */
    fun notifyText(){
        val h= outputHeight
        val w= outputWidth
        if(h*w<=0){
            return
        }

        var bitmap: Bitmap? =this.bitmap
        if(bitmap==null || bitmap.isRecycled){
            bitmap=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888)
        }

        bitmap?:return

        val canvas=Canvas(bitmap)
        onDraw(canvas)
        this.bitmap = bitmap
    }

    override fun onOutputSizeChanged(width: Int, height: Int) {
        super.onOutputSizeChanged(width, height)
    }

    override fun onInitialized() {
        super.onInitialized()

        setIndex(index)
        setBold(bold)
        setUnderLine(line)
        setSkewX(skewX)
        setScaleX(scaleX)
        setColor(color)
        setStrokeWidth(storkeWidth)
        setTextSize(textSize)
        setStrikeThru(strikeThru)

        runOnDraw { notifyText() }
    }

    fun setIndex(index: Int): GPUImageTextFilter{
        this.index=index
        return this
    }

    fun add(text: String){
        titles.add(text)
    }

    fun setBold(bold: Boolean): GPUImageTextFilter{
        this.bold=bold
        paint.isFakeBoldText = bold
        return this
    }

    fun setUnderLine(line: Boolean): GPUImageTextFilter{
        this.line=line
        paint.isUnderlineText=line
        return this
    }

    fun setSkewX(skewX: Float): GPUImageTextFilter{
        this.skewX=skewX
        paint.textSkewX=skewX
        return this
    }

    fun setScaleX(scaleX: Float): GPUImageTextFilter{
        this.scaleX=scaleX
        paint.textScaleX=scaleX
        return this
    }

    fun setColor(color: Int): GPUImageTextFilter{
        this.color=color
        return this
    }

    fun setOutLineColor(color: Int): GPUImageTextFilter{
        this.outlineColor=color
        return this
    }

    fun setStrokeWidth(strokeWidth: Float): GPUImageTextFilter{
        this.storkeWidth=strokeWidth
        paint.strokeWidth= strokeWidth
        return this
    }

    fun setTextSize(size: Float): GPUImageTextFilter{
        textSize=size
        paint.textSize = size
        return this
    }

    fun setStrikeThru(strikeThru: Boolean): GPUImageTextFilter{
        this.strikeThru=strikeThru
        paint.isStrikeThruText=strikeThru

        return this
    }

    /**
     * The canvas is cleared first because notifyText reuses the same bitmap. If index is not below
     * titles.size, the result is a fully transparent image.
     */
    fun onDraw(canvas: Canvas) {
        paint.textAlign = Paint.Align.CENTER

        val topPadding =
            paint.fontMetrics.bottom - paint.fontMetrics.top

        // The baseline sits half a line height below the centre. On a 1080-pixel canvas with
        // bottom minus top equal to 60, y is 540 + 30 = 570, and canvas.height / 2 uses integer
        // division.
        val y = canvas.height / 2 + topPadding / 2
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        val x= canvas.width/2f

        // The fill is drawn before the stroke so the outline stays visible on top of the glyphs.
        // The stroke width comes from storkeWidth through setStrokeWidth.
        if (isFill && isOutline) {
            paint.style = Paint.Style.FILL
            paint.color = color
            if (titles.size > index)
                canvas.drawText(titles[index], x, y, paint)

            paint.style = Paint.Style.STROKE
            paint.color = outlineColor
            if (titles.size > index)
                canvas.drawText(titles[index], x, y, paint)
        } else if (isFill) {
            paint.style = Paint.Style.FILL
            paint.color = color

            if (titles.size > index)
                canvas.drawText(titles[index], x, y, paint)
        } else if (isOutline) {
            paint.style = Paint.Style.STROKE
            paint.color = outlineColor
            if (titles.size > index)
                canvas.drawText(titles[index], x, y, paint)
        }
    }
}
