package com.r9.fieldmap

/**
 * A saved pin as AppDb stores it: cat indexes the category tables, photo is a file path or "",
 * folder is "" for the root.
 */
data class Waypoint(val id: Long, val name: String, val note: String, val lat: Double, val lon: Double, val created: Long, val cat: Int, val photo: String, val folder: String, val color: Int)
