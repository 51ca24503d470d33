package com.r9.fieldmap

/**
 * One fix of a track: ele in metres, time in epoch milliseconds.
 */
data class TrackPoint(val lat: Double, val lon: Double, val ele: Double, val time: Long)
