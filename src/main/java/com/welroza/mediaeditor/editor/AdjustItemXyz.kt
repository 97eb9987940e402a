package com.welroza.mediaeditor.editor

import java.io.Serializable

/**
 * The x, y, z constraint of an adjust (Adjust.constraint).
 */
class AdjustItemXyz : Serializable
