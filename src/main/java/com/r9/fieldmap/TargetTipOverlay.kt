package com.r9.fieldmap

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

// Draws a triangular direction tip in front of a ringed centre point. The tip is
// rotated to the bearing of the target, or to the device heading when the target
// is within NEAR_M or there is no target bearing.
class TargetTipOverlay(private val map: MapView) : Overlay() {

    // Static plotted centre; used when [liveCenter] is null or yields null.
    @Volatile var center: GeoPoint? = null

    // Live provider of the plotted centre, queried on every draw.
    @Volatile var liveCenter: (() -> GeoPoint?)? = null

    // Compass bearing to the target (degrees, clockwise from north). null = none.
    @Volatile var targetBearing: Float? = null

    // Current device heading (degrees), the fallback pointing direction.
    // null when no compass yet.
    @Volatile var headingBearing: Float? = null

    // Distance to the target in metres; Double.MAX_VALUE until known.
    @Volatile var distM: Double = Double.MAX_VALUE

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF00B0FF.toInt() }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        color = Color.BLACK
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { // black ring around the centre point
        style = Paint.Style.STROKE
        color = Color.BLACK
    }

    /**
     * Point and paths are reused across draws to avoid allocating on every frame.
     */
    private val pt = Point()
    private val path = Path()
    private val clip = Path()

    override fun draw(canvas: Canvas, projection: Projection) {
        // The live provider wins; center is used when it is unset or returns null.
        val c = liveCenter?.invoke() ?: center ?: return
        // Point at the target once it is at least NEAR_M away, otherwise along
        // the current heading; with neither, nothing is drawn.
        val tb = targetBearing?.takeIf { distM >= NEAR_M } ?: headingBearing ?: return

        projection.toPixels(c, pt)
        // All sizes below are in dp and scaled to pixels by screen density.
        val d = map.resources.displayMetrics.density
        val cx = pt.x.toFloat()
        val cy = pt.y.toFloat()
        val rSolid = 8.84f * d       // ring radius
        val rOuter = 10.12f * d      // the outline is not drawn inside this circle
        val deep = 0.45f * rSolid    // distance of the triangle base from the centre
        val nose = 1.65f * rSolid    // distance of the apex from the centre
        val halfW = 0.72f * rSolid   // half-width of the triangle base
        // Stroke width is set each draw because the density can change between draws.
        edge.strokeWidth = 2.2f * d

        canvas.save()
        // The path is built pointing up (north), then rotated clockwise by the bearing around the
        // centre.
        canvas.rotate(tb, cx, cy)
        path.reset()
        path.moveTo(cx, cy - nose)
        path.lineTo(cx - halfW, cy - deep)
        path.lineTo(cx + halfW, cy - deep)
        path.close()

        // Outline the triangle only outside the ring area.
        canvas.save()
        clip.reset()
        clip.addCircle(cx, cy, rOuter, Path.Direction.CW)
        // Clipping out the circle keeps the outline from crossing the ring, while the fill is
        // still drawn unclipped.
        canvas.clipOutPath(clip)
        canvas.drawPath(path, edge)
        // This restore drops only the clip; the rotation stays in effect for the fill and ring.
        canvas.restore()
        // The fill is drawn after the outline so it covers the inner half of the stroke.
        canvas.drawPath(path, fill)
        ring.strokeWidth = 0.85f * 3f * d
        canvas.drawCircle(cx, cy, rSolid, ring)
        canvas.restore()
    }

    companion object {
        // Below this distance the tip follows the heading instead of the target bearing.
        const val NEAR_M = 8.0
    }
}
