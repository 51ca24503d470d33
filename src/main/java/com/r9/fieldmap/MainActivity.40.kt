package com.r9.fieldmap

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polygon

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    private lateinit var b: ActivityMainBinding

    // Shows a command from the command centre with its details and the actions that fit its type.
    private fun showCommandDialog(c: TeamCommand) {
        // Any type other than these four is treated as a plain announcement showing c.text.
        val isPin = c.type == "pin"
        val isGrid = c.type == "grid"
        val isZone = c.type == "zone"
        val isRoute = c.type == "route"
        val title = when {
            isPin -> "📌 คำสั่งจาก ศปก.: ${c.name}"
            isGrid -> "▦ ตารางค้นหาจาก ศปก."
            isZone -> "⛔ เขตอันตราย/หวงห้ามจาก ศปก."
            isRoute -> "➡ แนวเดินจาก ศปก."
            else -> "📢 ประกาศจาก ศปก."
        }
        val msg = when {
            isPin -> buildString {
                append(c.note.ifBlank { "จุดภารกิจ" }).append("\n")
                append(CoordUtil.toMgrs(c.lat, c.lon))
                if (c.tel.isNotBlank()) append("\n📞 ").append(c.tel)
                if (c.hasImg) append("\n📷 มีรูปประกอบ")
            }
            isGrid -> buildString {
                append(c.name.ifBlank { "ตารางค้นหา" }).append("\n")
                // For example, 4 × 5 = 20 cells.
                append("${c.cols} × ${c.rows} = ${c.cols * c.rows} ช่อง")
                val cells = gridCells(c)
                if (cells.isNotEmpty()) {
                    // Cell labels of the first and last cells show the grid's span.
                    append("  (" + cells.first().first + " ถึง " + cells.last().first + ")\n")
                    append("กึ่งกลางช่องแรก: ").append(CoordUtil.toMgrs(cells.first().third.latitude, cells.first().third.longitude))
                }
            }
            isZone -> buildString {
                append(c.name.ifBlank { "เขตอันตราย" }).append("\n")
                append(
                    if (c.shape == "poly") "เขตพื้นที่หลายเหลี่ยม"
                    else "วงกลม รัศมี ${c.radius.toInt()} ม."
                )
                append("\nแอปจะสั่นเตือนเมื่อคุณเข้าเขตนี้")
            }
            isRoute -> buildString {
                append(c.name.ifBlank { "แนวเดิน" }).append("\n")
                append("${c.pts.size} จุด — เดินตามเส้นบนแผนที่")
            }
            else -> c.text
        }
        val opts = when {
            isPin -> buildList {
                add("✅ รับทราบ"); add("นำทางไปจุดนี้"); add("ปักเป็นหมุดถาวร")
                if (c.hasImg) add("📷 ดูรูปประกอบ")
                if (c.tel.isNotBlank()) add("📞 โทร ${c.tel}")
            }.toTypedArray()
            isGrid -> arrayOf("✅ รับทราบ", "ดูตารางบนแผนที่")
            isZone || isRoute -> arrayOf("✅ รับทราบ", "ดูบนแผนที่")
            else -> arrayOf("✅ รับทราบ")
        }
        AlertDialog.Builder(this)
            .setTitle(title + "\n\n" + msg + if (c.acked) "\n(คุณรับทราบแล้ว)" else "")
            .setMenuItems(opts) { _, w ->
            when {
                // Index 0 is the acknowledge action for every command type.
                w == 0 -> { TeamService.ackCommand(applicationContext, c.cid); toast("ส่งรับทราบแล้ว ✅") }
                isPin && w == 1 -> navChoicesFor(GeoPoint(c.lat, c.lon), c.name)
                isPin && w == 2 -> showAddWaypoint(GeoPoint(c.lat, c.lon))
                // Optional pin actions shift position depending on which of image and phone exist,
                // so they are matched by their leading emoji instead of by index; with only a
                // phone, the call action sits at index 3.
                isPin && w >= 3 && opts[w].startsWith("📷") -> showCmdImage(c)
                isPin && w >= 3 && opts[w].startsWith("📞") -> dialPhone(c.tel)
                isGrid && w == 1 -> {
                    val cells = gridCells(c)
                    if (cells.isEmpty()) toast("ตารางนี้ไม่มีข้อมูลพิกัด")
                    else {
                        val pts = cells.flatMap { it.second }
                        // Corners of all cells are pooled so the view fits the whole grid;
                        // BoundingBox takes north, east, south, west, and 60 is the border
                        // padding.
                        b.map.zoomToBoundingBox(BoundingBox(pts.maxOf { it.latitude }, pts.maxOf { it.longitude }, pts.minOf { it.latitude }, pts.minOf { it.longitude }), true, 60)
                        toast("▦ ${c.name.ifBlank { "ตารางค้นหา" }} — ${cells.size} ช่อง")
                    }
                }
                isZone && w == 1 -> {
                    // A polygon needs at least 3 points; otherwise the zone is drawn as a circle
                    // around lat/lon, with 100 m used when the radius is zero or negative.
                    val pts = if (c.shape == "poly" && c.pts.size >= 3) c.pts.map { GeoPoint(it.first, it.second) } else Polygon.pointsAsCircle(GeoPoint(c.lat, c.lon), if (c.radius > 0.0) c.radius else 100.0)
                    if (pts.isEmpty()) toast("เขตนี้ไม่มีข้อมูลพิกัด")
                    else b.map.zoomToBoundingBox(BoundingBox(pts.maxOf { it.latitude }, pts.maxOf { it.longitude }, pts.minOf { it.latitude }, pts.minOf { it.longitude }), true, 60)
                }
                isRoute && w == 1 -> {
                    // Route points are (lat, lon) pairs, and fewer than two gives nothing to fit.
                    if (c.pts.size < 2) toast("แนวเดินนี้ไม่มีข้อมูลพิกัด")
                    else b.map.zoomToBoundingBox(BoundingBox(c.pts.maxOf { it.first }, c.pts.maxOf { it.second }, c.pts.minOf { it.first }, c.pts.minOf { it.second }), true, 60)
                }
            }
        }.setNegativeButton(R.string.close, null).show()
    }

}
