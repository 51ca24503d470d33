/*
 * Draws a UTM grid over the map view, with lines every 1 km, 10 km or 100 km depending on zoom,
 * and draws nothing when zoomed further out. For each six-degree zone the visible box touches,
 * draw clips the box to that zone and converts its corners to UTM. It then traces constant-easting
 * and constant-northing lines back through CoordUtil to lat/lon and then to screen pixels. Lines
 * get kilometre labels along the bottom and left edges, and the MGRS zone of the view centre is
 * written top-left.
 */
package com.r9.fieldmap

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import java.util.Locale
import kotlin.math.floor
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/** MGRS/UTM grid (lines + labels), adaptive spacing 100km -> 1km by zoom. */
class GridOverlay(private val map: MapView) : Overlay() {

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f; color = 0x88101E60.toInt()
    }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f; color = 0xFF102060.toInt(); isFakeBoldText = true
    }
    /**
     * Drawn just before txt at the same spot, so each label gets a white outline over the map
     * tiles.
     */
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 30f; color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 7f
        isFakeBoldText = true
    }
    private val zoneTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 40f; color = 0xFF102060.toInt(); isFakeBoldText = true
    }
    private val zoneHalo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 40f; color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 8f
        isFakeBoldText = true
    }
    /**
     * Scratch point and path are reused for every line in every frame, and the path is reset
     * before each line is built.
     */
    private val pt = Point()
    private val path = Path()

    /**
     * Zones are counted from 180° west: longitude 13.4 gives floor(193.4 / 6) + 1 = 33, while 180
     * would give 61, so the clamp returns 60.
     */
    private fun zoneOf(lon: Double): Int =
        (floor((180 + lon) / 6).toInt() + 1).coerceIn(1, 60)

    override fun draw(canvas: Canvas, projection: Projection) {
        // Zoom 14 gives 1 km spacing, 11 gives 10 km and 7 gives 100 km; below 6.8 the method
        // returns before drawing anything, including the zone label.
        val zl = map.zoomLevelDouble
        val spacing = when {
            zl >= 13.2 -> 1000.0
            zl >= 9.8 -> 10000.0
            zl >= 6.8 -> 100000.0
            else -> return
        }
        val bb = map.boundingBox ?: return
        val south = bb.latSouth
        val north = bb.latNorth

        var zone = zoneOf(bb.lonWest)
        val lastZone = zoneOf(bb.lonEast)
        while (zone <= lastZone) {
            // Clips the view to the zone band (zone 33 spans 12° to 18°), pulled in by 1e-7
            // degrees so neither edge lies exactly on a zone boundary.
            val w = maxOf(bb.lonWest, (zone - 1) * 6.0 - 180.0 + 1e-7)
            val e = minOf(bb.lonEast, zone * 6.0 - 180.0 - 1e-7)
            if (e > w) {
                val corners = listOf(
                    CoordUtil.toUtm(south, w), CoordUtil.toUtm(south, e),
                    CoordUtil.toUtm(north, w), CoordUtil.toUtm(north, e)
                )
                // The hemisphere for the whole zone follows the south edge, so a view straddling
                // the equator uses southern northings throughout.
                val north0 = south >= 0
                // Corners north of the equator get the southern false northing when the zone is south.
                val ns = corners.map { if (it.north && !north0) it.n + 10000000.0 else it.n }
                // Minimums snap down to a multiple of spacing and maximums add one spacing, so the
                // lines cover the clipped area: at 1 km spacing a minimum easting of 432,750
                // starts at 432,000.
                val eMin = floor(corners.minOf { it.e } / spacing) * spacing
                val eMax = corners.maxOf { it.e } + spacing
                val nMin = floor(ns.min() / spacing) * spacing
                val nMax = ns.max() + spacing
                // A zone needing more than 70 lines in either direction is skipped entirely.
                if ((eMax - eMin) / spacing <= 70 && (nMax - nMin) / spacing <= 70) {
                    // Each line is built from 7 points (6 segments) because straight UTM lines are
                    // curved on the map.
                    val steps = 6
                    // vertical lines (constant easting)
                    var easting = eMin
                    while (easting <= eMax) {
                        path.reset()
                        for (i in 0..steps) {
                            val n = nMin + (nMax - nMin) * i / steps
                            val ll = CoordUtil.fromUtm(CoordUtil.Utm(zone, north0, easting, n))
                            projection.toPixels(GeoPoint(ll.lat, ll.lon), pt)
                            if (i == 0) path.moveTo(pt.x.toFloat(), pt.y.toFloat())
                            else path.lineTo(pt.x.toFloat(), pt.y.toFloat())
                        }
                        canvas.drawPath(path, line)
                        // label at the bottom edge, horizontally at the line's middle point
                        val mid = CoordUtil.fromUtm(CoordUtil.Utm(zone, north0, easting, (nMin + nMax) / 2))
                        projection.toPixels(GeoPoint(mid.lat, mid.lon), pt)
                        val lbl = gridLabel(easting, spacing)
                        // Easting labels sit 16 px above the canvas bottom, 6 px right of the
                        // line's midpoint.
                        canvas.drawText(lbl, pt.x + 6f, canvas.height - 16f, halo)
                        canvas.drawText(lbl, pt.x + 6f, canvas.height - 16f, txt)
                        easting += spacing
                    }
                    // horizontal lines (constant northing)
                    var northing = nMin
                    while (northing <= nMax) {
                        path.reset()
                        for (i in 0..steps) {
                            val ee = eMin + (eMax - eMin) * i / steps
                            val ll = CoordUtil.fromUtm(CoordUtil.Utm(zone, north0, ee, northing))
                            projection.toPixels(GeoPoint(ll.lat, ll.lon), pt)
                            if (i == 0) path.moveTo(pt.x.toFloat(), pt.y.toFloat())
                            else path.lineTo(pt.x.toFloat(), pt.y.toFloat())
                        }
                        canvas.drawPath(path, line)
                        val mid = CoordUtil.fromUtm(CoordUtil.Utm(zone, north0, (eMin + eMax) / 2, northing))
                        projection.toPixels(GeoPoint(mid.lat, mid.lon), pt)
                        val lbl = gridLabel(northing, spacing)
                        // Northing labels sit at the left edge, 8 px above the line's midpoint.
                        canvas.drawText(lbl, 10f, pt.y - 8f, halo)
                        canvas.drawText(lbl, 10f, pt.y - 8f, txt)
                        northing += spacing
                    }
                }
            }
            zone++
        }

        // MGRS zone label (top-left) for quick reference
        val cLat = (south + north) / 2
        val cLon = (bb.lonWest + bb.lonEast) / 2
        val mgrs = CoordUtil.toMgrs(cLat, cLon)
        // Keeps the first two space-separated parts of the MGRS text, or the only part if there is
        // one.
        val zonePart = mgrs.split(" ").let { if (it.size >= 2) it[0] + " " + it[1] else it.firstOrNull().orEmpty() }
        canvas.drawText(zonePart, 12f, 48f, zoneHalo)
        canvas.drawText(zonePart, 12f, 48f, zoneTxt)
    }

    /**
     * Truncates to whole kilometres: 432,000 at 1 km spacing prints "32", while 400,000 at 100 km
     * spacing prints "400".
     */
    private fun gridLabel(v: Double, spacing: Double): String {
        val km = (v / 1000).toLong()
        // only the last 2 digits of the km value when tight
        return if (spacing == 1000.0 || spacing == 10000.0) String.format(Locale.US, "%02d", km % 100)
        else "$km"
    }
}
