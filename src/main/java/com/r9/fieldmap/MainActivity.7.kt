package com.r9.fieldmap

import android.graphics.Color
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.File
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.modules.OfflineTileProvider
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import android.content.SharedPreferences

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    private lateinit var b: ActivityMainBinding
    private lateinit var prefs: SharedPreferences

    private val routePts = ArrayList<GeoPoint>()     // หมุดที่ปักแล้ว
    private var planningRoute = false                 // โหมดวางหมุดใหม่
    private val measurePts = ArrayList<GeoPoint>()
    private var measuring = false
    private var measureLine: Polyline? = null
    private var areaMeasuring = false
    private val areaPts = ArrayList<GeoPoint>()
    private var areaPoly: Polygon? = null
    private val toolOverlays = ArrayList<org.osmdroid.views.overlay.Overlay>()

    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
        // Modes are checked in a fixed order: route planning first, then area, then distance. Only
        // the first active one handles the tap.
        if (planningRoute) {                       // วางหมุดเส้นทาง
            routePts.add(p); addRouteMarker(p, routePts.size); updateRoutePreview()
            return true
        }
        if (areaMeasuring) {                       // ปักมุมพื้นที่
            areaPts.add(p)
            // The overlay is created on the first corner and reused for later taps.
            if (areaPoly == null) {
                areaPoly = Polygon(b.map).apply {
                    outlinePaint.color = Color.parseColor("#00897B")
                    outlinePaint.strokeWidth = 5f
                    fillPaint.color = 0x3300897B
                }
                b.map.overlays.add(areaPoly); toolOverlays.add(areaPoly!!)
            }
            // Passing a copy keeps the overlay's points separate from later changes to areaPts.
            areaPoly!!.setPoints(areaPts.toList())
            // พื้นที่ + รอบรูป
            val ring = areaPts.map { CoordUtil.LL(it.latitude, it.longitude) }
            val area = GeoMath.areaSqM(ring)
            var perim = 0.0
            // Closing the ring with the modulo adds the leg from the last corner back to the
            // first. One corner gives 0, and two corners count the same leg twice.
            for (i in areaPts.indices) perim += areaPts[i].distanceToAsDouble(areaPts[(i + 1) % areaPts.size])
            showStatus(
                if (areaPts.size < 3) "วัดพื้นที่: แตะมุมที่ ${areaPts.size + 1}"
                else "พื้นที่ ${fmtArea(area)} · รอบรูป ${fmtDist(perim)} (${areaPts.size} มุม) — ออกจากโหมดที่ปุ่มวัดระยะ"
            )
            b.map.invalidate(); return true
        }
        // Returning false when no mode is active leaves the tap unconsumed.
        if (!measuring) return false               // วัดระยะ
        measurePts.add(p)
        if (measureLine == null) {
            measureLine = Polyline(b.map).apply { outlinePaint.color = Color.RED; outlinePaint.strokeWidth = 6f }
            b.map.overlays.add(measureLine)
        }
        measureLine!!.setPoints(measurePts.toList())
        // ระยะรวมทุกช่วง
        var total = 0.0
        // Starting at 1 sums consecutive legs only, so a single point gives a total of 0 and the
        // path is never closed.
        for (i in 1 until measurePts.size) total += measurePts[i - 1].distanceToAsDouble(measurePts[i])
        val n = measurePts.size
        val stats = if (n < 2) "โหมดวัดระยะ: แตะจุดถัดไป (วางจุดแรกแล้ว)" else {
            // The last leg runs from a to c, so the bearing is measured from the previous point to
            // the newest one.
            val a = measurePts[n - 2]; val c = measurePts[n - 1]
            val seg = a.distanceToAsDouble(c)
            "ระยะรวม ${fmtDist(total)} ($n จุด) · ช่วงล่าสุด ${fmtDist(seg)} · เข็มทิศ ${brngDeg(a, c)}°"
        }
        showStatus(stats)
        b.map.invalidate(); return true
    }

    // กด-ค้างบนแผนที่ = เพิ่มจุดที่ตำแหน่งนี้
    override fun longPressHelper(p: GeoPoint): Boolean {
        showAddWaypoint(p); return true
    }

    // ---------- แผนที่ ----------
    private fun offlineFiles(): Array<File> =
        File(getExternalFilesDir(null), "maps").listFiles {
            it.name.endsWith(".mbtiles", true) || it.name.endsWith(".sqlite", true) ||
                it.name.endsWith(".gemf", true) || it.name.endsWith(".zip", true)
        } ?: emptyArray()

    private val DEEP_MAX = 21 // ระดับซูมลึกสุดที่อนุญาตในแอป
    private val osmStd = deepSource(
        "Mapnik", 19, ".png",
        arrayOf("https://tile.openstreetmap.org/"), "© OpenStreetMap contributors"
    ) // mapnik (tile.openstreetmap.org)
    private val openTopo = deepSource(
        "OpenTopo", 17, ".png",
        arrayOf("https://tile.opentopomap.org/"), "© OpenTopoMap © OSM"
    )
    private val esriSat = deepSource(
        "EsriSat", 19, ".jpg",
        arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
        "© Esri"
    )

    fun applyLayer(key: String) {
        val m = b.map
        var eff = key
        if (key == "offline") {                          // ออฟไลน์ = อ่านไฟล์แผนที่ในโฟลเดอร์ maps
            val files = offlineFiles()
            if (files.isNotEmpty()) {
                try {
                    m.setTileProvider(
                        OfflineTileProvider(SimpleRegisterReceiver(applicationContext), files))
                    m.setUseDataConnection(false)        // ห้ามยิงเน็ตตอนมีไฟล์
                    m.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.DEFAULT_TILE_SOURCE)
                    m.setMaxZoomLevel(21.0)
                    prefs.edit().putString("layer", "offline").apply()
                    m.invalidate()
                    return
                } catch (e: Exception) {
                    toast("เปิดแผนที่ออฟไลน์ไม่ได้: ${e.message}")
                }
            } else toast("ยังไม่มีไฟล์แผนที่ออฟไลน์ — นำเข้าไฟล์ .mbtiles ก่อน")
        }
        // ไม่ใช่ออฟไลน์ หรือ ออฟไลน์ล้มเหลว → ใช้ผู้ให้บริการเน็ต
        m.setTileProvider(MapTileProviderBasic(applicationContext))
        m.setUseDataConnection(true)
        // A failed or empty offline request is saved as "osm", so the stored layer is never
        // "offline" unless the offline files opened.
        eff = if (key == "offline") "osm" else key
        when {
            eff == "topo" -> m.setTileSource(openTopo)
            eff == "sat"  -> m.setTileSource(esriSat)
            eff.startsWith("custom:") -> {
                // A non-numeric index becomes -1, getOrNull returns null, and osmStd is used
                // instead.
                val i = eff.substringAfter(":").toIntOrNull() ?: -1
                val src = customSources().getOrNull(i)
                if (src != null) m.setTileSource(
                    object : OnlineTileSourceBase("custom$i", 0, DEEP_MAX, 256, ".png",
                        arrayOf<String>(src.second), "© " + src.first) {
                        // แทน {z} {x} {y} ในเทมเพลต URL
                        override fun getTileURLString(pMapTileIndex: Long): String =
                            src.second.replace("{z}", MapTileIndex.getZoom(pMapTileIndex).toString())
                                .replace("{x}", MapTileIndex.getX(pMapTileIndex).toString())
                                .replace("{y}", MapTileIndex.getY(pMapTileIndex).toString())
                    })
                else m.setTileSource(osmStd)
            }
            else -> m.setTileSource(osmStd)
        }
        m.setMaxZoomLevel(21.0)
        prefs.edit().putString("layer", eff).apply(); m.invalidate()
    }

    // แผนที่ออนไลน์ใส่ได้เอง — เทมเพลต XYZ {z}/{x}/{y} (ระดับลึกสุดต่อรายการ)
    private fun customSources(): List<Triple<String, String, Int>> = try {
        // A missing preference parses as an empty array. Any parse error, including one entry
        // without "name" or "url", makes the whole list empty.
        val arr = org.json.JSONArray(prefs.getString("custom_sources", "[]") ?: "[]")
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // "max" defaults to 19 when absent.
            Triple(o.getString("name"), o.getString("url"), o.optInt("max", 19))
        }
    } catch (e: Exception) { emptyList() }

    private fun saveCustomSources(list: List<Triple<String, String, Int>>) {
        val arr = org.json.JSONArray()
        for (s in list) {
            arr.put(org.json.JSONObject().apply {
                put("name", s.first); put("url", s.second); put("max", s.third)
            })
        }
        prefs.edit().putString("custom_sources", arr.toString()).apply()
    }

    fun manageCustomSources() {
        val list = customSources()
        // The add item is appended after all delete items, so label positions match list indices.
        val labels = list.map { "ลบ: ${it.first}" }.toMutableList().apply { add("➕ เพิ่มชั้นแผนที่ใหม่") }
        AlertDialog.Builder(this).setTitle("ชั้นแผนที่จาก URL")
            .setMenuItems(labels.toTypedArray()) { _, which ->
                if (which == list.size) addCustomSourceDialog()
                else saveCustomSources(list.toMutableList().apply { removeAt(which) })
            }
            .setNegativeButton(R.string.close, null).show()
    }

}
