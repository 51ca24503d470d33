package com.r9.fieldmap

import android.net.Uri
import android.provider.OpenableColumns
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    private lateinit var b: ActivityMainBinding

    private lateinit var db: AppDb

    // ===================== import: ข้อมูลพิกัด (CSV/GPX/KML/KMZ) =====================

    /**
     * นำเข้าไฟล์ข้อมูลพิกัด (CSV/GPX/KML/KMZ): อ่านเป็น byte[] ก่อน (จำกัด 30MB)
     * แล้ว parse บน worker thread ก่อนแสดงหน้ายืนยัน
     */
    private fun importDataFile(uri: Uri) {
        // Kept as the name if the query throws or has no DISPLAY_NAME column.
        var name = "data"
        try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (c.moveToFirst() && i >= 0) name = c.getString(i)
            }
        } catch (_: Exception) {
        }
        Thread {
            try {
                // The `!!` throws if the provider gives no stream. The catch below turns that into
                // the error dialog.
                val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                // The limit is 30,000,000 bytes (about 28.6 MiB). It is checked only after the
                // whole stream has been read into memory.
                if (bytes.size > 30_000_000) throw Exception("ไฟล์ใหญ่เกิน 30MB")
                val res = DataImporter.parse(bytes, name)   // parse บน worker thread
                runOnUiThread { confirmDataImport(name, res) }
            } catch (e: Exception) {
                runOnUiThread {
                    AlertDialog.Builder(this).setTitle("นำเข้าไม่สำเร็จ")
                        .setMessage(e.message ?: e.toString())
                        .setPositiveButton(R.string.close, null).show()
                }
            }
        }.start()
    }

    /** หน้ายืนยันการนำเข้า: สถิติ + ตัวอย่างพิกัด + เลือกโฟลเดอร์ → กดนำเข้า */
    private fun confirmDataImport(fileName: String, res: DataImporter.ImportResult) {
        // Nothing usable was parsed, so explain and return without saving.
        if (res.waypoints.isEmpty() && res.tracks.isEmpty()) {
            AlertDialog.Builder(this).setTitle("ไม่พบพิกัดในไฟล์")
                .setMessage(
                    "อ่านไฟล์ได้แต่ไม่พบข้อมูลพิกัด" +
                        (if (res.skipped > 0) " (ข้าม ${res.skipped} แถว)" else "") +
                        "\n\nรูปแบบที่รองรับ: CSV ที่มีคอลัมน์ lat/lon หรือพิกัดรูปแบบใดก็ได้ (MGRS/UTM/DMS), GPX, KML, KMZ"
                )
                .setPositiveButton(R.string.close, null).show()
            return
        }
        // ตัวอย่าง 3 จุดแรก
        val preview = res.waypoints.take(3).joinToString("\n") { w -> "${w.lat}, ${w.lon}" }
        val msg = buildString {
            append("พบหมุด ${res.waypoints.size} จุด")
            if (res.tracks.isNotEmpty()) append("  เส้นทาง ${res.tracks.size} เส้น")
            if (res.skipped > 0) append("\nข้าม ${res.skipped} แถวที่อ่านพิกัดไม่ได้")
            if (res.waypoints.size >= 5000) append("\n(จำกัดสูงสุด 5000 จุดต่อครั้ง)")
            if (preview.isNotBlank()) {
                append("\n\nตัวอย่าง:\n"); append(preview)
            }
        }
        // The default folder is the file name without its last extension, capped at 40 chars, for
        // example "site.a.csv" → "site.a". A single waypoint gets "" instead.
        val folderBtn = folderPickerButton(if (res.waypoints.size > 1) fileName.substringBeforeLast('.').take(40) else "")
        val view = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            addView(android.widget.TextView(context).apply { text = msg; textSize = 14f })
            addView(folderBtn)
        }
        AlertDialog.Builder(this).setTitle("นำเข้า: $fileName").setView(view)
            .setPositiveButton("นำเข้า") { _, _ ->
                val folder = folderBtn.tag as String
                Thread {
                    try {
                        // The database write runs off the UI thread. Markers are built only from
                        // the rows it returns.
                        val added = db.importData(res.waypoints, res.tracks, folder)
                        runOnUiThread {
                            added.forEach { addMarker(it) }
                            // One point would give a zero-size bounding box, so centre on it at a
                            // fixed zoom of 16 instead.
                            if (added.size == 1) {
                                b.map.controller.setZoom(16.0)
                                b.map.controller.animateTo(GeoPoint(added[0].lat, added[0].lon))
                            } else if (added.size > 1) {
                                val lats = added.map { it.lat }; val lons = added.map { it.lon }
                                // BoundingBox takes north, east, south, west. The `!!` calls
                                // cannot fail because added has more than one item here. The box
                                // is animated with 64 px padding.
                                b.map.zoomToBoundingBox(
                                    BoundingBox(
                                        lats.maxOrNull()!!,
                                        lons.maxOrNull()!!,
                                        lats.minOrNull()!!,
                                        lons.minOrNull()!!
                                    ), true, 64
                                )
                            }
                            b.map.invalidate()
                            toast("นำเข้าแล้ว: หมุด ${added.size} จุด" +
                                    (if (res.tracks.isNotEmpty()) " เส้นทาง ${res.tracks.size} เส้น (ดูในเมนูเส้นทางที่บันทึก)" else ""))
                        }
                    } catch (e: Exception) {
                        runOnUiThread { toast("บันทึกไม่สำเร็จ: ${e.message}") }
                    }
                }.start()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // ===================== import: GeoTIFF =====================

    /** ให้ผู้ใช้เลือกโหมดนำเข้า GeoTIFF: เลเยอร์ถาวร (มาตรฐาน/ละเอียดสูง) หรือภาพเดียว */
    private fun chooseTiffImportMode(uri: Uri) {
        var name = "geotiff"
        try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (c.moveToFirst() && i >= 0) name = c.getString(i)
            }
        } catch (_: Exception) {
        }
        // Strips a trailing .tif or .tiff in any case, for example "Area.TIFF" → "Area".
        val disp = name.replace(Regex("""\.tiff?$""", RegexOption.IGNORE_CASE), "")
        AlertDialog.Builder(this).setTitle("นำเข้า: $disp").setMenuItems(
            arrayOf(
                "🗂 เลเยอร์ถาวร (มาตรฐาน) — ชัด ลื่น (แนะนำ)",
                "🔍 เลเยอร์ถาวร (ละเอียดสูง) — คมกว่าเมื่อซูมเข้าสุด · ไฟล์ใหญ่/ช้ากว่า",
                "🖼 ภาพเดียว — เร็ว แต่เบลอเมื่อซูมเข้า"
            )
        ) { _, w ->          // 0=มาตรฐาน 1=ละเอียดสูง อื่นๆ=ภาพเดียว
            when (w) {
                0 -> copyThenBuild(uri, disp, 0)
                1 -> copyThenBuild(uri, disp, 1)
                else -> importGeoTiff(uri)
            }
        }.setNegativeButton(R.string.cancel, null).show()
    }

}
