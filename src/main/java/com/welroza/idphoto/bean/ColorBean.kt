package com.welroza.idphoto.bean

/**
 * A background colour swatch.
 */
class ColorBean(var color: Int)
