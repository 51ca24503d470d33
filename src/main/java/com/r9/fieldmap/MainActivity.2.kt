package com.r9.fieldmap

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.GeomagneticField
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.File
import kotlinx.coroutines.launch
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    internal lateinit var b: ActivityMainBinding
    internal lateinit var db: AppDb

    // สีเรนเดอร์หมุด: ใช้สีที่ผู้ใช้ตั้งเอง ถ้าไม่มีใช้สี "อัตโนมัติ" ของหมวด (15 สี ตามลำดับ cat)
    private val CAT_COLORS = intArrayOf(
        0xFFD32F2F.toInt(),
        0xFF1976D2.toInt(),
        0xFF7B1FA2.toInt(),
        0xFFF57C00.toInt(),
        0xFF0097A7.toInt(),
        0xFF388E3C.toInt(),
        0xFF6D4C41.toInt(),
        0xFF827717.toInt(),
        0xFF455A64.toInt(),
        0xFFE64A19.toInt(),
        0xFFB71C1C.toInt(),
        0xFFE65100.toInt(),
        0xFFF9A825.toInt(),
        0xFFAD1457.toInt(),
        0xFF4527A0.toInt()
    )

    private val lm by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }

    private val navListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) = onNavLocation(loc)
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    private val DEEP_MAX = 21

    // แหล่งแผนที่ออนไลน์
    private val openTopo = deepSource("OpenTopoMap", 17,
        arrayOf("https://a.tile.opentopomap.org/",
            "https://b.tile.opentopomap.org/",
            "https://c.tile.opentopomap.org/"),
        "© OpenTopoMap") { zxy(it, ".png") }

    private val osmStd = deepSource("Mapnik", 19,
        arrayOf("https://tile.openstreetmap.org/"), "© OpenStreetMap") { zxy(it, ".png") }

    // Esri ใช้ลำดับ z/y/x
    private val esriSat = deepSource("EsriWorldImagery", 18,
        arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
        "© Esri") { t ->
        "${MapTileIndex.getZoom(t)}/${MapTileIndex.getY(t)}/${MapTileIndex.getX(t)}"
    }

    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { g ->
        if (g[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            g[Manifest.permission.ACCESS_COARSE_LOCATION] == true) { enableMyLocation(); requestBgLocation() }
    }

    /**
     * The result is ignored, and the app works on foreground location alone if it is denied.
     */
    private val bgLocLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { }

    internal val mbtilesPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) importMbtiles(uri) }

    internal val tiffPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) chooseTiffImportMode(uri) }

    internal val dataPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) importDataFile(uri) }

    // Photo-per-waypoint (camera): save the shot and link it to the waypoint.
    private var pendingPhotoWptId = -1L
    private var pendingPhotoFile: File? = null
    private val takePicture = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        val f = pendingPhotoFile
        // -1 marks "no waypoint pending". The photo is linked only when a camera shot was started
        // for a real waypoint id.
        if (ok && pendingPhotoWptId >= 0 && f != null) {
            db.setPhoto(pendingPhotoWptId, f.absolutePath)
            toast("บันทึกรูปแนบหมุดแล้ว")
        }
        // Both fields are reset on every result, success or not, so a later shot can never attach
        // to a stale waypoint.
        pendingPhotoWptId = -1
        pendingPhotoFile = null
    }

    // ถ่ายรูปภาคสนาม: ค้นไฟล์คืน (รูปหาย = แอปถูก kill ระหว่างถ่าย)
    private var fieldPhotoFile: File? = null
    private val takeFieldPic = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        // ชื่อไฟล์อยู่ใน prefs → กู้คืนได้แม้ activity ถูกฆ่าระหว่างถ่าย
        val f = fieldPhotoFile ?: pendPrefs().getString("pending_photo", null)?.let { File(it) }
        fieldPhotoFile = null
        // The key is removed before the photo is checked or delivered, so a later launch can never
        // pick up a file name that was already handled. A synchronous commit makes sure the
        // removal is on disk even if the process dies right after.
        pendPrefs().edit().remove("pending_photo").commit()   // commit แบบ sync
        // On cancel or failure the file is deleted. Nothing else refers to it, because the prefs
        // key was removed above.
        if (!ok) { f?.let { try { it.delete() } catch (_: Exception) {} }; return@registerForActivityResult }
        if (f == null || !f.exists()) {
            toast("⚠ รูปหาย (ระบบปิดแอปขณะถ่าย) — ถ่ายใหม่อีกครั้ง"); return@registerForActivityResult
        }
        askPhotoNote(f) { note ->
            lifecycleScope.launch {
                val fl = db.logDao().allFlat()
                // The author is the callsign of the last log entry that has one. Failing that, it
                // is the first non-empty inventory label, and otherwise an empty string.
                val author = fl.lastOrNull { it.callsign.isNotEmpty() }?.callsign
                    ?: db.inv().allOnce().firstOrNull { it.label.isNotEmpty() }?.label ?: ""
                // Without a location fix the fixed fallback coordinates are projected instead. Any
                // projection error leaves utm empty, so delivery still goes ahead.
                val utm = try {
                    com.r9.fieldmap.model.Projection.utmOrMgrs(
                        state.loc?.latitude ?: 15.0, state.loc?.longitude ?: 101.0, 47,
                        com.r9.fieldmap.sync.SyncPrefs(applicationContext).gridMode, true)
                } catch (_: Exception) { "" }
                com.r9.fieldmap.report.FieldPhotos
                    .deliver(applicationContext, listOf(f), "รูป", note, author, "", utm)
                toast("ส่งรูปเข้าคิว (หมายเลขภาพใต้อัตโนมัติ) — กด 📡 เพื่อส่ง")
            }
        }
    }

    private val zipSaver = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri -> if (uri != null) exportBackup(uri) }

    private val zipRestorePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) confirmRestore(uri) }

    internal val graphPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) importGraph(uri) }

    private var lastFolder = ""

    // ====== Export ส่งออก (GPX / KML / KMZ) ======
    internal val gpxSaver = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/gpx+xml")
    ) { uri -> runExport(uri) }
    internal val kmlSaver = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.google-earth.kml+xml")
    ) { uri -> runExport(uri) }
    internal val kmzSaver = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.google-earth.kmz")
    ) { uri -> runExport(uri) }

    // ====== รับสถานะการบันทึกเส้นทาง ======
    private val trackReceiver = object : BroadcastReceiver() {
        // The intent contents are ignored, and any broadcast triggers a full refresh.
        override fun onReceive(c: Context?, i: Intent?) { onTrackUpdate() }
    }
    // ====== build tiles: รับสถานะการสร้างแผนที่ ======
    private val tileReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) { onTileBuildUpdate() }
    }

    // ====== info-window ของหมุด (layout marker_bubble) ======
    private val wptInfoWindow by lazy { WptInfoWindow(this, R.layout.marker_bubble, b.map) }

    private val coordFormats = arrayOf(
        "อัตโนมัติ (ทุกรูปแบบ)",
        "องศาทศนิยม (lat, lon)",
        "องศา ลิปดา ฟิลิปดา (DMS)",
        "องศา ลิปดาทศนิยม (DDM)",
        "UTM (WGS84)", "MGRS (WGS84)", "UTM (Indian 1975 / L7017)", "MGRS (Indian 1975 / L7017)")

    internal val coordHints = arrayOf(
        "พิมพ์พิกัดรูปแบบใดก็ได้",
        "เช่น 7.0086, 100.4747",
        "เช่น 7°00'31\"N 100°28'29\"E",
        "เช่น 7°00.516'N 100°28.482'E",
        "โซน ตะวันออก เหนือ เช่น 47 663349 775046",
        "เช่น 47NPH6334975046",
        "โซน E N (ดาตัมทหาร) เช่น 47 663349 775046",
        "เช่น 47NPH6334975046 (ดาตัมทหาร)")

    internal val STATUS_LABELS = linkedMapOf(
        "arrived" to "✅ ถึงจุดหมาย",
        "recon" to "👁 กำลังลาดตระเวน",
        "target" to "🎯 พบเป้าหมาย",
        "backup" to "🆘 ขอกำลังเสริม",
        "ied" to "💣 พบวัตถุต้องสงสัย")

    private val pttSeen = HashSet<String>()
    private var pttFirst = true
    private val pttQueue = ArrayDeque<TeamVoice>()
    /**
     * 20,000 ms is a 20 s cap.
     */
    private val PTT_MAX_MS = 20_000L
    private val photoMarkers = HashMap<String, Marker>()
    private val urgentStAlerted = HashSet<String>()
    private val lostFriendAlerted = HashSet<String>()
    private val sharedPinMarkers = HashMap<String, Marker>()
    private val gridOverlays = HashMap<String, List<Overlay>>()
    private val gridSigs = HashMap<String, String>()
    private val drawOverlays: MutableList<Overlay> = ArrayList()
    private var drawSig = ""
    private val lblMarkers = HashMap<String, Marker>()
    private val lblLines = HashMap<String, Polyline>()
    private var lblSig = ""
    private val zoneOverlays = HashMap<String, List<Overlay>>()
    private val zoneInside = HashSet<String>()
    private val seenSosCmds = HashSet<String>()
    private val seenRollCmds = HashSet<String>()
    private var rollFirst = true

    /** สีเรนเดอร์ของหมุด: มีสีตั้งเอง → ใช้นั้น; ไม่งั้นสี "อัตโนมัติ" ตามหมวด */
    internal fun wpColor(w: Waypoint): Int =
        if (w.color != 0) w.color
        else w.cat.takeIf { it in CAT_COLORS.indices }?.let { CAT_COLORS[it] } ?: CAT_COLORS[0]

    // ---- Declination ----
    @Volatile private var magDecl = 0f

    private var declAt = 0L

    private fun updateDeclination(lat: Double, lon: Double, alt: Double) {
        val now = System.currentTimeMillis()
        // 10 * 60_000 = 600,000 ms. declAt starts at 0, so the first call always computes.
        if (now - declAt < 10 * 60_000) return   // recompute at most every 10 min
        declAt = now
        // If the field model throws, the previous declination is kept, which is 0f until one
        // succeeds. GeomagneticField takes float coordinates and the time in epoch milliseconds.
        try {
            magDecl = GeomagneticField(lat.toFloat(), lon.toFloat(), alt.toFloat(), now).declination
        } catch (_: Exception) {}
    }

    /**
     * Every source gets the same DEEP_MAX of 21 next to its own native maximum, for example 17 for
     * OpenTopoMap.
     */
    private fun deepSource(name: String, nativeMax: Int, urls: Array<String>, attr: String,
                           path: (Long) -> String) =
        DeepSource(name, urls, attr, nativeMax, path, DEEP_MAX)

    // tile path "z/x/y" + นามสกุลไฟล์
    private fun zxy(i: Long, ext: String): String =
        "${MapTileIndex.getZoom(i)}/${MapTileIndex.getX(i)}/${MapTileIndex.getY(i)}$ext"

}
