package com.r9.fieldmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

class MainActivity : AppCompatActivity(), MapEventsReceiver {
    lateinit var b: ActivityMainBinding

    // ---- เขตอันตราย + เส้นทางนำทีม — overlay บนแผนที่ ----
    // เก็บ overlay ของแต่ละคำสั่ง (cid) ไว้ เพื่อวาดครั้งเดียว redraw เฉพาะเมื่อรายการเปลี่ยน
    private val zoneOverlays = HashMap<String, MutableList<Overlay>>()

    private fun drawZoneRouteCommands(cmds: List<TeamCommand>) {
        val zr = cmds.filter { it.type == "zone" || it.type == "route" }
        val live = zr.map { it.cid }.toSet()
        // ลบ overlay ของคำสั่งที่ไม่อยู่ในรายการแล้ว
        zoneOverlays.keys.filter { it !in live }.forEach { id ->
            zoneOverlays.remove(id)?.forEach { b.map.overlays.remove(it) }
        }
        for (c in zr) {
            // Overlays are keyed only by cid, so a command that keeps its cid is never redrawn
            // here, even if its color, points or name change.
            if (c.cid in zoneOverlays) continue
            // A blank or unparsable color falls back to the default for its type.
            val col = try { Color.parseColor(c.color) } catch (e: Exception) {
                Color.parseColor(if (c.type == "zone") "#ff4d4f" else "#4cc2ff")
            }
            val made = mutableListOf<Overlay>()
            if (c.type == "zone") {
                val poly = Polygon(b.map)
                // A "poly" zone with fewer than three points falls back to a circle around
                // lat/lon. A radius of zero or below becomes 100 m.
                val ring = if (c.shape == "poly" && c.pts.size >= 3)
                    c.pts.map { GeoPoint(it.first, it.second) }
                else
                    Polygon.pointsAsCircle(GeoPoint(c.lat, c.lon), if (c.radius > 0) c.radius else 100.0)
                poly.points = ring
                poly.outlinePaint.color = col
                poly.outlinePaint.strokeWidth = 4f
                // ขอบเป็นเส้นประ
                poly.outlinePaint.pathEffect = DashPathEffect(floatArrayOf(18f, 12f), 0f)
                // An alpha of 34 out of 255 gives about 13% fill opacity.
                poly.fillPaint.color = Color.argb(34, Color.red(col), Color.green(col), Color.blue(col))
                // ชื่อเขตเป็น popup info-window (แตะเพื่อดูได้)
                poly.title = "⛔ ${c.name.ifBlank { "เขตอันตราย" }}"
                poly.snippet = if (c.shape == "poly") "เขตหวงห้าม/อันตราย" else "รัศมี ${c.radius.toInt()} ม."
                b.map.overlays.add(poly); made.add(poly)
                // ป้ายชื่อถาวร — วางที่จุดศูนย์กลางของเขต เห็นชื่อได้แม้ยังไม่แตะ
                val ctr = if (c.shape == "poly" && c.pts.isNotEmpty())
                    // The label sits at the plain mean of the vertices, not the area centroid. For
                    // example, (0,0), (0,2) and (2,0) give (0.67, 0.67).
                    GeoPoint(c.pts.map { it.first }.average(), c.pts.map { it.second }.average())
                else GeoPoint(c.lat, c.lon)
                val lbl = Marker(b.map)
                lbl.position = ctr
                lbl.setAnchor(0.5f, 0.5f)
                lbl.icon = textLabelDrawable("⛔ ${c.name.ifBlank { "เขตอันตราย" }}", col, bg = true)
                lbl.infoWindow = null                 // ไม่ให้กดป้ายแล้วเด้งบอลลูนซ้อน (กดเข้าเขต = polygon เอง)
                lbl.isFlat = true
                b.map.overlays.add(lbl); made.add(lbl)
            } else {
                // route: polyline เส้นประ
                val pts = c.pts.map { GeoPoint(it.first, it.second) }
                // With fewer than two points, an empty list is still stored under the cid, so that
                // route is not retried until its cid leaves the list.
                if (pts.size >= 2) {
                    val line = Polyline(b.map)
                    line.setPoints(pts)
                    line.outlinePaint.color = col
                    line.outlinePaint.strokeWidth = 8f
                    line.outlinePaint.pathEffect = DashPathEffect(floatArrayOf(30f, 18f), 0f)
                    line.title = "➡ ${c.name.ifBlank { "แนวเดิน" }}"
                    b.map.overlays.add(line); made.add(line)
                    val end = Marker(b.map)
                    end.position = pts.last()
                    end.setAnchor(0.5f, 0.5f)
                    end.icon = textLabelDrawable("➡ ${c.name.ifBlank { "แนวเดิน" }}", col, bg = true)
                    end.infoWindow = null             // กดป้ายแล้วไม่เด้งบอลลูน (กดเข้า route = polyline เอง)
                    end.isFlat = true
                    b.map.overlays.add(end); made.add(end)
                }
            }
            zoneOverlays[c.cid] = made
        }
        if (zr.isNotEmpty()) b.map.invalidate()
    }

    // point-in-polygon (ray casting)
    private fun pointInPoly(lat: Double, lon: Double, pts: List<Pair<Double, Double>>): Boolean {
        var inside = false
        // j starts at the last vertex so the first edge closes the ring. An empty list returns
        // false.
        var j = pts.size - 1
        for (i in pts.indices) {
            // Pairs are (lat, lon), so lat acts as y and lon as x. Each edge crossed east of the
            // point toggles inside.
            val (yi, xi) = pts[i]
            val (yj, xj) = pts[j]
            if (((yi > lat) != (yj > lat)) &&
                (lon < (xj - xi) * (lat - yi) / (if (yj - yi == 0.0) 1e-12 else (yj - yi)) + xi)) inside = !inside
            j = i
        }
        return inside
    }

    // ป้ายข้อความเป็นรูป (ไอคอน Marker)
    private fun textLabelDrawable(text: String, color: Int, bg: Boolean = false, sizeSp: Float = 13f): Drawable {
        val d = resources.displayMetrics.density
        // ตั้ง textSize ก่อนวัดความกว้างข้อความ
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizeSp * d; isFakeBoldText = true; textAlign = Paint.Align.CENTER
        }
        val padX = if (bg) 7f * d else 5f * d
        // createBitmap rejects zero width or height, so both are held at 1 or more.
        val w = (tp.measureText(text) + padX * 2).toInt().coerceAtLeast(1)
        // For example, 13 sp at density 2 gives 26 px text and a 45 px tall label with bg.
        val h = (tp.textSize * (if (bg) 1.75f else 1.6f)).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        if (bg) {
            cv.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), 5f * d, 5f * d,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xAA000000.toInt(); style = Paint.Style.FILL })
        }
        // Shifting the baseline by 0.36 of the text size roughly centres the text vertically.
        val y = h / 2f + tp.textSize * 0.36f
        // The stroke pass runs first so the fill pass covers its inner half.
        tp.style = Paint.Style.STROKE                 // ขอบดำรอบตัวอักษร
        tp.strokeWidth = 3f * d; tp.color = 0xFF000000.toInt()
        cv.drawText(text, w / 2f, y, tp)
        tp.style = Paint.Style.FILL; tp.color = color
        cv.drawText(text, w / 2f, y, tp)
        return BitmapDrawable(resources, bmp)
    }

}
