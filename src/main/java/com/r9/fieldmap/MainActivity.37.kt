package com.r9.fieldmap

import android.graphics.Color
import android.util.Base64
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import org.json.JSONObject
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

class MainActivity : AppCompatActivity(), MapEventsReceiver {
    lateinit var b: ActivityMainBinding
    private val lblMarkers = HashMap<String, Marker>()      // label markers, by label key
    private val lblLines = HashMap<String, Polyline>()      // dashed leader lines, by label key

    private fun showCmdImage(c: TeamCommand) {
        // imgN of zero or less still asks for one image, at index 0.
        val total = if (c.imgN > 0) c.imgN else 1
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(8,8,8,8) }
        val status = TextView(this).apply { text = "กำลังโหลดรูป…"; textSize = 13f }
        col.addView(status)
        val dlg = AlertDialog.Builder(this)
            .setTitle("📷 ${c.name.ifBlank{"หมุดสั่งการ"}}" + if (total>1) "  ($total รูป)" else "")
            .setView(ScrollView(this).apply { addView(col) })
            .setPositiveButton("ปิด", null).create()
        dlg.show()
        // pending counts down on every reply, whether or not an image decoded, so the ending below
        // runs once all requests have answered.
        var pending = total; var shown = 0
        for (i in 0 until total) {
            Fire.getCmdImg(applicationContext, TeamState.team, c.cid, i) { data ->
                runOnUiThread {
                    pending--
                    if (!data.isNullOrBlank() && data.startsWith("data:image/")) {
                        try {
                            // If the data has no "base64," delimiter, substringAfter returns the
                            // whole string and decoding will likely fail into the catch.
                            val bytes = Base64.decode(data.substringAfter("base64,"), Base64.DEFAULT)
                            val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                                android.graphics.BitmapFactory.Options().apply { inSampleSize = 2 })
                            if (bmp != null) {
                                shown++
                                if (total > 1) col.addView(TextView(this).apply { text = "รูปที่ $shown"; textSize = 12f; setPadding(2, 10, 2, 2) })
                                col.addView(ImageView(this).apply { adjustViewBounds = true; setImageBitmap(bmp)
                                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) })
                            }
                        } catch (_: Exception) {}
                    }
                    // The dialog closes with a toast only when no reply gave a usable image;
                    // otherwise only the loading text is removed.
                    if (pending <= 0) { if (shown == 0) { toast("ไม่พบรูปของหมุดนี้"); dlg.dismiss() } else col.removeView(status) }
                }
            }
        }
    }

    // Label positions: key → {"l": [lat, lng], "b": [lat, lng]?} — "l" is the label point, "b" an optional bend of the leader line
    private class LblPos(val at: GeoPoint, val bend: GeoPoint?)

    private fun parseLabels(json: String): Map<String, LblPos> {
        if (json.isBlank()) return emptyMap()
        val out = HashMap<String, LblPos>()
        /**
         * On a parse error, labels read before the error are kept and the rest are dropped.
         */
        try {
            val o = JSONObject(json)
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next()
                val v = o.optJSONObject(k) ?: continue
                val l = v.optJSONArray("l") ?: continue
                if (l.length() < 2) continue
                // optDouble yields NaN for a missing or non-numeric entry.
                val at = GeoPoint(l.optDouble(0), l.optDouble(1))
                val bArr = v.optJSONArray("b")
                // A bend with fewer than two numbers is ignored and the line goes straight to the
                // label.
                val bend = if (bArr != null && bArr.length() >= 2) GeoPoint(bArr.optDouble(0), bArr.optDouble(1)) else null
                out[k] = LblPos(at, bend)
            }
        } catch (_: Exception) {}
        return out
    }

    private fun clearLabelOverlay(key: String) {
        lblMarkers.remove(key)?.let { b.map.overlays.remove(it) }
        lblLines.remove(key)?.let { b.map.overlays.remove(it) }
    }

    /** วาดเลเบล + เส้นประนำจากหมุด (ผ่านจุดหักถ้ามี) ไปยังตำแหน่งเลเบล — ไม่มีตำแหน่ง → ลบ overlay และคืน false */
    private fun placeLabel(key: String, pin: GeoPoint, text: String, pos: LblPos?, color: Int): Boolean {
        // Without a position, both the label and its line leave the map.
        if (pos == null) { clearLabelOverlay(key); return false }
        val pts = if (pos.bend != null) listOf(pin, pos.bend, pos.at) else listOf(pin, pos.at)
        // The line is created and added to the map once per key; later calls only move its points.
        val ln = lblLines.getOrPut(key) {
            Polyline(b.map).also { p ->
                p.outlinePaint.color = Color.argb(170, 255, 255, 255)
                p.outlinePaint.strokeWidth = 2f * resources.displayMetrics.density
                p.outlinePaint.pathEffect = android.graphics.DashPathEffect(floatArrayOf(9f, 7f), 0f)
                // Replaces the line's default tap handling; returning false leaves the tap
                // unhandled.
                p.setOnClickListener { _, _, _ -> false }
                b.map.overlays.add(p) }
        }
        ln.setPoints(pts)
        // Same as the line: one marker per key, added once and then repositioned.
        val mk = lblMarkers.getOrPut(key) {
            Marker(b.map).also { m ->
                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                m.setInfoWindow(null)
                m.isFlat = true
                b.map.overlays.add(m) }
        }
        mk.position = pos.at
        if (mk.relatedObject != text) {   // รีทำไอคอนเฉพาะตอนข้อความเปลี่ยน
            mk.relatedObject = text
            mk.icon = textLabelDrawable(text, color, true)
        }
        return true
    }

    /** วาดคำสั่งแบบ grid: แต่ละ cell = polygon + เลเบลชื่อ cell
     *  สีตามสถานะ cell: g = เคลียร์แล้ว / r = ยังไม่เคลียร์ / ไม่มีสถานะ = สีของกรอบ
     *  เก็บ overlay แยกตาม cid ใน gridOverlays และวาดใหม่เฉพาะกรอบที่ค่า signature เปลี่ยน */
    private val gridOverlays = HashMap<String, List<Overlay>>()
    private val gridSigs = HashMap<String, String>()
    private fun drawGridCommands(cmds: List<TeamCommand>) {
        val grids = cmds.filter { it.type == "grid" && it.cols > 0 && it.rows > 0 }
        // ลบ overlay ของกรอบที่ไม่มีแล้ว
        val live = grids.map { it.cid }.toSet()
        // The keys are copied into a list first, because removing while iterating the live key set
        // would fail.
        for (gone in gridOverlays.keys.filter { it !in live }) {
            gridOverlays.remove(gone)?.forEach { b.map.overlays.remove(it) }
            gridSigs.remove(gone)
        }
        for (c in grids) {
            // Any change to bounds, size, colour or a single cell status changes the signature and
            // redraws the whole grid.
            val sig = "${c.alat}|${c.alng}|${c.blat}|${c.blng}|${c.bearing}|${c.cols}|${c.rows}|${c.color}|${c.cells}"
            if (gridSigs[c.cid] == sig) continue   // ไม่เปลี่ยน = ข้าม
            // Old overlays are removed first so a redrawn grid is never drawn twice.
            gridOverlays.remove(c.cid)?.forEach { b.map.overlays.remove(it) }
            gridSigs[c.cid] = sig
            // An unparsable colour falls back to a fixed yellow.
            val col = try { Color.parseColor(c.color) } catch (_: Exception) { Color.parseColor("#ffd23f") }
            val made = ArrayList<Overlay>()
            for ((name, corners, ctr) in gridCells(c)) {
                val st = c.cells[name]
                val cellCol = when (st) { "g" -> 0xFF00E676.toInt(); "r" -> 0xFFFF1744.toInt(); else -> col }
                val poly = Polygon(b.map).apply {
                    points = corners
                    outlinePaint.color = cellCol
                    outlinePaint.strokeWidth = if (st != null) 3f else 2f
                    // Cells with a status get a denser fill (alpha 82) than plain cells (alpha
                    // 18).
                    fillPaint.color = Color.argb(if (st != null) 82 else 18, Color.red(cellCol), Color.green(cellCol), Color.blue(cellCol))
                    title = "▦ " + name + when (st) { "g" -> "  ✅ เคลียร์แล้ว"; "r" -> "  ⛔ ยังไม่เคลียร์"; else -> "" }
                    snippet = c.name.ifBlank{"ตารางค้นหา"} + "\n" + CoordUtil.toMgrs(ctr.latitude, ctr.longitude)
                }
                b.map.overlays.add(poly); made.add(poly)
                val lbl = Marker(b.map).apply {
                    position = ctr; setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    icon = textLabelDrawable(name, col); setInfoWindow(null); isFlat = true
                }
                b.map.overlays.add(lbl); made.add(lbl)
            }
            gridOverlays[c.cid] = made
        }
        if (grids.isNotEmpty()) b.map.invalidate()
    }

}
