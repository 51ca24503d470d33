/*
 * Holds a named layer with its source file, opacity and visibility.
 */
package com.r9.fieldmap

data class MbLayerInfo(val id: String, var name: String, val file: String, var alpha: Int = 255, var visible: Boolean = true)
