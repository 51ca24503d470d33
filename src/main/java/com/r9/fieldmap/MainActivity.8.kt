package com.r9.fieldmap

import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.File
import org.osmdroid.events.MapEventsReceiver

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    private lateinit var b: ActivityMainBinding
    private lateinit var prefs: SharedPreferences

    /** ดาวน์โหลดข้อมูลความสูง (SRTM) ตามที่เห็นในหน้าจอ */
    fun downloadDem() {
        val bb = b.map.boundingBox
        val tiles = mutableSetOf<String>()
        // Each tile covers one whole degree, named by the floored corner. floor gives the
        // south-west corner for negative values too (-0.5 becomes -1). Example: lat 13.2–14.7 and
        // lon 100.1–100.9 give lats 13 and 14 with lon 100, so 2 tiles.
        for (la in kotlin.math.floor(bb.latSouth).toInt()..kotlin.math.floor(bb.latNorth).toInt())
            for (lo in kotlin.math.floor(bb.lonWest).toInt()..kotlin.math.floor(bb.lonEast).toInt())
                tiles.add(Dem.tileId(la, lo))
        // Limit the download to 6 tiles; beyond that the user is asked to zoom in.
        if (tiles.size > 6) { toast("พื้นที่กว้างเกิน (${tiles.size} ไทล์) — ซูมเข้าก่อน"); return }
        val dir = Dem.baseDir ?: return
        // Tiles already on disk are skipped, so a later run fetches only what is missing.
        val todo = tiles.filter { !File(dir, "$it.hgt").exists() }
        if (todo.isEmpty()) { toast("มีข้อมูลความสูงบริเวณนี้แล้ว ✓"); return }

        val msg = TextView(this).apply { setPadding(48, 32, 48, 16); text = "เริ่มดาวน์โหลด ${todo.size} ไทล์…" }
        // The dialog cannot be cancelled, so it stays up until the worker dismisses it.
        val dlg = AlertDialog.Builder(this).setTitle("ดาวน์โหลดข้อมูลความสูง (SRTM)").setView(msg).setCancelable(false).create()
        dlg.show()
        // Network and file work run off the UI thread. Every view change goes through
        // runOnUiThread.
        Thread {
            var ok = 0; var fail = 0
            todo.forEachIndexed { i, id ->
                runOnUiThread { msg.text = "ไทล์ $id (${i + 1}/${todo.size})…" }
                val out = File(dir, "$id.hgt")
                try {
                    val u = java.net.URL(Dem.urlFor(id))
                    u.openStream().use { input ->
                        java.util.zip.GZIPInputStream(input).use { gz ->
                            java.io.FileOutputStream(out).use { gz.copyTo(it) }
                        }
                    }
                    ok++
                } catch (e: Exception) { out.delete(); fail++ }
            }
            // Called once after all tiles are tried, so Dem sees the new files.
            Dem.invalidate()
            runOnUiThread {
                dlg.dismiss()
                toast("ความสูง: สำเร็จ $ok ไทล์" + if (fail > 0) " ล้มเหลว $fail" else " ✓")
            }
        }.start()
    }

    private fun importMbtiles(uri: Uri) {
        // หาชื่อไฟล์เดิม
        var name = "map.mbtiles"
        try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (c.moveToFirst() && i >= 0) name = c.getString(i)
            }
        } catch (e: Exception) {}
        val dir = File(getExternalFilesDir(null), "maps").apply { mkdirs() }
        // ใช้เฉพาะชื่อไฟล์ ไม่ให้ออกนอกโฟลเดอร์ maps
        val dest = File(dir, File(name).name)
        toast("กำลังคัดลอกไฟล์แผนที่…")
        Thread {
            try {
                // A null stream makes !! throw, which leads to the same cleanup and message as a
                // failed copy.
                contentResolver.openInputStream(uri)!!.use { inp ->
                    dest.outputStream().use { out -> inp.copyTo(out) }
                }
                runOnUiThread { toast("นำเข้าแล้ว: $name"); applyLayer("offline") }
            } catch (e: Exception) {
                dest.delete()
                runOnUiThread { toast("นำเข้าไม่สำเร็จ: ${e.message}") }
            }
        }.start()
    }

    // ── หมวดที่ซ่อนไว้ ────────────────────────────────────────
    private fun hiddenCats(): Set<Int> =
        (prefs.getStringSet("hidecats", emptySet()) ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()

    /** ตั้งรายการเมนูโดยใช้แถว menu_row */
    fun AlertDialog.Builder.setMenuItems(items: Array<CharSequence>, onClick: (DialogInterface, Int) -> Unit): AlertDialog.Builder {
        val ad = object : ArrayAdapter<CharSequence>(context, R.layout.menu_row, R.id.mrTitle, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent)
                // Set on every call because convertView may be a recycled row.
                v.findViewById<TextView>(R.id.mrTitle).text = items[position]
                return v
            }
        }
        return setAdapter(ad) { d, w -> onClick(d, w) }
    }

    // ── วาดสัญลักษณ์ ──

    private fun drawSymPistol(c: Canvas, ox: Float, oy: Float, u: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL; p.color = 0xFF111111.toInt()
        // ลำกล้อง+ตัวปืน
        c.drawRect(ox + 1f * u, oy + 6f * u, ox + 23f * u, oy + 11f * u, p)
        // ลำกล้อง (รูยิงซ้าย)
        c.drawRect(ox + 1f * u, oy + 4.5f * u, ox + 3.5f * u, oy + 6f * u, p)
        // ศูนย์หลัง
        c.drawRect(ox + 20.5f * u, oy + 4.6f * u, ox + 22.1f * u, oy + 6f * u, p)
        // ด้าม
        val g = Path().apply {
            moveTo(ox + 3f * u, oy + 11f * u); lineTo(ox + 10f * u, oy + 11f * u)
            lineTo(ox + 7.5f * u, oy + 22f * u); lineTo(ox + 0.5f * u, oy + 22f * u); close()
        }
        c.drawPath(g, p)
        // ไกปืน
        c.drawRect(ox + 12f * u, oy + 12f * u, ox + 13.5f * u, oy + 15f * u, p)
        // โกร่งไก (โค้ง)
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.6f * u
        val tg = Path().apply { moveTo(ox + 10.5f * u, oy + 11f * u)
            cubicTo(ox + 10.5f * u, oy + 16.5f * u, ox + 16f * u, oy + 16.5f * u, ox + 16f * u, oy + 11f * u) }
        c.drawPath(tg, p)
    }

    private fun drawSymBurst(c: Canvas, cx: Float, cy: Float, R: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val path = Path(); val n = 9
        // There are 2n points that alternate between the outer radius R and the inner 0.45R,
        // spaced π/n apart and starting at the top (-π/2). With n = 9 that gives 18 points 20°
        // apart.
        for (i in 0 until n * 2) {
            val r = if (i % 2 == 0) R else R * 0.45f
            val a = Math.PI * i / n - Math.PI / 2
            val x = cx + (Math.cos(a) * r).toFloat(); val y = cy + (Math.sin(a) * r).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        p.style = Paint.Style.FILL; p.color = 0xFFFFB300.toInt(); c.drawPath(path, p)
        // The outline is drawn after the fill so it sits on top.
        p.style = Paint.Style.STROKE; p.strokeWidth = R * 0.14f; p.color = 0xFFE53935.toInt(); c.drawPath(path, p)
        p.style = Paint.Style.FILL; p.color = 0xFFFFF176.toInt(); c.drawCircle(cx, cy, R * 0.3f, p)
    }

    private fun drawSymCar(c: Canvas, ox: Float, oy: Float, u: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL; p.color = 0xFF212121.toInt()
        // ลำตัว (sedan)
        val body = Path().apply {
            moveTo(ox + 2f * u, oy + 16.5f * u); lineTo(ox + 2f * u, oy + 13.5f * u)
            lineTo(ox + 6.5f * u, oy + 13f * u); lineTo(ox + 9f * u, oy + 10.8f * u)
            lineTo(ox + 15.5f * u, oy + 10.8f * u); lineTo(ox + 18f * u, oy + 13f * u)
            lineTo(ox + 22f * u, oy + 13.7f * u); lineTo(ox + 22f * u, oy + 16.5f * u); close()
        }
        c.drawPath(body, p)
        // ล้อ
        c.drawCircle(ox + 7f * u, oy + 16.8f * u, 2.3f * u, p)
        c.drawCircle(ox + 17f * u, oy + 16.8f * u, 2.3f * u, p)
        // The light hubs are drawn over the dark wheels, so this order must stay.
        p.color = 0xFFEEEEEE.toInt()
        c.drawCircle(ox + 7f * u, oy + 16.8f * u, 1.0f * u, p)
        c.drawCircle(ox + 17f * u, oy + 16.8f * u, 1.0f * u, p)
    }

}
