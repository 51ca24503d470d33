package com.r9.fieldmap

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sinh

/** Web-Mercator (spherical, EPSG:3857) tile arithmetic. Pure — unit-tested via TileMathCheck. */
object TileMath {
    const val TILE = 256
    private const val EARTH_CIRC_RES0 = 156543.03392804097 // metres/px at z0, equator
    const val MAX_LAT = 85.05112877980659

    /**
     * Shift is done in Long so z up to 62 doesn't overflow; at z=20 this is 256 * 1048576 =
     * 268435456 px.
     */
    fun worldSize(z: Int): Double = TILE.toDouble() * (1L shl z)

    /** lon deg -> global pixel x at zoom z */
    fun lonToPx(lon: Double, z: Int): Double = (lon + 180.0) / 360.0 * worldSize(z)

    /** lat deg -> global pixel y at zoom z */
    fun latToPy(lat: Double, z: Int): Double {
        // Clamping keeps s away from ±1, where ln((1+s)/(1-s)) would be infinite; at MAX_LAT the
        // result lands on the world's top or bottom edge.
        val la = lat.coerceIn(-MAX_LAT, MAX_LAT)
        val s = sin(la * PI / 180.0)
        // At lat 0, s=0 and ln(1)=0, so y = 0.5 * worldSize, the vertical midpoint.
        return (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * worldSize(z)
    }

    fun pxToLon(px: Double, z: Int): Double = px / worldSize(z) * 360.0 - 180.0

    fun pyToLat(py: Double, z: Int): Double {
        // y runs from +0.5 at the top edge to -0.5 at the bottom; the atan(sinh) inverse maps
        // those back to ±MAX_LAT.
        val y = 0.5 - py / worldSize(z)
        return atan(sinh(2 * PI * y)) * 180.0 / PI
    }

    /** ground metres per pixel at zoom z, latitude lat */
    fun resolution(z: Int, lat: Double): Double =
        EARTH_CIRC_RES0 * cos(lat.coerceIn(-MAX_LAT, MAX_LAT) * PI / 180.0) / (1L shl z)

    /** Smallest zoom whose resolution <= srcRes (i.e. never upscale the source).
     *  Capped at `cap`. */
    fun maxZoomFor(srcResM: Double, centerLat: Double, cap: Int = 20): Int {
        if (srcResM <= 0) return cap
        val res0 = EARTH_CIRC_RES0 * cos(centerLat.coerceIn(-MAX_LAT, MAX_LAT) * PI / 180.0)
        // ceil picks the finer zoom: res0/srcRes = 2^16.3 gives z=17, so tiles are never coarser
        // than the source.
        val z = ceil(log2(res0 / srcResM)).toInt()
        return z.coerceIn(0, cap)
    }

    /**
     * Zoom derived from the requested span alone (output pixel dims vs geographic extent) — the
     * web-mercator tile whose pixel ≈ one output pixel. Rounds UP (`ceil`) to the FINER zoom;
     * `skew` is |zx-zy|, the gap between the zooms implied by the horizontal and vertical spans.
     */
    data class ZoomPlan(val zNative: Double, val maxZoom: Int, val skew: Double)

    fun maxZoomForSpan(srcW: Int, srcH: Int, corners: Array<CoordUtil.LL>, cap: Int = 20): ZoomPlan {
        /**
         * Corners are assumed ordered NW, NE, SE, SW; taking min/max of each edge pair makes the
         * box cover a skewed quad.
         */
        val west = minOf(corners[0].lon, corners[3].lon)
        val east = maxOf(corners[1].lon, corners[2].lon)
        val north = maxOf(corners[0].lat, corners[1].lat)
        val south = minOf(corners[2].lat, corners[3].lat)
        val spanX = (east - west) / 360.0                 // fraction of world width
        /**
         * Uses Mercator y, not degrees, so the vertical span grows toward the poles the way tiles
         * do.
         */
        val spanYMerc = (latToPy(south, 0) - latToPy(north, 0)) / TILE // fraction of world height (Mercator)
        /**
         * A degenerate or antimeridian-crossing box (east <= west) yields zoom 0 rather than a NaN
         * from log2.
         */
        if (spanX <= 0 || spanYMerc <= 0) return ZoomPlan(0.0, 0, 0.0)
        val zx = log2(srcW / (TILE * spanX))
        val zy = log2(srcH / (TILE * spanYMerc))
        val zn = max(zx, zy)
        return ZoomPlan(zn, ceil(zn).toInt().coerceIn(0, cap), kotlin.math.abs(zx - zy))
    }

    /** XYZ -> TMS row flip. */
    fun xyzYToTms(y: Int, z: Int): Int = (1 shl z) - 1 - y
    fun tmsYToXyz(row: Int, z: Int): Int = (1 shl z) - 1 - row

    /** tile x/y range (inclusive, XYZ row) covering the WGS84 bbox at zoom z, clamped to valid tiles. */
    fun tileRange(west: Double, south: Double, east: Double, north: Double, z: Int): IntArray {
        val n = 1 shl z
        val x0 = floor(lonToPx(west, z) / TILE).toInt().coerceIn(0, n - 1)
        // The 1e-9 nudge keeps an east edge that sits exactly on a tile boundary from pulling in
        // the next tile.
        val x1 = floor((lonToPx(east, z) - 1e-9) / TILE).toInt().coerceIn(0, n - 1)
        val y0 = floor(latToPy(north, z) / TILE).toInt().coerceIn(0, n - 1)
        val y1 = floor((latToPy(south, z) - 1e-9) / TILE).toInt().coerceIn(0, n - 1)
        // min/max guard against an inverted bbox, so the range is always ordered low-to-high.
        return intArrayOf(min(x0, x1), min(y0, y1), max(x0, x1), max(y0, y1))
    }

    /** number of tiles a bbox spans at zoom z. */
    fun tileCount(west: Double, south: Double, east: Double, north: Double, z: Int): Long {
        val r = tileRange(west, south, east, north, z)
        return ((r[2] - r[0] + 1).toLong()) * ((r[3] - r[1] + 1).toLong())
    }

    /** centre lon/lat of a pixel (i,j) IN TILE (tx,ty) at zoom z. */
    fun pixelCentreLon(z: Int, tx: Int, i: Int): Double = pxToLon(tx * TILE + i + 0.5, z)
    fun pixelCentreLat(z: Int, ty: Int, j: Int): Double = pyToLat(ty * TILE + j + 0.5, z)
}
