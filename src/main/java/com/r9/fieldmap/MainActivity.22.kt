package com.r9.fieldmap

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.r9.fieldmap.databinding.ActivityMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    private var areaMeasuring = false

    private var areaPoly: Polygon? = null

    lateinit var b: ActivityMainBinding

    private var measuring = false

    private var planningRoute = false

    private val areaPts = ArrayList<GeoPoint>()
    private val toolOverlays = ArrayList<Overlay>()

    fun showMilTools() {
        val items = arrayOf<CharSequence>(
            "❓ วิธีใช้เครื่องมือ — อ่านก่อนใช้ครั้งแรก",
            "📐 เส้นเล็งทิศ (Azimuth + ระยะ)",
            "🎯 หาพิกัดเป้า — เล็งตัด 2 ทิศ (Intersection)",
            "📍 หาตำแหน่งตัวเอง (Resection)",
            "⭕ วงรัศมีรอบจุด (Range rings)",
            "⬠ วัดพื้นที่ (แตะมุมบนแผนที่)",
            "🧹 ล้างเส้นเครื่องมือทั้งหมด",
        )
        AlertDialog.Builder(this)
            .setTitle("เครื่องมือแผนที่ทหาร")
            .setMenuItems(items) { _, w ->
                when (w) {
                    // The indices here must stay in step with the order of the items array above.
                    // Inserting an item shifts every later branch.
                    0 -> showMilToolsHelp()
                    1 -> azimuthDialog()
                    2 -> bearingIntersectDialog(resection = false)
                    3 -> bearingIntersectDialog(resection = true)
                    4 -> rangeRingDialog()
                    // Area mode excludes route planning and distance measuring, so both are ended
                    // first. The corner list is emptied so a new measurement never reuses old
                    // corners.
                    5 -> {
                        if (planningRoute) exitRoutePlanning(clearAll = true)
                        measuring = false; clearMeasure()
                        areaMeasuring = true; areaPts.clear()
                        // The old polygon is removed from both the map and toolOverlays, so
                        // neither list keeps a stale reference.
                        areaPoly?.let { p -> b.map.overlays.remove(p); toolOverlays.remove(p) }
                        areaPoly = null
                        toast("แตะมุมของพื้นที่บนแผนที่ทีละจุด (อย่างน้อย 3 มุม)")
                        showStatus("วัดพื้นที่: แตะมุมของพื้นที่บนแผนที่ทีละจุด")
                    }
                    6 -> clearTools()
                }
            }
            .setNegativeButton(R.string.close, null).show()
    }

    private fun showMilToolsHelp() {
        AlertDialog.Builder(this)
            .setTitle("วิธีใช้เครื่องมือแผนที่ทหาร")
            .setMessage(
                "📐 เส้นเล็งทิศ — \"จากจุดนี้ ไปทิศ 45° ไกล 1 กม. คือตรงไหน?\"\n" +
                "ใส่ทิศ (องศาจากเข็มทิศ) + ระยะ แอพลากเส้นและปักหมุดปลายทางให้ ใช้วางแนวเคลื่อนที่หรือกะจุดที่ได้ยินเสียงปืน\n\n" +
                "🎯 หาพิกัดเป้า — เห็นเป้าไกล ๆ แต่ไปถึงไม่ได้ (เช่น ควันไฟ/ที่พักแรม)\n" +
                "① ยืนจุดที่ 1 เปิดเข็มทิศเล็งไปเป้า จดองศา\n" +
                "② ย้ายไปยืนจุดที่ 2 (ห่างจากจุดแรกพอควร) เล็งซ้ำ จดองศา\n" +
                "③ กรอกพิกัดจุดยืนทั้งสอง + องศาทั้งสอง → แอพคำนวณพิกัดเป้าให้\n\n" +
                "📍 หาตำแหน่งตัวเอง — GPS เสีย/ไม่แน่ใจว่าตัวเองอยู่ไหน\n" +
                "เลือกจุดเด่น 2 แห่งที่รู้พิกัดและมองเห็น (ยอดเขา เสาสัญญาณ) เล็งเข็มทิศจากตัวเราไปแต่ละจุด จดองศา กรอก → แอพบอกพิกัดที่เรายืน\n\n" +
                "⭕ วงรัศมีรอบจุด — กะระยะรอบเป้า เช่น รัศมีอันตราย 500 ม. / ระยะเดิน 1-2 กม.\n" +
                "ใส่หลายวงได้ คั่นด้วยจุลภาค เช่น 500,1000,2000\n\n" +
                "⬠ วัดพื้นที่ — แตะมุมพื้นที่บนแผนที่ทีละจุด (อย่างน้อย 3 มุม) ได้ผลเป็น ไร่/ตร.กม. ออกจากโหมดที่ปุ่มวัดระยะ\n\n" +
                "💡 ช่องพิกัดทุกช่องพิมพ์ได้ทั้ง MGRS (เช่น 47NQG4686564630) และ ละติจูด,ลองจิจูด · เว้นว่าง = ใช้กึ่งกลางจอ\n" +
                "💡 เส้น/วงที่วาดลบทีเดียวทั้งหมดได้ที่ \"🧹 ล้างเส้นเครื่องมือ\""
            )
            .setPositiveButton("เข้าใจแล้ว", null)
            .show()
    }

    /** Parse a free-text position field; blank → map center snapshot. */
    private fun parseOrCenter(s: String): GeoPoint? {
        val t = s.trim()
        if (t.isEmpty()) {
            // The center's coordinates are copied into a new GeoPoint, so the result keeps the
            // position at the time of the call.
            val c = b.map.mapCenter
            return GeoPoint(c.latitude, c.longitude)
        }
        // Returns null for text that does not parse. Blank input never yields null.
        return CoordUtil.parse(t)?.let { GeoPoint(it.lat, it.lon) }
    }

    private fun addToolMarker(
        p: GeoPoint, title: String,
        color: Int = 0xFF3949AB.toInt(),
        dot: Boolean = false,
    ): Marker {
        val m = Marker(b.map).apply {
            position = p
            // A dot is anchored at its middle. A pin is anchored at its bottom tip, so the tip
            // sits on the position.
            if (dot) { icon = sharedDotIcon(color); setAnchor(0.5f, 0.5f) }
            else { icon = roundPinIcon(color); setAnchor(0.5f, 1.0f) }
            this.title = title
            setOnMarkerClickListener { mk, _ ->
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("${mk.title}\n${fmtCoord(mk.position)}\n${CoordUtil.toMgrs(mk.position.latitude, mk.position.longitude)}")
                    .setMenuItems(arrayOf<CharSequence>("ปักเป็นหมุดถาวร", "นำทางออฟไลน์ไปจุดนี้")) { _, w ->
                        when (w) {
                            0 -> {
                                // persist like a normal waypoint
                                val ml = Waypoint(lat = mk.position.latitude, lon = mk.position.longitude,
                                    label = mk.title, kindOrdinal = WpKind.MARK.ordinal)
                                // The insert runs on the IO dispatcher. The marker below is
                                // restyled at once, without waiting for the insert to finish.
                                lifecycleScope.launch { withContext(Dispatchers.IO) { App.get().repo.dao.insert(ml) } }
                                // Dropping the listener stops the menu from reappearing, so the
                                // same marker cannot be saved twice.
                                mk.setOnMarkerClickListener(null)
                                mk.title = "POINT ${fmtCoord(mk.position)}"
                                mk.icon = roundPinIcon(0xFFEF4444.toInt())
                                mk.setAnchor(0.5f, 1.0f)
                                // Forces a redraw so the new icon and anchor show straight away.
                                b.map.invalidate()
                                toast("ปักเป็นหมุดถาวรแล้ว")
                            }
                            1 -> {
                                val to = Waypoint(lat = mk.position.latitude, lon = mk.position.longitude,
                                    label = mk.title ?: "เป้า")
                                startCompassNav(to)
                            }
                        }
                    }
                    .setNegativeButton(R.string.close, null).show()
                // Returning true marks the tap as handled.
                true
            }
        }
        b.map.overlays.add(m)
        toolOverlays.add(m)
        return m
    }
}
