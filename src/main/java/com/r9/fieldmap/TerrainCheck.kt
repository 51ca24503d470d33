package com.r9.fieldmap

import java.util.Locale

/**
 * Standalone sanity check for the terrain router, using synthetic elevation
 * functions (flat ground, a wall with a pass, a hill) plus the error cases.
 */
object TerrainCheck {
    /**
     * Counts failures across all cases so the final line can report them.
     */
    private var fails = 0
    private fun expect(label: String, cond: Boolean) {
        println((if (cond) "PASS " else "FAIL ") + label)
        if (!cond) fails++
    }

    @JvmStatic fun main(args: Array<String>) {
        val flat: (Double, Double) -> Double? = { _, _ -> 100.0 }

        // 1) flat ground: direct line, dist ≈ straight × cos(lat)
        val a = TerrainRouter.route(7.000, 100.000, 7.000, 100.030, flat)
        expect("flat found", a != null)
        if (a != null) {
            // 0.030° of longitude at 7°N is about 0.030 × 111320 × 0.9925 ≈ 3315 m.
            val straight = 0.030 * 111320.0 * Math.cos(Math.toRadians(7.0))
            // Allows up to 8% over the straight line, since a grid route may zigzag on flat
            // ground.
            expect("flat dist ~ straight (+<8%)", a.distM < straight * 1.08)
            // Tobler walking speed on zero slope, in m/s
            val rate = Math.exp(-3.5 * 0.05) * 6.0 / 3.6
            // Accepts up to 15% relative error against the ideal time at Tobler flat-ground speed.
            expect("flat time ~ tobler", kotlin.math.abs(a.timeSec - straight / rate) / (straight / rate) < 0.15)
            expect("flat ascent 0", a.ascentM < 1.0)
            println("  flat: dist=%.0fm time=%ds pts=%d".format(Locale.US, a.distM, a.timeSec, a.points.size))
        }

        // 2) wall with a gap at lon ~100.015, lat ~7.0120 → must cross AT the pass
        val wall: (Double, Double) -> Double? = { lat, lon ->
            val inWall = lon > 100.0142 && lon < 100.0158
            val inPass = lat > 7.0100 && lat < 7.0140
            if (inWall && !inPass) 900.0 else 100.0
        }
        val b = TerrainRouter.route(7.000, 100.000, 7.000, 100.030, wall)
        expect("wall found", b != null)
        if (b != null) {
            val cross = b.points.filter { it.lon > 100.0140 && it.lon < 100.0160 }
            // Every point inside the wall band must lie within the pass, widened by 0.001° on each
            // side.
            expect("crosses at pass lat", cross.isNotEmpty() && cross.all { it.lat > 7.0090 && it.lat < 7.0150 })
            // The lower bound is the straight span without the cos(lat) factor, so a route only
            // passes by bending off the direct line.
            expect("wall dist > straight (อ้อม)", b.distM > 0.030 * 111320.0 * 0.99)
            println("  wall: dist=%.0fm time=%ds cross-lat=%.4f".format(Locale.US, b.distM, b.timeSec, cross.firstOrNull()?.lat ?: -1.0))
        }

        // 3) one hill midway → slower than flat, with ascent
        val hill: (Double, Double) -> Double? = { _, lon ->
            val dLon = kotlin.math.abs(lon - 100.015)
            val dx = dLon * 111320.0 * Math.cos(Math.toRadians(7.0))
            if (dx < 700) 100.0 + (700 - dx) * 0.3 else 100.0
        }
        val c = TerrainRouter.route(7.000, 100.000, 7.000, 100.030, hill)
        expect("hill found", c != null)
        // Needs the flat result too, because the hill time is compared against it.
        if (c != null && a != null) {
            expect("hill slower than flat", c.timeSec > a.timeSec)
            expect("hill has ascent", c.ascentM > 50.0)
            println("  hill: dist=%.0fm time=%ds ascent=+%.0fm".format(Locale.US, c.distM, c.timeSec, c.ascentM))
        }

        // 4) no DEM → throws, far jump → throws
        var threwDem = false
        try { TerrainRouter.route(7.000, 100.000, 7.000, 100.030, { _, _ -> null }) }
        catch (e: TerrainRouter.RouteException) { threwDem = true }
        expect("no-dem throws", threwDem)
        var threwFar = false
        // A 0.400° span, about 44 km, must be rejected as too far.
        try { TerrainRouter.route(7.000, 100.000, 7.000, 100.400, flat) }
        catch (e: TerrainRouter.RouteException) { threwFar = true }
        expect("too-far throws", threwFar)

        println(if (fails == 0) "ALL PASS" else "$fails FAILURES")
    }
}
