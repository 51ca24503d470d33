package com.r9.fieldmap

import android.content.Intent
import android.graphics.Color
import android.graphics.DashPathEffect
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding

    private var myLoc: MyLocationNewOverlay? = null
    private var roseOverlay: CompassRoseOverlay? = null

    private var navTarget: GeoPoint? = null
    private var lastOffRouteBuzz = 0L

    var gotoMarker: Marker? = null

    private fun showPointOnMap(p: GeoPoint) {
        // Only one search pin is kept on the map.
        gotoMarker?.let { b.map.overlays.remove(it) }
        val m = Marker(b.map).apply {
            position = p
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            title = "พิกัดที่ค้นหา"
            icon = roundPinIcon(0xFFFF3D00.toInt())
            setOnMarkerClickListener { marker, _ ->
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("พิกัดที่ค้นหา  ${fmtCoord(marker.position)}")
                    .setMenuItems(arrayOf("นำทางไปจุดนี้", "ลบหมุดชั่วคราว")) { _, which ->
                        when (which) {
                            0 -> startNavigation(marker.position, "พิกัดที่ค้นหา")
                            1 -> { gotoMarker = null; b.map.overlays.remove(marker); toast("ลบหมุดแล้ว") }
                        }
                    }
                    .setNegativeButton(R.string.close, null)
                    .show()
                // Returning true consumes the tap so the default info window does not open.
                true
            }
        }
        gotoMarker = m
        b.map.overlays.add(gotoMarker)
        b.map.controller.setZoom(17.0)
        b.map.controller.animateTo(p)
    }

    // ── นำทางไปจุด (bearing + ระยะ + เส้นลูกศร) ──
    private var navLine: Polyline? = null
    @Volatile private var compassLowAcc = false // แม่เหล็ก low/unreliable → เข็มหมุนไม่ตรง (บอกผู้ใช้)
    private var roadRoutePolyline: Polyline? = null // เส้นทางถนนบนแผนที่
    private var autoNavTrack = false // นำทาง → เปิดบันทึกเส้นทางอัตโนมัติ (หยุดนำทางแล้วค่อยหยุดเทรค)
    private var headingUp = false
    private var arrivedNotified = false

    // ── นำทางหลายจุด ──
    private val navQueue = mutableListOf<GeoPoint>()
    private var navIdx = 0
    private var navName = ""

    // คำสั่งเสียงเลี้ยวต่อเลี้ยว — navInstr[i] = คำสั่งเลี้ยวเมื่อถึงจุดที่ i
    private var navInstr: List<String> = emptyList()
    private var navAnnouncedIdx = -1
    private var tipOverlay: TargetTipOverlay? = null // ลูกศรชี้ไปจุดนำทาง
    private var navPath: List<GeoPoint> = emptyList() // เส้นถนนทั้งสาย สำหรับเช็คนอกเส้นทาง

    /**
     * One listener instance, so removeUpdates in stopNavigation can unregister it.
     */
    private val navListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) = onNavLocation(loc)
        @Deprecated("")
        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
    }

    /**
     * นำทางไปพิกัดเดียว
     */
    fun startNavigation(target: GeoPoint, name: String) {
        startNavigation(listOf(target), name)
    }

    /**
     * เริ่มนำทางตาม "คิว" — listen GPS, ข้ามจุดเมื่อใกล้ <20ม.
     * points.size > 1 = เส้นทางหลายจุด
     * fullPath: เส้นทางทั้งสาย ไว้เช็ค "นอกเส้นทาง", instr: คำสั่งเสียงเลี้ยวต่อเลี้ยว
     */
    private fun startNavigation(points: List<GeoPoint>, name: String,
        fullPath: List<GeoPoint> = points,
        instr: List<String> = emptyList()) {
        if (points.isEmpty()) return
        if (!hasLocPerm()) { requestPerms(); return }
        // Silent, with markers kept, so a restart neither toasts nor removes the route pins of the
        // new route.
        stopNavigation(silent = true, keepMarkers = true)
        navQueue.clear(); navQueue.addAll(points)
        // Copied so later changes to the caller's list do not move the off-route check.
        navPath = fullPath.toList()
        navInstr = instr; navAnnouncedIdx = -1
        navIdx = 0; arrivedNotified = false; navTarget = navQueue[0]
        navName = name

        enableMyLocation()
        myLoc?.enableFollowLocation()

        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 2f, navListener)
        } catch (e: Exception) {
            // Reset the target and queue so onNavLocation and stopNavigation treat navigation as
            // not running.
            toast("เปิด GPS ไม่ได้: ${e.message}"); navTarget = null; navQueue.clear(); return
        }

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        b.fabStopNav.visibility = View.VISIBLE

        // นำทาง → เริ่มบันทึก "เส้นทาง" อัตโนมัติ (หยุดนำทางแล้วค่อย auto-stop) ไม่ยุ่งถ้ากำลังเทรคอยู่
        if (!TrackState.running) {
            try {
                val tn = "นำทาง $name " + SimpleDateFormat("d MMM HH:mm", Locale("th")).format(Date())
                ContextCompat.startForegroundService(this,
                    Intent(this, TrackService::class.java).putExtra("name", tn))
                autoNavTrack = true
                toast("● เริ่มบันทึกเส้นทางอัตโนมัติ")
            } catch (_: Exception) { /* นำทางต่อแบบไม่บันทึก */ }
        }

        // The final point is the destination, so three points give two checkpoints.
        val cpTxt = if (points.size > 1) " (จุดเช็ค ${points.size-1} จุด)" else ""
        showStatus("🧭 นำทางไป $navName$cpTxt — รอสัญญาณ GPS…")
        // ใช้ตำแหน่งปัจจุบัน (หรือตำแหน่งล่าสุดที่รู้) อัปเดตการนำทางทันที
        val fix = myLoc?.myLocation?.let { GeoPoint(it.latitude, it.longitude) }
            ?: if (hasLocPerm()) try { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }
                    catch (_: SecurityException) { null }?.let { GeoPoint(it.latitude, it.longitude) } else null
        // Build a Location from the last known fix so the status and compass update before the
        // first GPS callback.
        if (fix != null) onNavLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = fix.latitude; longitude = fix.longitude })
        toast("เริ่มนำทางออฟไลน์ — แตะแถบสถานะด้านบนเพื่อหยุด")
    }

    private fun stopNavigation(silent: Boolean = false, keepMarkers: Boolean = false) {
        // Nothing is running, so only the markers may need clearing.
        if (navTarget == null && navQueue.isEmpty()) {
            if (!keepMarkers) clearRouteMarkers()
            return
        }
        lm.removeUpdates(navListener)
        roseOverlay?.run {
            targetBearing = null; distText = ""
            // In heading-up mode the rose stays shown; only the target is cleared.
            if (!headingUp) { enabledRose = false; center = null }
        }
        tipOverlay?.run { targetBearing = null; distM = Double.MAX_VALUE }
        b.fabStopNav.visibility = View.GONE
        // หยุดนำทาง → หยุดบันทึกเส้นทางอัตโนมัติ (เฉพาะตัวที่เราเริ่มเอง) เก็บไฟล์ไว้กดอ่านที่ปุ่ม 🛤
        if (autoNavTrack) {
            autoNavTrack = false
            try { stopService(Intent(this, TrackService::class.java)) } catch (_: Exception) {}
            if (!silent) toast("💾 บันทึกเส้นทางการนำทางเก็บไว้แล้ว (ดูได้ที่ปุ่ม 🛤)")
        }
        navTarget = null; navQueue.clear(); navPath = emptyList(); navIdx = 0
        navLine?.let { b.map.overlays.remove(it) }; navLine = null
        roadRoutePolyline?.let { b.map.overlays.remove(it) }; roadRoutePolyline = null
        navInstr = emptyList()
        b.compassView.targetBearing = null
        b.compassView.targetText = null
        if (!keepMarkers) clearRouteMarkers()
        // The screen stays on while a track is still recording.
        if (!TrackState.running) window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideStatus()
        // Give the status bar back to the running track.
        if (TrackState.running) onTrackUpdate()
        b.map.invalidate()
        if (!silent) toast("หยุดนำทางแล้ว")
    }

    /** ชื่อจุด i ในคิว: จุดสุดท้าย = ชื่อปลายทาง, จุดก่อนหน้า = "จุดเช็คที่ N" ให้รู้เป้าหมาย */
    private fun navPointName(i: Int) =
        if (i == navQueue.size - 1) navName else "จุดเช็คที่ ${i + 1}"

    private fun onNavLocation(loc: Location) {
        if (navQueue.isEmpty()) return
        val cur = GeoPoint(loc.latitude, loc.longitude)
        var target = navQueue[navIdx]
        var dist = cur.distanceToAsDouble(target)

        // ใกล้จุดปัจจุบัน <20ม. → จุดเช็ค"ถึงแล้ว" (สั่น+แจ้ง) ค่อยข้ามไปจุดถัดไป
        // จุดสุดท้าย → จบที่ arrived ด้านล่าง (ไม่ข้าม)
        while (dist < 20.0 && navIdx < navQueue.size - 1) {
            vibrate()
            navIdx++; navTarget = navQueue[navIdx]; target = navQueue[navIdx]
            dist = cur.distanceToAsDouble(target)
            if (navInstr.isNotEmpty()) {
                navInstr.getOrNull(navIdx)?.takeIf { it.isNotBlank() }?.let {
                    speak(it); navAnnouncedIdx = navIdx
                }
            } else {
                toast("✓ ถึง${navPointName(navIdx - 1)} → มุ่งหน้า${navPointName(navIdx)}")
            }
        }
        // คำสั่งเลี้ยวส่งเสียง turn-by-turn เมื่อ GPS ใกล้"จุดเลี้ยวข้างหน้า" (<130ม.)
        if (navInstr.isNotEmpty() && navAnnouncedIdx != navIdx && dist < 130.0 && navIdx < navQueue.size - 1) {
            navInstr.getOrNull(navIdx)?.takeIf { it.isNotBlank() }?.let {
                speak("อีก ${dist.toInt()} เมตร $it"); navAnnouncedIdx = navIdx
            }
        }

        // Brings any bearing into [0, 360), for example -90 becomes 270.
        val bearing = (cur.bearingTo(target) + 360.0) % 360.0

        // เส้นลูกศรสีส้ม (GPS FIX → เป้าหมายจุดปัจจุบัน → ... → ปลาย) แสดงทั้งสาย ไม่ใช่แค่แต่ละ segment
        if (navLine == null) {
            navLine = Polyline(b.map).apply {
                outlinePaint.color = Color.parseColor("#FF6D00")
                outlinePaint.strokeWidth = 9f
                outlinePaint.pathEffect = DashPathEffect(floatArrayOf(24f, 16f), 0f)
            }
            b.map.overlays.add(navLine)
        }
        // Rebuilt on every fix from the current position through all points not yet reached.
        navLine!!.setPoints(buildList { add(cur); for (i in navIdx until navQueue.size) add(navQueue[i]) })

        // ระยะรวมที่เหลือทั้งเส้น (ปัจจุบัน → จุดเช็ค → … → ปลาย)
        var remainDist = dist
        // Adds the legs between the remaining points, for example 200 m to the target plus legs of
        // 300 m and 500 m gives 1000 m.
        for (i in navIdx until navQueue.size - 1) remainDist += navQueue[i].distanceToAsDouble(navQueue[i + 1])
        val isLast = navIdx == navQueue.size - 1
        val recTag = if (TrackState.running) "  ●REC" else ""
        // นอกเส้นทางถนน: เช็คนำทางทำงาน ระยะเราถึงเส้น polyline ทั้งสาย > 60ม. → เตือน (กันหลง)
        val offRouteTxt = run {
            var off = 0.0; var warn = ""
            // A distance to a line needs at least two points; otherwise no off-route warning is
            // shown.
            if (navPath.size >= 2) {
                off = GeoMath.distToPolylineM(cur.latitude, cur.longitude,
                    navPath.map { CoordUtil.LL(it.latitude, it.longitude) })
                if (off > 60.0) {
                    warn = "  ⚠นอกเส้น ${off.toInt()}ม."
                    val now = System.currentTimeMillis()
                    // Buzz at most once every 30 seconds while off route; the double vibrate marks
                    // this warning apart from a checkpoint.
                    if (now - lastOffRouteBuzz > 30_000) { lastOffRouteBuzz = now; vibrate(); vibrate() }
                }
            }
            warn
        }
        // Arrival uses 15 m, tighter than the 20 m checkpoint skip, and notifies only once per
        // navigation.
        val status = if (isLast && dist < 15.0) {
            if (!arrivedNotified) { arrivedNotified = true; vibrate()
                if (navInstr.isNotEmpty()) speak("ถึงจุดหมายแล้ว") }
            "🧭 ถึงปลายทางแล้ว — $navName$recTag"
        } else {
            // 83.3 m per minute is about 5 km/h walking, so 1000 m gives 12 minutes. It is at
            // least 1 so the ETA never reads 0.
            val eta = (remainDist / 83.3).toInt().coerceAtLeast(1) // ~5กม./ชม.
            val seg = if (navQueue.size > 1) "[${navIdx+1}/${navQueue.size}] " else ""
            val total = if (navQueue.size > 1 && !isLast) " | เหลือรวม ${fmtDist(remainDist)}" else ""
            "🧭 $seg${navPointName(navIdx)}  ${fmtDist(dist)}  ทิศ ${bearing.toInt()}° ${compass16(bearing)}$total  ~$eta นาที$offRouteTxt$recTag"
        }
        showStatus(status)
        b.compassView.targetBearing = bearing.toFloat()
        b.compassView.targetText = "🎯 ${navPointName(navIdx)}  ${fmtDist(dist)}  Az ${bearing.toInt()}°"
        roseOverlay?.run { center = GeoPoint(loc.latitude, loc.longitude); targetBearing = bearing.toFloat(); distText = fmtDist(dist); lowAccuracy = compassLowAcc; enabledRose = true }
        tipOverlay?.run { center = selfDrawPoint(); targetBearing = bearing.toFloat(); distM = dist }
        updateDeclination(loc.latitude, loc.longitude, loc.altitude)
        ensureSensor()
        checkDanger(loc)
        b.map.invalidate()
    }
}
