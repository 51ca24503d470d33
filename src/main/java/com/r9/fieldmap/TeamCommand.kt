/*
 * Holds one team command as an immutable value: eight fields are required, and every later field
 * defaults to zero, empty or a fixed colour string.
 */
package com.r9.fieldmap

/**
 * As a data class, equality compares every field, including the pts list and cells map, and copy()
 * builds a changed command.
 */
data class TeamCommand(
    val cid: String,
    val type: String,
    val name: String,
    val note: String,
    val text: String,
    val lat: Double, val lon: Double,
    val acked: Boolean,
    val alat: Double = 0.0, val alng: Double = 0.0,
    val blat: Double = 0.0, val blng: Double = 0.0,
    val bearing: Double = 0.0,
    val cols: Int = 0, val rows: Int = 0,
    val color: String = "#ffd23f",
    val target: String = "", val by: String = "", val targetTs: Long = 0,
    val ic: String = "", val shape: String = "", val radius: Double = 0.0,
    val pts: List<Pair<Double, Double>> = emptyList(),
    val ts: Long = 0,
    val etm: Long = 0,
    val cells: Map<String, String> = emptyMap(),
    val hasImg: Boolean = false,
    val tel: String = "",
    val imgN: Int = 0,
)
