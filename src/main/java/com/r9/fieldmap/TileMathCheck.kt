/*
 * Runs a console self-check of TileMath and GeoRef by feeding known inputs through the conversions
 * and comparing results with expected values or round-trip tolerances. Each result goes to ok,
 * which prints PASS or FAIL and counts failures in the shared fails field. main runs every check
 * in sequence and ends with one summary line. fails is never reset, so a second call to main in
 * the same JVM adds to the earlier count.
 */
package com.r9.fieldmap

import kotlin.math.abs

/** JVM self-check for TileMath. Prints PASS/FAIL per check and a summary. */
object TileMathCheck {
    private var fails = 0
    private fun ok(label: String, cond: Boolean) {
        println((if (cond) "PASS " else "FAIL ") + label)
        if (!cond) fails++
    }

    @JvmStatic
    @Throws(GeoRef.UnsupportedCrs::class)
    fun main(args: Array<String>) {
        // --- Mercator round-trip ---
        var rtOk = true
        // The points include latitude 84.9, just inside MAX_LAT (about 85.0511), so the clamp in
        // latToPy leaves every input unchanged and the round trip can match to 1e-6 degrees.
        for (z in intArrayOf(0, 5, 12, 18)) for ((lat, lon) in listOf(
            0.0 to 0.0, 7.0086 to 100.4747, -33.9 to 151.2, 60.0 to -120.0, 84.9 to 179.9
        )) {
            val px = TileMath.lonToPx(lon, z); val py = TileMath.latToPy(lat, z)
            val lon2 = TileMath.pxToLon(px, z); val lat2 = TileMath.pyToLat(py, z)
            if (abs(lon2 - lon) > 1e-6 || abs(lat2 - lat) > 1e-6) {
                println("  rt z=$z ($lat,$lon) -> ($lat2,$lon2)"); rtOk = false
            }
        }
        // Pairs that miss the tolerance are printed above this line, and any single miss makes the
        // check fail.
        ok("mercator round-trip lat/lon↔pixel", rtOk)

        // --- known points at z0 ---
        ok("z0 center", abs(TileMath.lonToPx(0.0, 0) - 128.0) < 1e-9 && abs(TileMath.latToPy(0.0, 0) - 128.0) < 1e-9)
        ok("z0 west edge", abs(TileMath.lonToPx(-180.0, 0)) < 1e-9)
        // At MAX_LAT the Mercator y reaches the top of the world square, so pixel y comes out as
        // about 0.
        ok("z0 north edge≈0", TileMath.latToPy(TileMath.MAX_LAT, 0) < 1e-6)

        // --- ground resolution ---
        ok("res z0 equator", abs(TileMath.resolution(0, 0.0) - 156543.034) < 0.1)
        // The divisor 1 shl z doubles with each zoom step, so each step halves the resolution.
        ok("res z1 = half", abs(TileMath.resolution(1, 0.0) - TileMath.resolution(0, 0.0) / 2) < 1e-6)
        // cos(60°) is 0.5, and the tolerance is 1 m/px.
        ok("res lat60 = half of equator", abs(TileMath.resolution(0, 60.0) - 156543.034 * 0.5) < 1.0)

        // --- maxZoomFor picks smallest z with res(z)<=srcRes ---
        val z = TileMath.maxZoomFor(1.0, 7.0)         // ~1 m/px source -> high zoom
        // This tests minimality. At lat 7, res0 is about 155376, log2(155376/1) is about 17.25,
        // and ceil gives 18. res(18) is about 0.593 and res(17) is about 1.185.
        ok("maxZoom 1m/px: res(z)<=1 && res(z-1)>1  [z=$z res=${"%.3f".format(TileMath.resolution(z, 7.0))}]",
            TileMath.resolution(z, 7.0) <= 1.0 && TileMath.resolution(z - 1, 7.0) > 1.0)
        val z2 = TileMath.maxZoomFor(30.0, 13.7)      // 30 m/px -> low zoom
        ok("maxZoom 30m/px sane [z=$z2]", z2 in 8..13 && TileMath.resolution(z2, 13.7) <= 30.0)
        // Without the cap, log2(155376/0.0001) is about 30.5 and ceil gives 31, so the cap of 18
        // wins.
        ok("maxZoom capped", TileMath.maxZoomFor(0.0001, 7.0, 18) == 18)

        // --- TMS flip ---
        ok("tms flip z1", TileMath.xyzYToTms(0, 1) == 1 && TileMath.xyzYToTms(1, 1) == 0)
        var flipOk2 = true
        // Testing the first two rows and the last row is enough, because the flip is linear in y.
        for (z in 0..14) listOf(0, 1, (1 shl z) - 1).forEach { y ->
            if (TileMath.tmsYToXyz(TileMath.xyzYToTms(y, z), z) != y) flipOk2 = false
        }
        ok("tms flip round-trip", flipOk2)

        // --- tileRange covers the bbox ---
        val r = TileMath.tileRange(100.400, 6.950, 100.550, 7.060, 12)
        // The destructuring order follows tileRange's return: minX, minY, maxX, maxY.
        val (x0, y0, x1, y1) = r
        val need0x = (TileMath.lonToPx(100.400, 12) / 256).toInt()
        // The north edge gives the smaller y, because pixel y grows southward.
        val need0y = (TileMath.latToPy(7.060, 12) / 256).toInt()   // top of bbox
        val need1y = (TileMath.latToPy(6.950, 12) / 256).toInt()
        val need1x = (TileMath.lonToPx(100.550, 12) / 256).toInt()
        ok("tileRange covers bbox", x0 <= need0x && x1 >= need1x && y0 <= need0y && y1 >= need1y)

        // --- GeoRef: affine inverse + UTM projection round-trip (synthetic UTM-like GeoTIFF) ---
        // Synthetic georeferenced image in UTM zone 47N / WGS84: arbitrary 10 m tiepoint +
        // ModelPixelScale. GeoKeys mimic real GeoTIFF key entries.
        val scale = doubleArrayOf(10.0, 10.0, 0.0)
        // In GeoTIFF tiepoint layout, raster (0,0,0) is tied to easting 663000, northing 775000.
        val tie = doubleArrayOf(0.0, 0.0, 0.0, 663000.0, 775000.0, 0.0)
        // The GeoKey directory has header 1,1,0 and a count of 3 keys. Each key is given as ID,
        // location 0 (value inline), count 1 and value.
        val gkUtm = listOf(1,1,0, 3, 1024,0,1,1, 1025,0,1,1, 3072,0,1,32647)
        val utm = GeoRef.transform(scale, tie, null, gkUtm)!!
        var errUtm = 0.0
        for ((px, py) in listOf(0.0 to 0.0, 1234.0 to 987.0, 5000.0 to 4000.0)) {
            val ll = utm.pixelToWgs(px, py); val back = utm.wgsToPixel(ll.lat, ll.lon)
            // The error is the largest absolute pixel deviation on either axis over all sample
            // points.
            errUtm = maxOf(errUtm, abs(back[0] - px), abs(back[1] - py))
        }
        ok("GeoRef UTM pixel↔wgs round-trip (err=${"%.4f".format(errUtm)}px)", errUtm < 0.01)

        // --- GeoRef: Indian 1975 datum (EPSG 24047) ---
        val scaleI = doubleArrayOf(5.0, 5.0, 0.0); val tieI = doubleArrayOf(0.0, 0.0, 0.0, 663000.0, 775000.0, 0.0)
        // This directory declares only 2 keys and omits the raster type key 1025.
        val gkInd = listOf(1,1,0, 2, 1024,0,1,1, 3072,0,1,24047) // ProjectedCSTypeGeoKey=24047
        val indUtm = GeoRef.transform(scaleI, tieI, null, gkInd)!!
        var errIndian = 0.0
        for ((px, py) in listOf(0.0 to 0.0, 2000.0 to 3000.0)) {
            val ll = indUtm.pixelToWgs(px, py); val back = indUtm.wgsToPixel(ll.lat, ll.lon)
            errIndian = maxOf(errIndian, abs(back[0] - px), abs(back[1] - py))
        }
        ok("GeoRef Indian1975 pixel↔wgs round-trip (err=${"%.4f".format(errIndian)}px)", errIndian < 0.05)

        // --- GeoRef: rotated affine (ModelTransformation) inverse exactness ---
        val a = 8.0; val b = 1.5; val c = -1.0; val d = -7.5 // b and c are the rotation terms
        // The matrix is the row-major 4x4 ModelTransformation. Pixel (300,700) maps to X=503450
        // and Y=1194450, and the determinant a*d-b*c=-58.5 is non-zero.
        val trans = doubleArrayOf(a, b, 0.0, 500000.0, c, d, 0.0, 1200000.0, 0.0,0.0,0.0,0.0, 0.0,0.0,0.0,1.0)
        val gkAff = listOf(1,1,0, 2, 1024,0,1,1, 3072,0,1,32647)
        val aff = GeoRef.transform(null, null, trans, gkAff)!!
        var errAff = 0.0
        for ((px, py) in listOf(0.0 to 0.0, 300.0 to 700.0, 2500.0 to 1800.0)) {
            val mxy = aff.pixToModel(px, py); val back = aff.modelToPix(mxy[0], mxy[1])
            errAff = maxOf(errAff, abs(back[0] - px), abs(back[1] - py))
        }
        // The tolerance here is far tighter than in the projected round trips above.
        ok("GeoRef rotated affine inverse (err=${"%.6f".format(errAff)}px)", errAff < 1e-6)

        println(if (fails == 0) "ALL PASS" else "$fails FAILURES")
    }
}
