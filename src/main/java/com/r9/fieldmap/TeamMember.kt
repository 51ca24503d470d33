/*
 * Holds one team member's reported state as an immutable value; brg and spd may be null, and st,
 * stTs and tel default to empty or zero.
 */
package com.r9.fieldmap

data class TeamMember(
    val id: String,
    val callsign: String,
    val lat: Double, val lon: Double,
    val brg: Double?, val spd: Double?,
    val ageSec: Int,
    val sos: Boolean,
    val st: String = "",
    val stTs: Long = 0,
    val tel: String = "",
)
