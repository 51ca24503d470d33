/*
 * Runs five fixed latitude/longitude points through the UTM, MGRS and Indian-datum conversions and
 * prints each result beside its inverse, so the round-trip error can be read off the output. It
 * then passes a list of free-text coordinate strings to the parser and prints the decoded position
 * and reported format, or "null". Nothing is asserted; the output is meant for inspection.
 */
package com.r9.fieldmap

import java.util.Locale

/** Drive CoordUtil from a pure JVM process (no Android). */
fun main() {
    val pts = listOf(
        doubleArrayOf(7.0086, 100.4747),
        doubleArrayOf(13.7563, 100.5018),
        doubleArrayOf(18.7877, 98.9931),
        doubleArrayOf(16.43, 102.835),
        doubleArrayOf(6.0, 101.5),
    )
    // Destructuring a DoubleArray takes its first two elements as lat and lon.
    for ((lat, lon) in pts) {
        val u = CoordUtil.toUtm(lat, lon)
        // Spaces are stripped so the compact MGRS form is what gets parsed back below.
        val m = CoordUtil.toMgrs(lat, lon).replace(" ", "")
        val ind = CoordUtil.wgsToIndian(lat, lon)
        val ui = CoordUtil.toUtm(ind.lat, ind.lon, CoordUtil.EVEREST)
        println(String.format(Locale.US, "PT %.4f,%.4f UTM %d%s %.2f %.2f MGRS %s IND %.6f,%.6f INDUTM %d %.2f %.2f",
            lat, lon,
            u.zone, if (u.north) "N" else "S", u.e, u.n,
            m, ind.lat, ind.lon, ui.zone, ui.e, ui.n))
        // round trip
        val rt = CoordUtil.fromUtm(u)
        // fromMgrs can return null, which is printed as "NULL" instead of aborting the run.
        val mg = CoordUtil.fromMgrs(m)
        val wb = CoordUtil.indianToWgs(ind.lat, ind.lon)
        println(String.format(Locale.US, "  RT utm %.8f,%.8f mgrs %s wgs %.8f,%.8f",
            rt.lat, rt.lon, mg?.let { String.format(Locale.US, "%.6f,%.6f", it.lat, it.lon) } ?: "NULL",
            wb.lat, wb.lon))
    }

    // free-text coordinate formats the parser must handle
    val tests = listOf(
        "7.0086, 100.4747",
        "7°00'30.96\"N 100°28'28.92\"E",
        "N7 0 30.96 E100 28 28.92",
        "7 0.516 100 28.482",
        "47N 663349 775046",
        "47 663349, 775046",
        "47NPH6334975046",
        "47N PH 63349 75046",
        "IND 47 663000 775300",
        "IND 47NPH6300075300",
        "13°45.378'N 100°30.108'E",
        "xx junk",
    )
    for (t in tests) {
        val r = CoordUtil.parse(t)
        println("PARSE [$t] -> ${r?.let { String.format(Locale.US, "%.6f,%.6f (%s)", it.lat, it.lon, it.format) } ?: "null"}")
    }
}
