/*
 * Carries the source image Uri plus optional crop aspect and output size for CropImage.
 */
package com.welroza.idphoto.tool

import android.net.Uri

class CropImageResult(
    val uri: Uri,
    val aspectX: Int = 0,
    val aspectY: Int = 0,
    val outputX: Int = 0,
    val outputY: Int = 0,
)
