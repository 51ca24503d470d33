package com.r9.fieldmap

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

// Compass dial for the compass panel: the card turns with the heading so north stays north, a
// fixed index marks the facing direction, and a red needle points at the target bearing.
class CompassView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    // Heading in degrees clockwise from north.
    var headingDeg = 0f
        set(v) { field = v; invalidate() }

    // Low sensor accuracy greys the dial and says so.
    var lowAccuracy = false
        set(v) { field = v; invalidate() }

    // Bearing to the target in degrees; null = no target.
    var targetBearing: Float? = null
        set(v) { field = v; invalidate() }

    // Line under the dial (target name, distance, azimuth); null = none.
    var targetText: String? = null
        set(v) { field = v; invalidate() }

    private val dp = resources.displayMetrics.density
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3 * dp }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 16 * dp }
    private val needle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD50000.toInt() }
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val r = min(cx, cy) - 28 * dp
        if (r <= 0) return
        val fg = if (lowAccuracy) Color.GRAY else Color.BLACK
        ring.color = fg; text.color = fg
        canvas.drawCircle(cx, cy, r, ring)
        // Card: the cardinal letters turn by -heading.
        canvas.save()
        canvas.rotate(-headingDeg, cx, cy)
        for ((i, s) in arrayOf("N", "E", "S", "W").withIndex()) {
            canvas.save(); canvas.rotate(90f * i, cx, cy)
            text.color = if (i == 0) 0xFFD50000.toInt() else fg
            canvas.drawText(s, cx, cy - r + 20 * dp, text)
            canvas.restore()
        }
        text.color = fg
        // Target needle, drawn in the card's frame so it points at the bearing on the ground.
        targetBearing?.let { tb ->
            canvas.save(); canvas.rotate(tb, cx, cy)
            path.reset()
            path.moveTo(cx, cy - r + 26 * dp); path.lineTo(cx - 9 * dp, cy); path.lineTo(cx + 9 * dp, cy); path.close()
            canvas.drawPath(path, needle)
            canvas.restore()
        }
        canvas.restore()
        // Fixed index at the top: the facing direction, with the heading in degrees.
        canvas.drawLine(cx, cy - r - 6 * dp, cx, cy - r + 8 * dp, ring)
        canvas.drawText("${((headingDeg % 360f + 360f) % 360f).toInt()}°", cx, cy + 6 * dp, text)
        val bottom = targetText ?: if (lowAccuracy) "⚠ เข็มทิศคลาดเคลื่อน" else null
        if (bottom != null) canvas.drawText(bottom, cx, height - 6 * dp, text)
    }
}
