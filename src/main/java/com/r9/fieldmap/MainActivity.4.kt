package com.r9.fieldmap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.LocationManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay

class MainActivity : AppCompatActivity(), MapEventsReceiver {
    lateinit var b: ActivityMainBinding
    lateinit var db: AppDb
    lateinit var prefs: SharedPreferences
    lateinit var gridOverlay: GridOverlay
    private lateinit var roseOverlay: CompassRoseOverlay
    private var tileProgressDialog: AlertDialog? = null
    private lateinit var tipOverlay: TargetTipOverlay
    val overlayInfos = mutableListOf<MapOverlayInfo>()
    val mbLayers = mutableListOf<MbLayerInfo>()

    private val teamReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onTeamUpdate()
        }
    }

    private val trackReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onTrackUpdate()
        }
    }

    private val tileReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A build still running gets one progress dialog, because a non-null
            // tileProgressDialog blocks a second one. Once the build stops, the MBTiles layers are
            // reconciled instead.
            if (TileBuildState.running && tileProgressDialog == null) showTileProgress()
            else if (!TileBuildState.running) reconcileMbLayers()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("fieldmap", MODE_PRIVATE)

        // osmdroid config
        Configuration.getInstance().apply {
            // Saved osmdroid settings are loaded first, so every value set after this line
            // overrides them.
            load(this@MainActivity, getSharedPreferences("osmdroid", MODE_PRIVATE))
            // OSM tile servers expect an identifying user agent.
            userAgentValue = packageName
            osmdroidBasePath = File(getExternalFilesDir(null), "osmdroid").apply { mkdirs() }
            osmdroidTileCache = File(osmdroidBasePath, "tiles").apply { mkdirs() }
            // 4 × 1024³ = 4,294,967,296 bytes, also beyond Int, hence the 4L. When the cache
            // exceeds this it is trimmed down to the 3800 MB below.
            tileFileSystemCacheMaxBytes = 4L * 1024 * 1024 * 1024   // 4 GB
            tileFileSystemCacheTrimBytes = 3800L * 1024 * 1024      // 3800 MB
            // 1000L keeps this in Long. One year is 31,536,000,000 ms, which is past the Int
            // maximum of 2,147,483,647.
            setExpirationExtendedDuration(1000L * 60 * 60 * 24 * 365)   // ถือว่าหมดอายุ 1 ปี
            setExpirationOverrideDuration(1000L * 60 * 60 * 24 * 365)   // บังคับอายุ cache 1 ปี
            setTileDownloadThreads(8)             // โหลดแผนที่พร้อมกัน 8 เส้น
            setTileDownloadMaxQueueSize(64)
            setTileFileSystemThreads(8)           // อ่าน/เขียน cache ไฟล์ 8 เส้น
            setTileFileSystemMaxQueueSize(64)
            // in-memory tile cache
            setCacheMapTileCount(32)
            setCacheMapTileOvershoot(2)
        }

        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        db = AppDb(this)

        val map = b.map
        map.setMultiTouchControls(true)
        // ปุ่มซูม (+/-): ชิดซ้าย กึ่งกลางแนวตั้ง
        // SHOW_AND_FADEOUT = แสดงแล้วค่อยจางหายไป
        map.zoomController.setVisibility(org.osmdroid.views.CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT)
        // If this placement call fails, the zoom buttons keep their default position.
        try { map.zoomController.display.setPositions(false,
            org.osmdroid.views.CustomZoomButtonsDisplay.HorizontalPosition.LEFT,
            org.osmdroid.views.CustomZoomButtonsDisplay.VerticalPosition.CENTER) } catch (_: Exception) {}
        map.maxZoomLevel = 21.0   // default

        // Zoom and position are stored as Float, so lat/lon keep only about 7 significant digits.
        // The defaults apply until a position has been saved.
        map.controller.setZoom(prefs.getFloat("zoom", 14f).toDouble())
        map.controller.setCenter(GeoPoint(prefs.getFloat("lat", 7.0086f).toDouble(),
            prefs.getFloat("lon", 100.4747f).toDouble()))

        // keep max zoom at 21
        map.addMapListener(object : org.osmdroid.events.MapListener {
            override fun onScroll(e: org.osmdroid.events.ScrollEvent?): Boolean = false
            override fun onZoom(e: org.osmdroid.events.ZoomEvent?): Boolean {
                // อนุญาตซูมถึงระดับ 21 เสมอ
                if (b.map.maxZoomLevel < 20.9) b.map.maxZoomLevel = 21.0
                updateCoordBar()
                return false
            }
        })

        // map events → MapEventsReceiver
        map.overlays.add(MapEventsOverlay(this))

        // rotation gesture (หมุนแผนที่ 2 นิ้ว)
        val rotate = RotationGestureOverlay(map).apply { isEnabled = true }
        map.overlays.add(rotate)

        // scale bar
        val scale = ScaleBarOverlay(map).apply { setAlignBottom(true) }
        // Overlays draw in list order, so each one added later paints over the earlier ones.
        map.overlays.add(scale)

        // compass
        val compassProvider = InternalCompassOrientationProvider(this)
        val compass = CompassOverlay(this, compassProvider, map).apply { enableCompass() }
        map.overlays.add(compass)

        // update the coordinate bar on scroll/zoom
        map.addMapListener(object : org.osmdroid.events.MapListener {
            override fun onScroll(event: org.osmdroid.events.ScrollEvent?): Boolean { updateCoordBar(); return false }
            override fun onZoom(event: org.osmdroid.events.ZoomEvent?): Boolean { updateCoordBar(); return false }
        })

        // grid overlay (พิกัดกริด)
        val grid = GridOverlay(map).apply { isEnabled = prefs.getBoolean("grid", false) }
        map.overlays.add(grid); gridOverlay = grid

        // compass rose
        val rose = CompassRoseOverlay(map)
        map.overlays.add(rose); roseOverlay = rose

        // target tip overlay
        val tip = TargetTipOverlay(map); map.overlays.add(tip); tipOverlay = tip

        // DEM base dir
        Dem.baseDir = File(getExternalFilesDir(null), "dem").apply { mkdirs() }

        // load waypoints
        db.waypoints().forEach(::addMarker)

        // apply saved layer
        applyLayer(prefs.getString("layer", "osm") ?: "osm")

        // load map overlays registry → add visible ones
        loadOverlayRegistry()
        overlayInfos.filter { it.visible }.forEach { addOverlayToMap(it) }

        // load MBTiles layers, recover orphaned tiles, attach visible ones
        loadMbRegistry()
        recoverOrphanMbTiles()
        mbLayers.filter { it.visible }.forEach { attachMbLayer(it) }

        setupButtons()
        updateCoordBar()
        if (prefs.getBoolean("night", false)) setNightMode(true)
        maybeResumeTeam()
        checkForUpdate()

        // Location is enabled only once permission is held. Otherwise the permission request comes
        // first.
        if (!hasLocPerm()) requestPerms() else enableMyLocation()
    }

    private fun appVersionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (_: Exception) { "?" }

    private fun currentVersionCode(): Int = try {
        @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0).versionCode
    } catch (_: Exception) { 0 }

    private fun checkForUpdate() {
        val verUrl = "https://app-updates.example/version.json"
        Thread {
            try {
                val conn = (java.net.URL(verUrl).openConnection() as java.net.HttpURLConnection).apply {
                    // Any failure, including timeouts after 4 s or invalid JSON, ends the check
                    // with no message.
                    connectTimeout = 4000; readTimeout = 4000
                }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val j = org.json.JSONObject(body)
                val remoteCode = j.optInt("versionCode", 0)
                val remoteName = j.optString("versionName", "")
                val url  = j.optString("url", "https://app-updates.example/download")
                val notes = j.optString("notes", "")
                // A missing versionCode reads as 0, and 0 is never newer than an installed build,
                // so no dialog appears.
                if (remoteCode <= currentVersionCode()) return@Thread
                // ผู้ใช้เลือกข้ามเวอร์ชันนี้ไว้แล้ว
                if (remoteCode == prefs.getInt("skip_update_code", -1)) return@Thread
                // The dialog must be built on the UI thread. The activity may have closed before
                // the request returned.
                runOnUiThread { if (!isFinishing) showUpdateDialog(remoteCode, remoteName, url, notes) }
            } catch (_: Exception) { /* ไม่มีเน็ต / เซิร์ฟเวอร์ล่ม → เงียบ ไม่กวน */ }
        }.start()
    }

    private fun showUpdateDialog(remoteCode: Int, remoteName: String, url: String, notes: String) {
        val msg = (if (notes.isNotBlank()) "มีอะไรใหม่:\n$notes\n\n" else "") +
            "แนะนำให้อัปเดตเป็นเวอร์ชันปัจจุบัน — ติดตั้งทับได้เลย ข้อมูลไม่หาย"
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("🆕 มีเวอร์ชันใหม่  v$remoteName")
            .setMessage(msg)
            .setPositiveButton("⬇ ดาวน์โหลดอัปเดต") { _, _ ->
                try {
                    startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)))
                } catch (_: Exception) { toast("เปิดลิงก์ดาวน์โหลดไม่ได้") }
            }
            .setNeutralButton("ภายหลัง", null)
            .setNegativeButton("ข้ามเวอร์ชันนี้") { _, _ ->
                prefs.edit().putInt("skip_update_code", remoteCode).apply()
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        b.map.onResume()
        // RECEIVER_NOT_EXPORTED delivers only broadcasts sent from inside this app.
        ContextCompat.registerReceiver(this, trackReceiver, IntentFilter("com.r9.fieldmap.TRACK_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, tileReceiver, IntentFilter("com.r9.fieldmap.TILE_PROGRESS"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Reattach to a running tile build, otherwise reconcile the MBTiles layers
        if (TileBuildState.running && tileProgressDialog == null) showTileProgress()
        else if (!TileBuildState.running) reconcileMbLayers()
        ContextCompat.registerReceiver(this, teamReceiver, IntentFilter("com.r9.fieldmap.TEAM_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Catches up on track and team changes that arrived while the receivers were unregistered.
        onTrackUpdate(); onTeamUpdate()
        TeamService.foreground = true
        // refresh loc on resume
        if (hasLocPerm()) {
            // Minimum distance 0 requests a fix every interval even when stationary: 5 s for GPS,
            // 8 s for network. A missing provider or a revoked permission throws, and that
            // provider is then skipped.
            try { getLm().requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0f, watchListener) } catch (_: Exception) {}
            try { getLm().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 8000L, 0f, watchListener) } catch (_: Exception) {}
        }
        ensureSensor(quiet = true)
    }

}
