package com.r9.fieldmap

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoMath {
    private const val R = 6_371_000.0

    /** Spherical forward geodesic: start + bearing (deg) + distance (m) -> destination lat/lon. */
    fun destPoint(lat: Double, lon: Double, bearingDeg: Double, distM: Double): CoordUtil.LL {
        val br = Math.toRadians(bearingDeg); val d = distM / R
        val la1 = Math.toRadians(lat); val lo1 = Math.toRadians(lon)
        val la2 = asin(sin(la1) * cos(d) + cos(la1) * sin(d) * cos(br))
        val lo2 = lo1 + atan2(sin(br) * sin(d) * cos(la1), cos(d) - sin(la1) * sin(la2))
        return CoordUtil.LL(Math.toDegrees(la2), Math.toDegrees(lo2))
    }

    private const val METERS_PER_DEG_LAT = 110_540.0
    /**
     * Longitude meters shrink with cos(lat). At 60 degrees, one degree of longitude is about
     * 55,660 m.
     */
    private fun lonMetersPerDeg(refLat: Double) = cos(Math.toRadians(refLat)) * 111_320.0
    private fun toXY(lat: Double, lon: Double, refLat: Double, refLon: Double): DoubleArray =
        doubleArrayOf((lon - refLon) * lonMetersPerDeg(refLat), (lat - refLat) * METERS_PER_DEG_LAT)
    private fun fromXY(x: Double, y: Double, refLat: Double, refLon: Double): CoordUtil.LL =
        CoordUtil.LL(y / METERS_PER_DEG_LAT + refLat, x / lonMetersPerDeg(refLat) + refLon)

    /**
     * Plane intersection of two rays (bearings measured clockwise from the +y/north axis, in a local
     * x=east/y=north meter plane). Returns where the rays cross, or null if parallel / one is toward
     * the start (negative range).
     */
    fun intersect(aLat: Double, aLon: Double, azA: Double, bLat: Double, bLon: Double, azB: Double): CoordUtil.LL? {
        // Both points use the midpoint as reference, which keeps the flat-plane distortion small
        // for nearby points.
        val refLat = (aLat + bLat) / 2; val refLon = (aLon + bLon) / 2
        val a = toXY(aLat, aLon, refLat, refLon); val b = toXY(bLat, bLon, refLat, refLon)
        val u = doubleArrayOf(sin(Math.toRadians(azA)), cos(Math.toRadians(azA)))
        val v = doubleArrayOf(sin(Math.toRadians(azB)), cos(Math.toRadians(azB)))
        val den = u[0] * v[1] - u[1] * v[0]
        if (abs(den) < 1e-9) return null // parallel
        val dx = b[0] - a[0]; val dy = b[1] - a[1]
        // Cramer's rule on a + u*t = b + v*s. Here t and s are distances in meters because u and v
        // are unit vectors.
        val t = (v[1] * dx - v[0] * dy) / den // range along A's ray
        val s = (u[1] * dx - u[0] * dy) / den // range along B's ray
        // Rays are one-sided, so a crossing that lies behind either start point is rejected.
        if (t < 0 || s < 0) return null // crossing behind a viewer
        return fromXY(a[0] + u[0] * t, a[1] + u[1] * t, refLat, refLon)
    }

    /**
     * Resection: two already-located viewpoints, each sighted from the point you're standing on.
     * Each sight azimuth is reversed to a line from the viewpoint, and the two lines cross where you are.
     */
    fun resection(aLat: Double, aLon: Double, azToA: Double, bLat: Double, bLon: Double, azToB: Double): CoordUtil.LL? =
        intersect(aLat, aLon, (azToA + 180) % 360, bLat, bLon, (azToB + 180) % 360)

    /** Perpendicular-ish distance from point P to segment AB, in meters (local equirectangular). */
    private fun distToSegment(px: Double, py: Double, ax: Double, ay: Double, bx: Double, by: Double): Double {
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // A zero-length segment collapses to its start point; clamping t to [0,1] limits the
        // nearest point to the segment itself.
        val t = if (len2 <= 0.0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        val qx = ax + t * dx; val qy = ay + t * dy
        return sqrt((px - qx) * (px - qx) + (py - qy) * (py - qy))
    }

    /** Distance (m) from a lat/lon to the nearest point on a drawn polyline. */
    fun distToPolylineM(lat: Double, lon: Double, path: List<CoordUtil.LL>): Double {
        // An empty path returns MAX_VALUE, so it never counts as near.
        if (path.isEmpty()) return Double.MAX_VALUE
        if (path.size == 1) { val p = toXY(path[0].lat, path[0].lon, lat, lon); return sqrt(p[0] * p[0] + p[1] * p[1]) }
        // Projecting around the query point keeps the local-plane error smallest where the
        // distance is measured.
        val xy = path.map { toXY(it.lat, it.lon, lat, lon) } // origin = (lat,lon)
        var best = Double.MAX_VALUE
        for (i in 0 until xy.size - 1) {
            val d = distToSegment(0.0, 0.0, xy[i][0], xy[i][1], xy[i + 1][0], xy[i + 1][1])
            if (d < best) best = d
        }
        return best
    }

    /** Douglas–Peucker polyline simplification; tolM = max allowed deviation in meters. */
    fun simplify(pts: List<CoordUtil.LL>, tolM: Double): List<CoordUtil.LL> {
        if (pts.size < 3) return pts
        val refLat = pts[0].lat; val refLon = pts[0].lon
        val xy = pts.map { toXY(it.lat, it.lon, refLat, refLon) }
        // Endpoints are always kept, so the output has at least two points whenever the input has
        // three or more.
        val keep = BooleanArray(pts.size).also { it[0] = true; it[pts.size - 1] = true }
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.addLast(0 to pts.size - 1)
        while (stack.isNotEmpty()) {
            val (s, e) = stack.removeLast()
            var maxD = 0.0; var idx = -1
            for (i in s + 1 until e) {
                val d = distToSegment(xy[i][0], xy[i][1], xy[s][0], xy[s][1], xy[e][0], xy[e][1])
                if (d > maxD) { maxD = d; idx = i }
            }
            // A point is kept only if it lies strictly beyond tolM; both halves are then split
            // again. This uses an explicit stack instead of recursion, so long tracks cannot
            // overflow the call stack.
            if (idx >= 0 && maxD > tolM) { keep[idx] = true; stack.addLast(s to idx); stack.addLast(idx to e) }
        }
        return pts.filterIndexed { i, _ -> keep[i] }
    }

    /** Planar polygon area (m²) via shoelace in local equirectangular meters. */
    fun areaSqM(pts: List<CoordUtil.LL>): Double {
        if (pts.size < 3) return 0.0
        // Using the mean latitude as reference balances the east-west scale across the polygon.
        // The ring closes implicitly through (i+1) % size, so the first point should not be
        // repeated at the end.
        val refLat = pts.map { it.lat }.average(); val refLon = pts[0].lon
        val xy = pts.map { toXY(it.lat, it.lon, refLat, refLon) }
        var s = 0.0
        for (i in xy.indices) { val j = (i + 1) % xy.size; s += xy[i][0] * xy[j][1] - xy[j][0] * xy[i][1] }
        return abs(s) / 2.0
    }
}
