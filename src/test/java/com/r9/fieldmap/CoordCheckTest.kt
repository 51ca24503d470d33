/*
 * Runs the coordinate self-check program and checks its printout. Each PT line gives a WGS84 point
 * with its UTM, MGRS and Indian conversions, and each figure is compared with proj4j. The RT line
 * right after it holds round-trip results, which must land back on the point. Each PARSE line, an
 * input text and what the parser made of it, is then matched against the expected position.
 */
package com.r9.fieldmap

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate

/** CoordCheck prints conversions with no verdict: they are held against proj4j and its EPSG definitions. */
class CoordCheckTest {
    private val crs = CRSFactory()

    /** x/y (lon/lat for geographic systems) from one EPSG system into another, by proj4j. */
    private fun proj(from: Int, to: Int, x: Double, y: Double) = ProjCoordinate().also {
        CoordinateTransformFactory().createTransform(crs.createFromName("EPSG:$from"), crs.createFromName("EPSG:$to"))
            .transform(ProjCoordinate(x, y), it)
    }

    /**
     * Flat approximation at 111320 m per degree, with longitude scaled by cos(lat); it is close
     * enough for the metre-sized gaps checked here. For example, 0.001° of latitude gives about
     * 111 m.
     */
    private fun metres(lat: Double, lon: Double, lat2: Double, lon2: Double) =
        hypot((lat - lat2) * 111320.0, (lon - lon2) * 111320.0 * cos(Math.toRadians(lat)))

    @Test fun printedConversionsMatchProj4j() {
        val lines = runCheck { main() }.lines()
        val d = "(-?[\\d.]+)"
        // Groups in order: lat, lon, UTM zone, easting, northing, MGRS zone, five-digit easting
        // and northing (band and square letters skipped), Indian lat and lon, Indian UTM zone,
        // easting, northing.
        val ptRe = Regex("PT $d,$d UTM (\\d+)N $d $d MGRS (\\d+)[A-Z]{3}(\\d{5})(\\d{5}) IND $d,$d INDUTM (\\d+) $d $d")
        val rtRe = Regex("RT utm $d,$d mgrs $d,$d wgs $d,$d")
        var points = 0
        for ((i, line) in lines.withIndex()) {
            val g = ptRe.find(line)?.groupValues?.drop(1) ?: continue
            val lat = g[0].toDouble(); val lon = g[1].toDouble(); val zone = g[2].toInt()
            val u = proj(4326, 32600 + zone, lon, lat)
            assertEquals(u.x, g[3].toDouble(), 0.05); assertEquals(u.y, g[4].toDouble(), 0.05)
            assertEquals(zone, g[5].toInt())
            // The MGRS digits are the UTM figures modulo 100000, within 1 m; an easting of
            // 663349.4 gives 63349.
            assertEquals(u.x % 100000, g[6].toDouble(), 1.0); assertEquals(u.y % 100000, g[7].toDouble(), 1.0)
            val ind = proj(4326, 4240, lon, lat)
            assertEquals(ind.y, g[8].toDouble(), 2e-6); assertEquals(ind.x, g[9].toDouble(), 2e-6)
            // 24000 + zone picks that zone's projected system, for example 47 → EPSG:24047.
            val iu = proj(4326, 24000 + g[10].toInt(), lon, lat)
            assertEquals(iu.x, g[11].toDouble(), 0.05); assertEquals(iu.y, g[12].toDouble(), 0.05)

            // The RT line must follow its PT line directly; otherwise the !! fails the test.
            val r = rtRe.find(lines[i + 1])!!.groupValues.drop(1).map { it.toDouble() }
            assertTrue("UTM round trip", metres(lat, lon, r[0], r[1]) < 1)
            assertTrue("MGRS round trip", metres(lat, lon, r[2], r[3]) < 1)
            assertTrue("Indian round trip", abs(r[4] - lat) < 1e-6 && abs(r[5] - lon) < 1e-6)
            points++
        }
        // Exactly five points are expected, so a PT line that the regex no longer matches fails
        // here.
        assertEquals(5, points)

        val utm = proj(32647, 4326, 663349.0, 775046.0)
        val ind = proj(24047, 4326, 663000.0, 775300.0)
        val named = mapOf(
            "7.0086, 100.4747" to doubleArrayOf(7.0086, 100.4747),
            "7°00'30.96\"N 100°28'28.92\"E" to doubleArrayOf(7.0086, 100.4747),
            "N7 0 30.96 E100 28 28.92" to doubleArrayOf(7.0086, 100.4747),
            "7 0.516 100 28.482" to doubleArrayOf(7.0086, 100.4747),
            "47N 663349 775046" to doubleArrayOf(utm.y, utm.x),
            "47 663349, 775046" to doubleArrayOf(utm.y, utm.x),
            "47NPH6334975046" to doubleArrayOf(utm.y, utm.x),
            "47N PH 63349 75046" to doubleArrayOf(utm.y, utm.x),
            "IND 47 663000 775300" to doubleArrayOf(ind.y, ind.x),
            "IND 47NPH6300075300" to doubleArrayOf(ind.y, ind.x),
            "13°45.378'N 100°30.108'E" to doubleArrayOf(13.7563, 100.5018),
        )
        val parsed = lines.mapNotNull { Regex("PARSE \\[(.*)] -> (.*)").find(it)?.destructured }.associate { (t, r) -> t to r }
        // The inputs must be exactly the named ones plus one junk text, and the junk must come
        // back as "null".
        assertEquals(named.keys + "xx junk", parsed.keys)
        assertEquals("null", parsed["xx junk"])
        for ((t, p) in named) {
            val (la, lo) = Regex("^$d,$d ").find(parsed[t]!!)!!.destructured
            assertTrue(t, metres(p[0], p[1], la.toDouble(), lo.toDouble()) < 2)
        }
    }
}
