/*
 * Holds ad unit id strings as compile-time constants.
 */
package com.welroza.idphoto.tool

object Constant {
    const val SizeAD = "YOUR_SIZE_AD_ID"
    //开屏广告ID
    const val SplashAD = "YOUR_SPLASH_AD_ID"

}
