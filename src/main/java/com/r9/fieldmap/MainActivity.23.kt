package com.r9.fieldmap

import android.graphics.Color
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.util.Locale
import kotlin.collections.listOf
import kotlin.text.toDoubleOrNull
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    private val toolOverlays = mutableListOf<Overlay>()   // tool-drawn overlays, tracked for clearing
    private var areaPoly: Polygon? = null
    private var areaMeasuring = false
    private val areaPts = mutableListOf<GeoPoint>()

    /**
     * Every tool line goes onto the map and into toolOverlays, so clearTools can remove tool
     * drawings without touching other map overlays.
     */
    private fun addToolLine(pts: List<GeoPoint>, color: Int): Polyline {
        val pl = Polyline(b.map)
        pl.outlinePaint.color = color
        pl.outlinePaint.strokeWidth = 6f
        pl.setPoints(pts)
        b.map.overlays.add(pl)
        toolOverlays.add(pl)
        return pl
    }

    // Remove everything drawn by the tools and reset area measurement
    private fun clearTools() {
        // Overlays are removed from the map before the list is cleared; clearing first would lose
        // the only references to them.
        toolOverlays.forEach { b.map.overlays.remove(it) }
        toolOverlays.clear()
        areaPoly = null
        areaMeasuring = false
        areaPts.clear()
        if (!TrackState.running) hideStatus() else onTrackUpdate()  // don't kill a live status panel
        // Forces a redraw so the removed overlays disappear at once.
        b.map.invalidate()
    }

    /** Start at a point, project along an azimuth for a distance -> destination. */
    private fun azimuthDialog() {
        val start = EditText(this).apply { hint = "จุดเริ่ม (เว้นว่าง = กึ่งกลางจอ)" }
        val az = EditText(this).apply { hint = "ทิศ (องศา 0–360)" }
        // Distance defaults to 1000 metres.
        val dist = EditText(this).apply { hint = "ระยะ (เมตร)"; setText("1000") }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0)
            addView(start); addView(az); addView(dist)
        }
        AlertDialog.Builder(this).setTitle("เส้นเล็งทิศ").setView(box)
            .setMessage("ลากเส้นจากจุดเริ่ม ไปตามทิศที่เล็งได้จากเข็มทิศ ไกลตามระยะที่ใส่ — ได้หมุดปลายทางพร้อมพิกัด")
            .setPositiveButton("วาด") { _, _ ->
                val p0 = parseOrCenter(start.text.toString())
                val deg = az.text.toString().toDoubleOrNull()
                val meters = dist.text.toString().toDoubleOrNull()
                // Only the distance must be positive; the azimuth is passed to destPoint exactly
                // as typed.
                if (p0 == null || deg == null || meters == null || meters <= 0) {
                    toast("ข้อมูลไม่ครบ/ไม่ถูกต้อง"); return@setPositiveButton
                }
                val d = GeoMath.destPoint(p0.latitude, p0.longitude, deg, meters)
                val pd = GeoPoint(d.lat, d.lon)
                addToolLine(listOf(p0, pd), Color.parseColor("#FBC02D"))
                // The label truncates the azimuth toward zero, so 45.9° shows as "Az 45°".
                addToolMarker(pd, "ปลายเล็ง Az ${deg.toInt()}° ${fmtDist(meters)}", 0xFFF9A825.toInt())
                b.map.controller.animateTo(pd)
                b.map.invalidate()
                toast("ปลายทาง: ${CoordUtil.toMgrs(d.lat, d.lon)}")
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /** Bearing intersection / resection: exactly two lines, intersect -> point. */
    private fun bearingIntersectDialog(resection: Boolean) {
        val aE = EditText(this).apply {
            hint = if (resection) "พิกัด landmark A (รูปแบบใดก็ได้)" else "พิกัดจุดสังเกต A"
        }
        val azAE = EditText(this).apply {
            hint = if (resection) "ทิศจากเราไปยัง A (องศา)" else "ทิศเล็งจาก A (องศา)"
        }
        val bE = EditText(this).apply {
            hint = if (resection) "พิกัด landmark B" else "พิกัดจุดสังเกต B"
        }
        val azBE = EditText(this).apply {
            hint = if (resection) "ทิศจากเราไปยัง B (องศา)" else "ทิศเล็งจาก B (องศา)"
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0)
            addView(aE); addView(azAE); addView(bE); addView(azBE)
        }
        AlertDialog.Builder(this)
            .setTitle(if (resection) "หาตำแหน่งตัวเอง (Resection)" else "หาพิกัดเป้า (Intersection)")
            .setMessage(
                if (resection)
                    "เลือกจุดเด่นที่รู้พิกัด 2 แห่ง (ยอดเขา/เสา) เล็งเข็มทิศจากตัวเราไปหาแต่ละจุดแล้วจดองศา — แอพคำนวณว่าเรายืนอยู่พิกัดไหน"
                else
                    "ยืนเล็งเป้าจาก 2 จุด (ย้ายที่ยืนระหว่างครั้ง) จดองศาที่เล็งได้ทั้งสองครั้ง — แอพคำนวณพิกัดเป้าให้"
            )
            .setView(box)
            .setPositiveButton("คำนวณ") { _, _ ->
                val a = CoordUtil.parse(aE.text.toString())
                val bp = CoordUtil.parse(bE.text.toString())
                val tA = azAE.text.toString().toDoubleOrNull()
                val tB = azBE.text.toString().toDoubleOrNull()
                // Any unparseable coordinate or azimuth aborts before anything is drawn.
                if (a == null || bp == null || tA == null || tB == null) {
                    toast("ข้อมูลไม่ครบ/พิกัดอ่านไม่ออก"); return@setPositiveButton
                }
                // Both modes pass arguments in the same order; only the meaning of the azimuths
                // differs.
                val r = if (resection) GeoMath.resection(a.lat, a.lon, tA, bp.lat, bp.lon, tB)
                else GeoMath.intersect(a.lat, a.lon, tA, bp.lat, bp.lon, tB)
                // A null result means no usable crossing, and nothing is drawn.
                if (r == null) { toast("เส้นเล็งไม่ตัดกัน (ขนานหรือตัดข้างหลัง) — ตรวจทิศอีกครั้ง"); return@setPositiveButton }
                val pr = GeoPoint(r.lat, r.lon)
                // Each sight line runs from its known point to the computed point.
                addToolLine(listOf(GeoPoint(a.lat, a.lon), pr), Color.parseColor("#8E24AA"))
                addToolLine(listOf(GeoPoint(bp.lat, bp.lon), pr), Color.parseColor("#8E24AA"))
                addToolMarker(pr, if (resection) "ตำแหน่งของเรา (Resection)" else "จุดตัดเล็ง (เป้า)", 0xFF8E24AA.toInt())
                // The zoom is set before animating, so the view centres on the result at zoom 16.
                b.map.controller.setZoom(16.0)
                b.map.controller.animateTo(pr)
                b.map.invalidate()
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(if (resection) "ตำแหน่งของเรา" else "พิกัดเป้า")
                    .setMessage("${CoordUtil.toMgrs(r.lat, r.lon)}\n${"%.6f, %.6f".format(Locale.US, r.lat, r.lon)}")
                    .setPositiveButton(R.string.close, null).show()
            }.setNegativeButton(R.string.cancel, null).show()
    }

}
