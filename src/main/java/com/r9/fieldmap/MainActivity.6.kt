package com.r9.fieldmap

import android.content.Intent
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    lateinit var prefs: SharedPreferences
    private var myLoc: MyLocationNewOverlay? = null
    var gridOverlay: GridOverlay? = null
    val overlayInfos: MutableList<MapOverlayInfo> = ArrayList()
    val mbLayers: MutableList<MbLayerInfo> = ArrayList()
    var nightMode = false
    // ── นำทาง ─────────
    private var navTarget: GeoPoint? = null
    private var autoNavTrack = false
    private var navName = ""
    // ── วางแผนเส้นทาง ─────
    private var planningRoute = false
    val routePts: MutableList<GeoPoint> = ArrayList()
    // ── วัดระยะ (แตะหลายจุด) + วัดพื้นที่ (sub-mode) ──
    private var measuring = false
    private var areaMeasuring = false
    private val areaPts: MutableList<GeoPoint> = ArrayList()
    val STATUS_LABELS: LinkedHashMap<String, String>

    /**
     * ตั้งค่าปุ่มบนแผนที่ เมนู และกล่องโต้ตอบของแต่ละปุ่ม
     */
    private fun setupButtons() {
        // 🎯 ตำแหน่งเรา
        b.fabLocate.setOnClickListener {
            if (!hasLocPerm()) { requestPerms(); return@setOnClickListener }
            enableMyLocation()
            // enableMyLocation() can still leave myLoc null, and in that case the tap does
            // nothing.
            val ml = myLoc ?: return@setOnClickListener
            if (ml.isFollowLocationEnabled) {
                ml.disableFollowLocation(); toast(getString(R.string.follow_off))
            } else {
                ml.enableFollowLocation()
                // myLocation is null until the first fix arrives. Following is still switched on,
                // but the map only pans if a fix already exists.
                ml.myLocation?.let { b.map.controller.animateTo(it) }
                toast(getString(R.string.follow_on))
            }
        }

        // 🗂 แผนที่ + เลเยอร์ + แผนที่นำเข้าอื่น ๆ
        b.fabLayers.setOnClickListener {
            // ── เมนูเดียว รวม "เลือกแผนที่" + "เลเยอร์เสริม" + ตัวเลือกอื่น ๆ ──
            val labels = ArrayList<String>()
            // labels and actions are parallel lists, and the menu's tapped index i runs
            // actions[i]. Adding every entry through add() keeps both lists the same length and
            // order, so the order of the add() calls is the order shown in the menu.
            val actions = ArrayList<() -> Unit>()
            fun add(label: String, act: () -> Unit) { labels.add(label); actions.add(act) }

            // ── แผนที่ ──
            add("OSM มาตรฐาน") { setMapStyle(MapStyle.OSM_STANDARD) }
            add("ภูมิประเทศ (OpenTopoMap)") { setMapStyle(MapStyle.OPEN_TOPO) }
            add("ดาวเทียม (Esri)") { setMapStyle(MapStyle.ESRI_SATELLITE) }
            // แหล่งแผนที่ที่ผู้ใช้เพิ่มเอง
            customSources().forEachIndexed { ci, p -> add("🌐 ${p.first}") { setCustomMapStyle(ci) } }

            // ── เลเยอร์ ──
            for (ml in mbLayers) {
                add("🗺 ${ml.name}${if (ml.visible) "  ✓ (แสดงอยู่)" else ""}") { toggleMbLayer(ml) }
            }

            add("แผนที่ออฟไลน์ (.mbtiles)") { showImportMbtiles() }
            add("➕ นำเข้าไฟล์แผนที่ออฟไลน์") { showAddLayersHub() }
            add("⬇ ดาวน์โหลดพื้นที่นี้ไว้ใช้ออฟไลน์") { startBboxDownload() }
            add("🗺 นำเข้าแผนที่ซ้อน GeoTIFF (.tif)") { importGeoTiffAsLayer() }
            add("จัดการแผนที่ซ้อนแบบภาพ (${overlayInfos.size})") { showManageOverlays() }
            add("🗂 จัดการเลเยอร์ถาวร (${mbLayers.size})") { showManageLayers() }
            // The label reflects the grid state when the menu opens. If gridOverlay is null the
            // entry shows "off" and tapping it does nothing.
            add(if (gridOverlay?.isEnabled == true) "กริด MGRS: เปิด ✓" else "กริด MGRS: ปิด") {
                val g = gridOverlay ?: return@add
                g.isEnabled = !g.isEnabled
                b.map.invalidate()
                toast(if (g.isEnabled) "ขีด MGRS 100 km (เห็นทั้งระดับซูม)" else "ปิดขีด MGRS")
            }
            add("⛰ โหลดข้อมูลความสูง (DEM) บริเวณนี้") { downloadDemOffline() }

            // ── ตัวเลือกอื่น ──
            add("➕ เพิ่ม/จัดการชั้นแผนที่จาก URL") { showAddCustomMapUrl() }
            // ── นำทาง + ตัวเลือกอื่น ──
            add(
                if (Router.isAvailable(this)) "🚗 นำเข้ากราฟถนนใหม่ (มีแล้ว ✓)"
                else "🚗 นำเข้ากราฟถนน (นำทางตามถนน)"
            ) { setupOnlineRouter() }
            add(if (prefs.getBoolean("crosshair", true)) "✛ กากบาทกลางจอ: เปิด ✓"
                else "✛ กากบาทกลางจอ: ปิด") {
                // The current value is read again at tap time rather than taken from the label, so
                // the toggle is always the inverse of what is stored. The default is true in every
                // read.
                val nv = !prefs.getBoolean("crosshair", true)
                prefs.edit().putBoolean("crosshair", nv).apply()
                applyCrosshair(nv)
            }

            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.layers)
                .setMenuItems(labels.toTypedArray()) { _, i -> actions[i]() }
                .show()
        }

        // ── แถบสถานะ: แตะ = เมนูวางเส้นทาง / หยุดนำทาง ──
        b.statusBar.setOnClickListener {
            // There is no else branch, so a tap does nothing unless a route is being planned or a
            // navigation target is set. Route planning is checked first.
            when {
                planningRoute -> {
                    val items = arrayOf("▶ เริ่มนำทางตามจุดเช็ค (${routePts.size} จุด)", "ถอนจุดล่าสุด", "ยกเลิกการวางเส้นทาง")
                    androidx.appcompat.app.AlertDialog.Builder(this).setTitle("เส้นทางนำทาง (จุดสุดท้าย = ปลายทาง)")
                        .setMenuItems(items) { _, which ->
                            when (which) {
                                0 -> commitRoute()
                                // The isNotEmpty guard keeps an undo on an empty route from
                                // throwing. The status line is refreshed either way.
                                1 -> { if (routePts.isNotEmpty()) routePts.removeAt(routePts.size - 1); refreshRouteStatus() }
                                2 -> exitRoutePlanning(true)
                            }
                        }.setNegativeButton(R.string.close, null).show()
                }
                navTarget != null -> androidx.appcompat.app.AlertDialog.Builder(this)
                    .setMessage("หยุดนำทาง?")
                    .setPositiveButton("หยุด") { _, _ -> stopNavigation() }
                    .setNegativeButton(R.string.cancel, null).show()
            }
        }

        // 📏 วัดระยะ / พื้นที่
        b.fabMeasure.setOnClickListener {
            // กำลังวางเส้นทาง → ยกเลิกการวางเส้นทางก่อนวัดระยะ
            if (planningRoute) exitRoutePlanning(true)
            // Area measuring takes precedence. A tap only cancels it and returns, leaving the
            // distance-measuring flag untouched.
            if (areaMeasuring) { // กำลังวัดพื้นที่อยู่ → แตะอีกที = ยกเลิก/หยุด
                areaMeasuring = false; areaPts.clear()
                // While a track is recording, the status bar goes back to showing track progress
                // instead of being hidden.
                if (!TrackState.running) hideStatus() else onTrackUpdate()
                return@setOnClickListener
            }
            measuring = !measuring
            if (measuring) {
                showStatus("โหมดวัดระยะ: แตะแผนที่เพื่อเพิ่มจุด")
            } else {
                clearMeasure()
                if (!TrackState.running) hideStatus() else onTrackUpdate()
            }
        }
        // 🔎 แปลงพิกัด / ไปยังพิกัด
        b.fabSearch.setOnClickListener { showCoordConverter() }
        // 🎙 PTT (กดค้าง = เริ่ม · ปล่อย = หยุด)
        b.fabPtt.setOnTouchListener { v, ev ->
            when (ev.action) {
                // Returning true for ACTION_DOWN is what lets this view receive the later
                // ACTION_UP or ACTION_CANCEL.
                android.view.MotionEvent.ACTION_DOWN -> { pttStart(); true }
                // CANCEL also stops PTT, so a gesture taken over by a parent view cannot leave it
                // running. performClick() keeps accessibility click handling working with a custom
                // touch listener.
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> { pttStop(); v.performClick(); true }
                else -> false
            }
        }

        b.fabCompass.setOnClickListener { toggleHeadingUp() }
        b.fabCompass.setOnLongClickListener { toggleCompass(); true }
        b.compassClose.setOnClickListener { hideCompassPanel() }
        // 📍 + = เพิ่มจุดหมายกลางจอ | กดค้าง = เปิดแปลงพิกัด
        b.pinChip.setOnClickListener {
            val c = b.map.mapCenter
            showAddWaypoint(GeoPoint(c.latitude, c.longitude))
        }
        b.pinChip.setOnLongClickListener {
            val c = b.map.mapCenter
            showCoordConverter(GeoPoint(c.latitude, c.longitude))   // กดค้าง = แปลงพิกัด
            true
        }
        applyCrosshair(prefs.getBoolean("crosshair", true))         // กากบาทกลางจอ
        applyLogo()
        // 🛑 หยุดนำทาง
        b.fabStopNav.setOnClickListener {
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("หยุดนำทาง?")
                .setMessage("หยุดนำทางไป $navName" +
                    if (autoNavTrack) "\n(เส้นทางที่เดินมาถูกบันทึกเก็บไว้ให้แล้ว)" else "")
                .setPositiveButton("หยุดนำทาง") { _, _ -> stopNavigation() }
                .setNegativeButton(R.string.cancel, null).show()
        }

        // 🚶 บันทึกเส้นทาง: แตะ = เริ่มบันทึก · แตะอีกที = เมนู หยุด / นำทางย้อนกลับ
        b.fabTrack.setOnClickListener {
            if (TrackState.running) {
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("กำลังบันทึก (${TrackState.pointCount} จุด, ${fmtDist(TrackState.distanceM)})")
                    .setMenuItems(arrayOf("หยุดบันทึกเส้นทาง", "↩ นำทางย้อนกลับไปจุดเริ่มต้น")) { _, which ->
                        when (which) {
                            0 -> {
                                // This undoes the service start and keep-screen-on flag set when
                                // recording began.
                                stopService(Intent(this, TrackService::class.java))
                                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            }
                            1 -> navigateBackToStart()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null).show()
            } else {
                // Location permission is required before the foreground tracking service is
                // started. Without it the tap only requests permissions.
                if (!hasLocPerm()) { requestPerms(); return@setOnClickListener }
                // The default track name uses the pattern "d MMM HH:mm" with a Thai locale, so
                // month abbreviations come out in Thai.
                val name = "เส้นทาง " + SimpleDateFormat("d MMM HH:mm", Locale("th")).format(Date())
                ContextCompat.startForegroundService(this,
                    Intent(this, TrackService::class.java).putExtra("name", name))
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)  // จอไม่ดับขณะเดิน
                toast("เริ่มบันทึกเส้นทาง")
                promptBatteryIfNeeded()
            }
        }

        // 🆘 SOS — แตะหรือกดค้าง = onSosPressed()
        b.fabSos.setOnClickListener { onSosPressed() }
        // Returning true consumes the long press, so onSosPressed() runs once rather than again
        // through the click listener.
        b.fabSos.setOnLongClickListener { onSosPressed(); true }

        // ⋯ เพิ่มเติม — รวมฟังก์ชันอื่น ๆ ไว้ในเมนูเดียว
        b.fabMore.setOnClickListener {
            val labels = ArrayList<String>(); val actions = ArrayList<() -> Unit>()
            fun add(label: String, act: () -> Unit) { labels.add(label); actions.add(act) }

            add("🚩 วางเส้นทางนำทาง (จุดเช็ค)") { beginRoutePlanning() }
            add("🎯 เครื่องมือแผนที่ทหาร") { showMilTools() }
            add(if (TeamState.sharing) "👥 ทีม: ออนไลน์ (${TeamState.members.size}) ✓" else "👥 ทีม — เห็นตำแหน่งกัน") { showTeamMenu() }
            add(if (TeamState.sharing) "💬 แชททีม (${TeamState.chat.size})" else "💬 แชททีม") {
                if (TeamState.sharing) showTeamChat() else toast("เข้าห้อง 'ทีม' ก่อน เพื่อใช้แชท")
            }
            // สถานะ — เฉพาะตอนอยู่ในห้องทีม
            if (TeamState.sharing) {
                // A status key with no entry in STATUS_LABELS yields null, and the item then shows
                // the "report status" prompt instead.
                val stNow = STATUS_LABELS[TeamState.status]
                add(if (stNow != null) "📍 สถานะ: $stNow (แตะเปลี่ยน)" else "📍 แจ้งสถานะให้ ศปก.") { showStatusPicker() }
                add("📷 ถ่ายรูปส่ง ศปก. (แนบพิกัด)") { cameraShortcut() }
            }
            add(if (silentMode()) "🔇 โหมดเงียบ: เปิด ✓ (ปิดเสียง/สั่น)" else "🔊 โหมดเงียบ: ปิด") {
                val on = toggleSilentMode(); toast(if (on) "เงียบแล้ว — ไม่เสียง/สั่น" else "กลับเป็นเสียง/สั่น")
            }
            // The team-related entries (status, photo, leave) appear only while TeamState.sharing
            // is true, so menu indexes shift with that state. That is why actions are matched by
            // list position, not by fixed numbers.
            if (TeamState.sharing) add("🚪 ออกจากทีม (หยุดแชร์ตำแหน่ง)") { stopTeamShare(); toast("ออกจากทีมแล้ว") }
            add("หมุดทั้งหมด") { showMarkerList() }
            add("📁 โฟลเดอร์พิกัด") { showWpFolders() }
            add("เส้นทางที่บันทึก") { showTrackList() }
            add("แปลงพิกัด / ไปยังพิกัด") { showCoordConverter() }
            add("📊 สถานะ GPS / สถิติ") { showGpsStatus() }
            add("☀ ดวงอาทิตย์–ดวงจันทร์") { showSunMoon() }
            add(if (nightMode) "🌙 โหมดกลางคืน: เปิด ✓" else "🌙 โหมดกลางคืน: ปิด") { showNightModePrompt() }
            add("📤 แชร์ตำแหน่งฉัน") { shareMyLocation() }
            add("📥 นำเข้าพิกัด/ข้อมูล (CSV · GPX · KML · KMZ)") { showImportMenu() }
            add("📤 ส่งออกหมุดทั้งหมด (GPX · KML · KMZ)") { showExportMenu() }
            add("💾 สำรอง / กู้ข้อมูล") { showBackupMenu() }
            add(if (isIgnoringBattery()) "⚙ ทำงานพื้นหลัง ✓" else "⚙ ทำงานพื้นหลัง (ควรตั้งค่า!)") { promptBatteryIfNeeded() }
            add("🚪 ออกจากแอป") { showExitPrompt() }

            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.more)
                .setMenuItems(labels.toTypedArray()) { _, i -> actions[i]() }
                .show()
        }

        // ⊕ แตะแถบพิกัด → สลับรูปแบบพิกัด (3 แบบ)
        b.coordBar.setOnClickListener {
            // The coordinate mode cycles through 0, 1 and 2. For example, a stored 2 becomes (2 +
            // 1) % 3 = 0. The stored value starts at 0 when absent.
            val mode = (prefs.getInt("coordmode", 0) + 1) % 3
            prefs.edit().putInt("coordmode", mode).apply()
            updateCoordBar()
        }
    }

}
