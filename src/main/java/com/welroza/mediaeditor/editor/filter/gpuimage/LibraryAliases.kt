package com.welroza.mediaeditor.editor.filter.gpuimage

/**
 * The public GPUImage library's offscreen runner, used as it is.
 */
typealias GPUImage = jp.co.cyberagent.android.gpuimage.GPUImage

/**
 * The public library's pixelation filter; it runs on the library's own GPUImage.
 */
typealias GPUImagePixelationFilter = jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter

/**
 * The public library's texture and program helpers.
 */
typealias OpenGlUtils = jp.co.cyberagent.android.gpuimage.util.OpenGlUtils
