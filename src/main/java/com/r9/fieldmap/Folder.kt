/*
 * Holds a folder name and an integer count as an immutable value, compared by both fields.
 */
package com.r9.fieldmap

data class Folder(val name: String, val count: Int)
