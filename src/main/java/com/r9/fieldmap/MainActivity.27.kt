package com.r9.fieldmap

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    private var myLoc: MyLocationNewOverlay? = null
    private var roadRoutePolyline: org.osmdroid.views.overlay.Polyline? = null
    private fun applyRoadRoute(dlg: AlertDialog, r: Router.Result?, dest: GeoPoint, destName: String, profile: String) {
        dlg.dismiss()
        // A line needs at least two points. Anything less falls back to straight-line compass
        // navigation.
        if (r == null || r.points.size < 2) {
            // fallback to air line
            toast("หาเส้นทางไม่ได้ (${Router.loadError ?: "อาจอยู่นอกพื้นที่กราฟ"}) — ใช้นำทางเข็มทิศแทน")
            startNavigation(dest, destName); return
        }
        val full = r.points.map { GeoPoint(it.lat, it.lon) }
        val turnPts = r.turns.map { GeoPoint(it.lat, it.lon) }.toMutableList()
        val turnTxt = r.turns.map { it.text }.toMutableList()
        // Appends the destination as a final "arrived" step when there are no turns or the last
        // turn is more than 25 m from it. turnPts and turnTxt grow together, so their indices stay
        // paired.
        if (turnPts.isEmpty() || turnPts.last().distanceToAsDouble(dest) > 25.0) { turnPts.add(dest); turnTxt.add("ถึงจุดหมาย") }
        startNavigation(turnPts, destName, full, turnTxt)
        // Only one route line is kept. The previous road or terrain polyline is removed before the
        // new one is added.
        roadRoutePolyline?.let { b.map.overlays.remove(it) }
        val poly = org.osmdroid.views.overlay.Polyline(b.map).apply {
            outlinePaint.color = android.graphics.Color.parseColor("#1E88E5")
            outlinePaint.strokeWidth = 12f; outlinePaint.alpha = 150; setPoints(full)
        }
        roadRoutePolyline = poly
        // Index 0 draws the route under markers and the location overlay.
        b.map.overlays.add(0, poly) // ใต้ overlay อื่น ๆ
        val mode = if (profile == "car") "รถ" else "เดินเท้า"
        speak("เริ่มนำทาง${mode} ระยะทาง ${fmtDist(r.distanceM)}")
        // Integer division truncates minutes, e.g. 150 s shows as 2.
        toast("เส้นทาง$mode ${fmtDist(r.distanceM)} • ${r.turns.size} จุดเลี้ยว • ~${r.timeSec / 60} นาที")
    }
    /** เมนูเลือกโหมดนำทาง: เข็มทิศ / ภูมิประเทศ / ถนน / ทางเดิน / Google */
    fun navChoicesFor(p: GeoPoint, name: String) {
        val ready = Router.isAvailable(this)
        val items = mutableListOf("นำทางเข็มทิศ (เส้นตรง ไม่ใช้เน็ต)", "⛰ เดินป่าตามภูมิประเทศ (ไม่ต้องมีทาง ใช้ DEM)")
        if (ready) { items.add("🚗 ตามถนน (รถ)"); items.add("🥾 ตามทางเท้า/ทางหมู่บ้าน (OSM)") }
        items.add("นำทาง Google Maps")
        AlertDialog.Builder(this).setTitle("นำทางไป: $name").setMenuItems(items.toTypedArray()) { _, w ->
            when {
                w == 0 -> startNavigation(p, name)
                w == 1 -> startTerrainNav(p, name)
                // Items 2 and 3 exist only when the router is ready. Otherwise index 2 is the
                // Google Maps entry, which falls through to else.
                ready && w == 2 -> startRoadNav(p, name, "car")
                ready && w == 3 -> startRoadNav(p, name, "foot")
                else -> try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${p.latitude},${p.longitude}?q=${p.latitude},${p.longitude}(${Uri.encode(name)})"))) } catch (_: Exception) { toast("ไม่พบแอปแผนที่") }
            }
        }.setNegativeButton(R.string.cancel, null).show()
    }

    /** นำทางเดินป่าตามภูมิประเทศ: คำนวณเส้นทางจากข้อมูลความสูง (DEM) */
    private fun startTerrainNav(dest: GeoPoint, destName: String) {
        if (!hasLocPerm()) { requestPerms(); return }
        // Falls back to the last GPS fix. A revoked permission yields null instead of crashing.
        val me = myLoc?.myLocation ?: try { lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)?.let { GeoPoint(it.latitude, it.longitude) } } catch (_: SecurityException) { null }
        if (me == null) { toast("ยังไม่มีตำแหน่ง GPS — รอสัญญาณก่อน"); return }
        // Both endpoints must lie inside loaded DEM data, or the route cannot be computed.
        if (Dem.elevationAt(me.latitude, me.longitude) == null || Dem.elevationAt(dest.latitude, dest.longitude) == null) {
            AlertDialog.Builder(this).setTitle("ต้องมีข้อมูลความสูง (DEM)")
                .setMessage("โหมดภูมิประเทศใช้ข้อมูลความสูงในการหลบหน้าผา/ความชัน\n\nไปที่ ปุ่มชั้นแผนที่ → \"⛰ โหลดข้อมูลความสูง (DEM) บริเวณนี้\" ตอนที่ยังมีเน็ต แล้วกลับมาใช้โหมดนี้ได้ออฟไลน์ตลอด")
                .setPositiveButton(R.string.close, null).show(); return
        }
        fun applyTerrain(dlg: AlertDialog, r: TerrainRouter.TRoute?) {
            dlg.dismiss()
            if (r == null) { AlertDialog.Builder(this).setTitle("หาเส้นทางไม่ได้").setMessage("ภูมิประเทศสุดชันแบบนี้อาจยังไม่ค่อยมีทางเดิน — ลอง\n1) ไปจุดที่ชันน้อยกว่า แล้วนำทางใหม่\n2) โหลดแผนที่ให้ละเอียดขึ้น (ขยับไปใกล้จุดหมาย) ให้มีเส้นทาง\n3) ใช้ \"นำทาง Google Maps\" แทน่\n(หรือใช้โหมดเข็มทิศ)").setPositiveButton(R.string.close, null).show(); return }
            val full = r.points.map { GeoPoint(it.lat, it.lon) }
            val turnPts = r.turns.map { GeoPoint(it.lat, it.lon) }.toMutableList()
            val turnTxt = r.turns.map { it.text }.toMutableList()
            // Same rule as the road route: add the destination as the last step unless a turn
            // already lies within 25 m of it.
            if (turnPts.isEmpty() || turnPts.last().distanceToAsDouble(dest) > 25.0) { turnPts.add(dest); turnTxt.add("ถึงจุดหมาย") }
            startNavigation(turnPts, destName, full, turnTxt)
            roadRoutePolyline?.let { b.map.overlays.remove(it) }
            val poly = org.osmdroid.views.overlay.Polyline(b.map).apply {
                outlinePaint.color = android.graphics.Color.parseColor("#2E7D32")
                outlinePaint.strokeWidth = 12f; outlinePaint.alpha = 150; setPoints(full)
            }
            roadRoutePolyline = poly; b.map.overlays.add(0, poly)
            speak("เริ่มนำทางเดินป่า ระยะทาง ${fmtDist(r.distanceM)} ระวังขึ้นลง")
            toast("เดินป่า ${fmtDist(r.distanceM)} • +ขึ้น ${r.gainM.toInt()} ม. / -ลง ${r.lossM.toInt()} ม. • ${r.turns.size} จุดเลี้ยว")
        }
        ensureTts()   // ให้ TTS พร้อมก่อน "เริ่มนำทาง"
        val dlgView = android.widget.TextView(this).apply { setPadding(48, 40, 48, 24); text = "กำลังวิเคราะห์ภูมิประเทศ…" }
        // Not cancelable, so the dialog stays up while the thread runs. It is dismissed only by
        // applyTerrain or the error handler.
        val wait = AlertDialog.Builder(this).setView(dlgView).setCancelable(false).create(); wait.show()
        // คำนวณเส้นทางบนเธรดแยก
        Thread {
            try {
                val tr = TerrainRouter.route(me.latitude, me.longitude, dest.latitude, dest.longitude,
                    { lat, lon -> Dem.elevationAt(lat, lon) },
                    { pct -> runOnUiThread { dlgView.text = "กำลังวิเคราะห์ภูมิประเทศ… $pct%" } })
                runOnUiThread { applyTerrain(wait, tr) }
            } catch (e: Exception) { runOnUiThread {
                wait.dismiss()
                // โชว์ error เป็นกล่องข้อความ
                AlertDialog.Builder(this).setTitle("คำนวณไม่สำเร็จ").setMessage(e.message ?: e.toString())
                    .setPositiveButton(R.string.close, null).show()
            } }
        }.start()
    }

}
