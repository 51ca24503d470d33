/*
 * Immutable record of one team photo; null lat or lon means no position.
 */
package com.r9.fieldmap

data class TeamPhoto(val id: String, val cs: String, val note: String,
                     val lat: Double?, val lon: Double?, val img: String, val ts: Long)
