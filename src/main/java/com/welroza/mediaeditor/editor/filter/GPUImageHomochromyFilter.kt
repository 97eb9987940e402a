/*
 * Blends a solid colour by turning color into a 1x1 bitmap for the inherited blend.
 */
package com.welroza.mediaeditor.editor.filter

import android.graphics.Bitmap
import android.graphics.Color
import com.welroza.mediaeditor.editor.MediaFilter

class GPUImageHomochromyFilter(mediaFilter: MediaFilter): MyImageAlphaBlendFilter(mediaFilter) {

    /**
     * The white default does not pass through the setter, so no bitmap exists until color is
     * assigned.
     */
    var color = Color.WHITE
        set(value) {
            field=value

            val b= Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888)
            b.setPixel(0,0,color)
            bitmap = b
        }
}
