package com.r9.fieldmap

import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.DashPathEffect
import android.location.Location
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    lateinit var prefs: SharedPreferences
    lateinit var db: AppDb


    // วาดเดินเส้น: จุดเช็คปอยท์เรียงตามลำดับ + เส้นทางเดิน + สรุประยะสด
    private var measuring = false
    private var planningRoute = false
    private var routeLine: Polyline? = null
    val routePts = mutableListOf<GeoPoint>()
    val routeMarkers = mutableListOf<Marker>()


    /** ---------- Offline map download --------------------------------- */
    private var dlTask: CacheManager.CacheManagerTask? = null

    /** ---------- เตือนเมื่อเข้าใกล้จุดอันตราย ---------- */
    private val dangerAlerted = HashMap<Long, Long>()   // wpId -> เวลาที่เตือน (เตือนซ้ำทุก 10 นาที)
    val STATUS_LABELS: LinkedHashMap<String, String>     // รหัสสถานะ -> ข้อความที่แสดง
    private val zoneInside: HashSet<String>              // cid ของโซนที่อยู่ข้างในตอนนี้
    private fun checkDanger(loc: Location) {
        val now = System.currentTimeMillis()
        val me = GeoPoint(loc.latitude, loc.longitude)
        for (w in db.waypoints()) {
            if (w.cat != 3) continue                       // cat 3 = จุดอันตราย
            val d = me.distanceToAsDouble(GeoPoint(w.lat, w.lon))
            if (d < 100) {                                 // ภายใน 100 ม.
                val last = dangerAlerted[w.id] ?: 0L
                // A missing entry counts as 0, so the first approach to a danger point always
                // alerts.
                if (now - last > 600_000) {                // เตือนซ้ำได้ทุก 10 นาที
                    dangerAlerted[w.id] = now
                    vibrate(); vibrate()
                    toast("⚠ เข้าใกล้จุดอันตราย: ${w.name} (${d.toInt()} ม.)")
                }
            }
        }

        // --- โซนอันตราย (cmd type="zone") ---
        // "อยู่ในโซน" รองรับทั้งวงกลม และ polygon (ตรวจจุดอยู่ในรูปหลายเหลี่ยม)
        // เตือนเมื่อเข้า / บอกเมื่อออก
        val zones = TeamState.commands.filter { it.type == "zone" }
        val liveZ = zones.map { it.cid }.toSet()
        // Drops cids of zones no longer sent, so a zone that is removed and later sent again
        // alerts again on entry, and gets no exit toast.
        zoneInside.retainAll(liveZ)                        // ลบโซนที่ไม่มีแล้วออก
        for (c in zones) {
            // A polygon needs at least 3 points. Otherwise it falls back to a circle around
            // lat/lon, using 100 m when radius is 0 or less.
            val inside = if (c.shape == "poly" && c.pts.size >= 3) {
                pointInPoly(loc.latitude, loc.longitude, c.pts)   // polygon — อยู่ในรูป = อันตราย
            } else {
                me.distanceToAsDouble(GeoPoint(c.lat, c.lon)) <= (if (c.radius > 0) c.radius else 100.0)
            }
            if (inside) {
                // add returns false while already inside, so only the outside-to-inside change
                // alerts.
                if (zoneInside.add(c.cid)) {               // เข้า "ครั้งแรก" เท่านั้น
                    vibrate(); vibrate(); speak("เตือน เข้าเขตอันตราย ${c.name}")
                    runOnUiThread {
                        toast("⛔ เข้าเขตอันตราย: ${c.name}")
                        // Any exception while building or showing the dialog is dropped, so the
                        // toast still shows.
                        try {
                            AlertDialog.Builder(this)
                                .setTitle("⛔ เข้าเขตอันตราย/หวงห้าม")
                                .setMessage((c.name.ifBlank { "เขตอันตราย" }) + "\n\nระวังตัว — แจ้ง ศปก. หากจำเป็น")
                                .setPositiveButton("รับทราบ", null).show()
                        } catch (_: Exception) {}
                    }
                }
                // ยังอยู่ในโซน → เงียบไว้ (ไม่เตือนซ้ำระหว่างอยู่ข้างใน)
            } else if (zoneInside.remove(c.cid)) {
                runOnUiThread { toast("✅ ออกจากเขต: ${c.name}") }
            }
        }
    }

    fun silentMode(): Boolean = prefs.getBoolean("silent", false)

    // --- แจ้ง "สถานะ" ให้ ศปก. (รายการสุดท้าย = ล้างสถานะ) ---
    fun showStatusDialog() {
        if (!TeamState.sharing) { toast("ต้องเข้าร่วมทีมก่อน"); return }
        val codes = STATUS_LABELS.keys.toList()
        // codes and labels come from the same LinkedHashMap, so the indices line up. The extra
        // last item has no code, and getOrElse sends an empty code for it.
        val items = (STATUS_LABELS.values.toList() + "↩ ล้างสถานะ").toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle("แจ้งสถานะให้ ศปก.")
            .setMenuItems(items) { _, idx -> sendStatus(codes.getOrElse(idx) { "" }) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun vibrate() {
        // Silent mode suppresses vibration only. Vibrator errors are ignored.
        if (silentMode()) return
        try {
            val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator
            vib.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {}
    }

    fun enterRoutePlanning() {
        if (planningRoute) { toast("อยู่ในโหมดวางเส้นทางแล้ว — แตะแผนที่เพื่อวางจุด"); return }
        stopNavigation(true)   // ปิดการนำทางเก่าก่อน
        if (measuring) { measuring = false; clearMeasure() }
        planningRoute = true
        routePts.clear()
        updateRoutePreview()
        toast("แตะแผนที่วางจุดเช็คตามลำดับ จุดสุดท้าย = ปลายทาง")
    }

    private fun addRouteMarker(p: GeoPoint, n: Int) {
        val m = Marker(b.map).apply {
            position = p
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            setTextIcon(" $n ")
            // Returning true consumes the tap, so the numbered marker opens no info window.
            setOnMarkerClickListener { _, _ -> true }   // กดแล้วไม่เลือกหมุดบนแผนที่
        }
        routeMarkers.add(m)
        b.map.overlays.add(m)
    }

    fun updateRoutePreview() {
        // The line is created and added to the overlays once. exitRoutePlanning nulls it so the
        // next preview builds a new one.
        if (routeLine == null) {
            routeLine = Polyline(b.map).apply {
                outlinePaint.color = Color.parseColor("#7B1FA2")
                outlinePaint.strokeWidth = 6f
                outlinePaint.pathEffect = DashPathEffect(floatArrayOf(16f, 12f), 0f)  // เส้นประ
            }
            b.map.overlays.add(routeLine)
        }
        routeLine!!.setPoints(routePts.toList())
        // หลอดบอกระยะสด
        var total = 0.0
        // Sums consecutive legs, so legs of 200 m and 300 m show 500 m. With fewer than 2 points
        // the total stays 0.
        for (i in 1 until routePts.size) total += routePts[i - 1].distanceToAsDouble(routePts[i])
        showStatus(
            if (routePts.isEmpty())
                "🚩 แตะแผนที่วางจุดเช็คตามลำดับ — เสร็จแล้วแตะแถบนี้"
            else
                "🚩 จุดเช็ค ${routePts.size} จุด | ระยะ ${fmtDist(total)} | แตะแถบนี้เพื่อเริ่มนำทาง"
        )
        b.map.invalidate()
    }

    fun exitRoutePlanning(clearAll: Boolean) {
        planningRoute = false
        // Remove and null the line together, otherwise updateRoutePreview would keep the stale
        // reference off the map.
        routeLine?.let { b.map.overlays.remove(it) }; routeLine = null
        if (clearAll) {
            clearRouteMarkers()
            // While track recording runs, the status bar goes back to the track readout instead of
            // hiding.
            if (!TrackState.running) hideStatus() else onTrackUpdate()
        }
        b.map.invalidate()
    }

    private fun clearRouteMarkers() {
        for (m in routeMarkers) b.map.overlays.remove(m)
        routeMarkers.clear(); routePts.clear()
    }

    private fun compass16(brg: Double): String {
        val names = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
        // Expects a bearing from 0 up to 360. Adding half a sector centres each of the 16 names on
        // its direction: 350° gives (361.25 / 22.5) = 16, and 16 % 16 = 0 is N; 12° gives 1, NNE.
        return names[(((brg + 11.25) / 22.5).toInt()) % 16]
    }

    fun showDownloadDialog() {
        // ชั้น offline ใช้ไฟล์ .mbtiles — ไม่ดาวน์โหลด
        if ((prefs.getString("layer", "osm") ?: "osm") == "offline") {
            toast("กำลังใช้ไฟล์ .mbtiles อยู่ — สลับเป็นชั้นแผนที่ออนไลน์ก่อนดาวน์โหลด")
            return
        }
        val bb = b.map.boundingBox
        // Clamped to 1..18 before being used as the lowest download zoom.
        val zNow = b.map.zoomLevelDouble.toInt().coerceIn(1, 18)
        val cm = try {
            CacheManager(b.map)
        } catch (e: Exception) {
            toast("ดาวน์โหลดไม่ได้: ${e.message}"); return
        }
        // ให้เลือกซูมสูงสุด 3 ระดับ + แสดงจำนวนไทล์โดยประมาณ
        val depths = intArrayOf(15, 16, 17)
        val labels = depths.map { z ->
            val n = cm.possibleTilesInArea(bb, minOf(zNow, z), z)
            "ละเอียดถึงซูม $z  (~$n ไทล์)"
        }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle("ดาวน์โหลดแผนที่บริเวณที่เห็นบนจอ\n(ชั้นแผนที่ปัจจุบัน)")
            .setMenuItems(labels) { _, idx -> startDownload(cm, bb, zNow, depths[idx]) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun startDownload(cm: CacheManager, bb: org.osmdroid.util.BoundingBox, zMin: Int, zMax: Int) {
        val msg = TextView(this).apply { setPadding(48, 32, 48, 16); text = "เริ่มดาวน์โหลด…" }
        val dlg = AlertDialog.Builder(this)
            .setTitle("กำลังดาวน์โหลดแผนที่ออฟไลน์")
            .setView(msg)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { _, _ -> dlTask?.cancel(true) }
            .create()
        dlg.show()
        // Progress and completion update views only through runOnUiThread.
        dlTask = cm.downloadAreaAsync(this, bb, zMin, zMax, object : CacheManager.CacheManagerCallback {
            override fun updateProgress(progress: Int, currentZoomLevel: Int, zoomMin: Int, zoomMax: Int) {
                runOnUiThread { msg.text = "ดาวน์โหลดแล้ว $progress ไทล์   (ซูม $currentZoomLevel/$zoomMax)" }
            }
            override fun downloadStarted() = runOnUiThread { msg.text = "กำลังดาวน์โหลด…" }
            override fun setPossibleTilesInArea(total: Int) =
                runOnUiThread { msg.text = "ไทล์ทั้งหมด ≈ $total — กำลังดาวน์โหลด…" }
            override fun onTaskComplete() = runOnUiThread { dlg.dismiss(); toast("ดาวน์โหลดแผนที่บริเวณนี้เรียบร้อย") }
            override fun onTaskFailed(errors: Int) = runOnUiThread { dlg.dismiss(); toast("ดาวน์โหลดไม่ครบ ($errors รายการ) — ตรวจอินเทอร์เน็ต") }
        })
    }

}
