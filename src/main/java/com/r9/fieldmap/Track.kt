package com.r9.fieldmap

/**
 * A recorded track as AppDb lists it; ended is 0 while it is still being recorded.
 */
data class Track(val id: Long, val name: String, val started: Long, val ended: Long, val pointCount: Int)
