package com.r9.fieldmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import org.json.JSONArray
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding

    // overlay ของภาพวาดที่วาดอยู่บนแผนที่ตอนนี้
    private val drawOverlays = mutableListOf<Overlay>()

    private var drawSig: String? = null   // เซ็นลายภาพวาดเราที่วาดอยู่ → กันวาดซ้ำถี่
    private fun drawTactical(json: String) {
        // The same JSON string as the last call returns at once, so repeated identical updates
        // cost nothing. The signature is stored before parsing, so a string that fails to parse is
        // not retried until a different one arrives.
        if (json == drawSig) return
        drawSig = json
        // Drop the previous drawing's overlays first, or shapes from older drawings would pile up
        // on the map.
        drawOverlays.forEach { b.map.overlays.remove(it) }
        drawOverlays.clear()
        // A blank string only clears the drawing.
        if (json.isBlank()) { b.map.invalidate(); return }
        // A parse error stops at that item. Shapes added before it stay on the map.
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // A missing or unparsable colour falls back to the same yellow.
                val col = try { Color.parseColor(o.optString("c", "#ffd23f")) } catch (_: Exception) { 0xFFFFD23F.toInt() }
                when (o.optString("k")) {
                    "arrow", "arrow2" -> {
                        val a = o.optJSONArray("a") ?: continue
                        val c2 = o.optJSONArray("b") ?: continue
                        val p1 = GeoPoint(a.optDouble(0), a.optDouble(1)); val p2 = GeoPoint(c2.optDouble(0), c2.optDouble(1))
                        addDrawOv(Polyline(b.map).also { it.setPoints(listOf(p1, p2)); it.outlinePaint.color = col; it.outlinePaint.strokeWidth = 6f })
                        addDrawOv(arrowHead(p2, brngDeg(p1, p2).toFloat(), col))
                        if (o.optString("k") == "arrow2") addDrawOv(arrowHead(p1, brngDeg(p2, p1).toFloat(), col))
                    }
                    "circle" -> {
                        val ll = o.optJSONArray("ll") ?: continue
                        addDrawOv(Polygon(b.map).also {
                            it.setPoints(Polygon.pointsAsCircle(GeoPoint(ll.optDouble(0), ll.optDouble(1)), o.optDouble("r", 100.0)))
                            it.outlinePaint.color = col; it.outlinePaint.strokeWidth = 4f
                            // Fill alpha 30 of 255 is about 12% opacity, a faint tint under the
                            // outline.
                            it.fillPaint.color = Color.argb(30, Color.red(col), Color.green(col), Color.blue(col))
                        })
                    }
                    // หมุดตัวอักษร/แท็ก (k:text|chip, ll = ตำแหน่ง) — chip ที่ไม่มีข้อความใช้หมุด 📍
                    "text", "chip" -> {
                        val ll = o.optJSONArray("ll") ?: continue
                        val chip = o.optString("k") == "chip"
                        var t = o.optString("t", "")
                        if (t.isBlank()) { if (!chip) continue; t = "📍" }
                        val pmk = Marker(b.map).also {
                            it.position = GeoPoint(ll.optDouble(0), ll.optDouble(1))
                            // A chip's anchor of 1.1 sits the icon just above its point. Text
                            // stays centred on its point.
                            it.setAnchor(0.5f, if (chip) 1.1f else 0.5f)
                            // The font size is scaled by 0.72, e.g. the text default 20 gives 14.4
                            // and the chip default 12 gives 8.64.
                            it.icon = textLabelDrawable(t, if (chip) Color.WHITE else col, chip, (((o.optDouble("fs", if (chip) 12.0 else 20.0)) * 0.72).toFloat()))
                            it.rotation = o.optDouble("r0", 0.0).toFloat()
                            it.infoWindow = null; it.isFlat = true
                        }
                        addDrawOv(pmk)
                    }
                    // เส้นหลายจุด (k:measure = pts)
                    "measure" -> {
                        val pa = o.optJSONArray("pts") ?: continue
                        val pts = ArrayList<GeoPoint>(); for (j in 0 until pa.length()) { val p = pa.optJSONArray(j) ?: continue; pts.add(GeoPoint(p.optDouble(0), p.optDouble(1))) }
                        // Items with fewer than 2 valid points are skipped.
                        if (pts.size < 2) continue
                        val mls = Polyline(b.map).also { it.setPoints(pts); it.outlinePaint.color = col; it.outlinePaint.strokeWidth = 5f }
                        addDrawOv(mls)
                    }
                    // รูปสี่เหลี่ยม (k:rect = มุม a,b) — โปร่ง ขอบเดียว
                    "rect" -> {
                        val a = o.optJSONArray("a") ?: continue
                        val c2 = o.optJSONArray("b") ?: continue
                        val rect = Polygon(b.map).also {
                            // Corners go a, (a lat, b lon), b, (b lat, a lon), so the outline runs
                            // around the box without crossing itself.
                            it.setPoints(listOf(GeoPoint(a.optDouble(0), a.optDouble(1)), GeoPoint(a.optDouble(0), c2.optDouble(1)),
                                GeoPoint(c2.optDouble(0), c2.optDouble(1)), GeoPoint(c2.optDouble(0), a.optDouble(1))))
                            it.outlinePaint.color = col; it.outlinePaint.strokeWidth = 4f; it.fillPaint.color = Color.TRANSPARENT
                        }
                        addDrawOv(rect)
                    }
                    // เส้นหลายจุด (k:line|area = pts) — area เป็นพื้นที่ มีไส้สี
                    "line", "area" -> {
                        val paa = o.optJSONArray("pts") ?: continue
                        val pts = ArrayList<GeoPoint>(); for (j in 0 until paa.length()) { val p = paa.optJSONArray(j) ?: continue; pts.add(GeoPoint(p.optDouble(0), p.optDouble(1))) }
                        if (pts.size < 2) continue
                        if (o.optString("k") == "area") addDrawOv(Polygon(b.map).also {
                            it.setPoints(pts); it.outlinePaint.color = col; it.outlinePaint.strokeWidth = 5f
                            it.fillPaint.color = Color.argb(38, Color.red(col), Color.green(col), Color.blue(col))
                        }) else addDrawOv(Polyline(b.map).also { it.setPoints(pts); it.outlinePaint.color = col; it.outlinePaint.strokeWidth = 5f })
                    }
                }
            }
        } catch (_: Exception) { }
        b.map.invalidate()
    }
    /**
     * Every drawn overlay must go through here so the next redraw can remove it.
     */
    private fun addDrawOv(ov: Overlay) { b.map.overlays.add(ov); drawOverlays.add(ov) }

    private fun arrowHead(at: GeoPoint, bearing: Float, col: Int): Marker {
        // The icon is 20dp square but never under 8px, e.g. density 2 gives 40px.
        val d = resources.displayMetrics.density; val w = (20 * d).toInt().coerceAtLeast(8)
        val bmp = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888); val cv = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col }
        // The triangle's tip is at top centre.
        cv.drawPath(Path().apply { moveTo(w / 2f, 0f); lineTo(w.toFloat(), w.toFloat()); lineTo(0f, w.toFloat()); close() }, p)
        return Marker(b.map).also { it.position = at; it.setAnchor(0.5f, 0.5f); it.icon = BitmapDrawable(resources, bmp); it.rotation = -bearing; it.infoWindow = null; it.isFlat = true }
    }

    // ดึงเฉพาะ "เบอร์" จากข้อความ แล้วส่ง DIAL
    private fun dialPhone(tel: String) {
        // Takes the first run of an optional +, a digit and at least 6 more digits, dashes,
        // spaces, parentheses or dots. If nothing matches, the whole text is used. For example
        // "call 02 123 4567" gives "02 123 4567".
        val number = Regex("""\+?\d[\d\-\s().]{6,}""").find(tel)?.value ?: tel
        // Keeps only dialable characters, so "02 123 4567" becomes "021234567".
        val clean = number.filter { it.isDigit() || it == '+' || it == '#' || it == '*' || it == ',' }
        if (clean.isBlank()) { toast("เบอร์ไม่ถูกต้อง"); return }
        try {
            startActivity(android.content.Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:$clean")))
        } catch (e: Exception) { toast("เปิดหน้าโทรไม่ได้: ${e.message ?: ""}") }
    }

}
