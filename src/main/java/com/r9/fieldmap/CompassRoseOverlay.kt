package com.r9.fieldmap

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

// Compass rose on the map around our position while navigating: a ring with the cardinal
// letters (north up on the map, so it turns with the map) and a line toward the target bearing
// with the remaining distance. Drawn only while enabledRose is set and a centre is known.
class CompassRoseOverlay(private val map: MapView) : Overlay() {

    @Volatile var center: GeoPoint? = null

    // Bearing to the target in degrees clockwise from north; null = no line.
    @Volatile var targetBearing: Float? = null

    @Volatile var distText: String = ""

    // Low compass accuracy draws the rose grey.
    @Volatile var lowAccuracy = false

    @Volatile var enabledRose = false

    private val dp = map.context.resources.displayMetrics.density
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2 * dp }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD50000.toInt(); strokeWidth = 3 * dp }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 14 * dp }
    private val pt = Point()

    override fun draw(canvas: Canvas, projection: Projection) {
        if (!enabledRose) return
        val c = center ?: return
        projection.toPixels(c, pt)
        val x = pt.x.toFloat()
        val y = pt.y.toFloat()
        val r = 70 * dp
        val col = if (lowAccuracy) Color.GRAY else 0xFF0D47A1.toInt()
        ring.color = col; text.color = col
        // The map's own rotation turns the canvas, so angles here are relative to north.
        canvas.drawCircle(x, y, r, ring)
        for ((i, s) in arrayOf("N", "E", "S", "W").withIndex()) {
            canvas.save(); canvas.rotate(90f * i, x, y)
            canvas.drawText(s, x, y - r - 4 * dp, text)
            canvas.restore()
        }
        targetBearing?.let { tb ->
            canvas.save(); canvas.rotate(tb, x, y)
            canvas.drawLine(x, y, x, y - r, line)
            text.color = line.color
            canvas.drawText(distText, x, y - r - 20 * dp, text)
            canvas.restore()
        }
    }
}
