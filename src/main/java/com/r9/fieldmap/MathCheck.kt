/*
 * Runs a console self-check of the map math, printing PASS or FAIL per case and a final tally.
 * Each case feeds GeoMath, Dem or SunMoon hand-built coordinates whose answers can be worked out
 * from flat-earth metres per degree. The DEM cases first write a synthetic elevation tile to the
 * temp folder and point Dem at it. Failures only increment a shared counter, so every case runs.
 */
package com.r9.fieldmap

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.abs

/** Test of the map math (distances, intersections, simplification, area,
 *  DEM sampling, sun/moon). */
object MathCheck {
    /**
     * Failure count shared by every expect call and read once for the summary.
     */
    private var fails = 0
    private fun expect(label: String, cond: Boolean) {
        println((if (cond) "PASS " else "FAIL ") + label)
        if (!cond) fails++
    }

    @JvmStatic
    fun main(args: Array<String>) {
        fun bearingTo(from: CoordUtil.LL, to: CoordUtil.LL): Double {
            // Metres per degree of longitude shrink with the cosine of the mean latitude, e.g.
            // about 110490 at 7°.
            val kx = 111320.0 * Math.cos(Math.toRadians((from.lat + to.lat) / 2))
            val dx = (to.lon - from.lon) * kx
            val dy = (to.lat - from.lat) * 110540.0
            // atan2(east, north) measures clockwise from north, and adding 360 then taking the
            // remainder keeps the result in 0..360; due east gives 90.
            return (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360
        }

        // Splits minutes since midnight into hours and minutes, e.g. 385 becomes 06:25.
        fun formatTime(m: Int): String = String.format(Locale.US, "%02d:%02d", m / 60, m % 60)

        // destPoint + intersect + resection
        val d1 = GeoMath.destPoint(7.0, 100.0, 90.0, 1000.0)
        // 1000 m east at 7° is about 1000 / 110490 ≈ 0.00905° of longitude.
        val expLon = 100.0 + 1000.0 / (111320.0 * Math.cos(Math.toRadians(7.0)))
        expect("dest east lat~7", abs(d1.lat - 7.0) < 1e-4)
        expect("dest east lon", abs(d1.lon - expLon) < 2e-4)
        val d2 = GeoMath.destPoint(7.0, 100.0, 0.0, 1113.2)
        expect("dest north", abs(d2.lat - 7.01) < 5e-4 && abs(d2.lon - 100.0) < 1e-6)

        val ix = GeoMath.intersect(7.0, 100.0, 90.0, 7.02, 100.02, 180.0)
        expect("intersect", ix != null && abs(ix.lat - 7.0) < 5e-4 && abs(ix.lon - 100.02) < 5e-4)
        expect("intersect parallel null", GeoMath.intersect(7.0, 100.0, 90.0, 7.02, 100.0, 90.0) == null)
        // A ray heading west from the first point meets the southbound ray only behind its start,
        // so no fix is expected.
        expect("intersect behind null", GeoMath.intersect(7.0, 100.0, 270.0, 7.02, 100.02, 180.0) == null)

        val me = CoordUtil.LL(7.0, 100.02)
        val lmA = CoordUtil.LL(7.02, 100.0); val lmB = CoordUtil.LL(7.02, 100.04)
        val rs = GeoMath.resection(lmA.lat, lmA.lon, bearingTo(me, lmA), lmB.lat, lmB.lon, bearingTo(me, lmB))
        // Both axes use metres per degree of latitude, allowing about 30 m of error.
        expect("resection", rs != null && abs(rs.lat - me.lat) * 110540.0 < 30 && abs(rs.lon - me.lon) * 110540.0 < 30)

        // distToPolylineM
        val path = listOf(CoordUtil.LL(7.0, 100.0), CoordUtil.LL(7.0, 100.1))
        val dd = GeoMath.distToPolylineM(7.001, 100.05, path)
        // 0.001° of latitude is about 110.5 m at 110540 m per degree.
        expect("distToPolyline ~110m", abs(dd - 110.5) < 3.0)

        // Polyline simplification
        val line = (0..10).map { CoordUtil.LL(7.0 + it * 0.001, 100.0) }
        expect("simplify straight -> 2", GeoMath.simplify(line, 10.0).size == 2)
        val zig = listOf(CoordUtil.LL(7.0, 100.0), CoordUtil.LL(7.005, 100.02), CoordUtil.LL(7.0, 100.04))
        // The middle point sits about 550 m off the chord, far beyond the 10 m tolerance.
        expect("simplify keeps corner", GeoMath.simplify(zig, 10.0).size == 3)

        // polygon area ~1100x1110 m square
        val sq = listOf(CoordUtil.LL(7.0, 100.0), CoordUtil.LL(7.0, 100.01), CoordUtil.LL(7.01, 100.01), CoordUtil.LL(7.01, 100.0))
        val a = GeoMath.areaSqM(sq)
        // 0.01° is about 1105 m on each side, giving roughly 1.22 million m².
        expect("area ~1.22e6", abs(a - 1_221_000.0) < 50_000.0)

        // DEM: synthetic tile whose samples are row + col
        val tmp = File(System.getProperty("java.io.tmpdir"), "demtest"); tmp.mkdirs()
        val hgt = File(tmp, "N07E100.hgt")
        // Writes 1201 × 1201 big-endian shorts row by row, so with row 0 at the north edge, 7.9°N
        // 100.1°E is row 120 and col 120, giving 240.
        DataOutputStream(BufferedOutputStream(FileOutputStream(hgt))).use { o ->
            for (row in 0 until 1201) for (col in 0 until 1201) o.writeShort(row + col)
        }
        Dem.baseDir = tmp; Dem.invalidate()
        val e1 = Dem.elevationAt(7.5, 100.5)
        val e2 = Dem.elevationAt(7.9, 100.1)
        val e3 = Dem.elevationAt(7.1, 100.9)
        expect("dem center 1200", e1 != null && abs(e1 - 1200.0) < 1.5)
        expect("dem north-west 240", e2 != null && abs(e2 - 240.0) < 1.5)
        expect("dem south-east 2160", e3 != null && abs(e3 - 2160.0) < 1.5)
        expect("dem outside null", Dem.elevationAt(8.5, 100.5) == null)

        // Sun / Moon
        val st = SunMoon.sunTimes(2026, 7, 19, 7.0086, 100.4747, 420)
        println("SUN hatyai 2026-07-19 dawn=${formatTime(st.dawn)} rise=${formatTime(st.rise)} noon=${formatTime(st.noon)} set=${formatTime(st.set)} dusk=${formatTime(st.dusk)}")
        val moon = SunMoon.moon(SunMoon.jdFromMillis(System.currentTimeMillis()))
        println(String.format(Locale.US, "MOON age=%.2f illum=%.3f waxing=%b %s", moon.ageDays, moon.illum, moon.waxing, moon.thaiPhase))
        // Rise must fall between 05:00 and 07:00, and set between 18:00 and 19:30.
        expect("sun rise sane", st.rise in 300..420)
        expect("sun set sane", st.set in 1080..1170)

        println(if (fails == 0) "ALL PASS" else "$fails FAILURES")
    }
}
