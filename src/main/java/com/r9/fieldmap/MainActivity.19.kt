package com.r9.fieldmap

import android.Manifest
import android.content.SharedPreferences
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.BoundingBox

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    lateinit var prefs: SharedPreferences

    val mbLayers = mutableListOf<MbLayerInfo>()
    val activeMb = HashMap<String, MbTilesLayer.Layer>()

    // ===== GeoTIFF → MBTiles =====

    /** คัดลอกไฟล์ GeoTIFF เข้าโฟลเดอร์แอป (ล้างไฟล์เก่าในโฟลเดอร์ก่อน แล้ว build จากไฟล์นี้) */
    private fun copyThenBuild(uri: Uri, name: String, extraZoom: Int) {
        val msg = TextView(this).apply { setPadding(48, 32, 48, 16); text = "กำลังคัดลอกไฟล์…" }
        val copying = AlertDialog.Builder(this)
            .setTitle("เตรียมไฟล์").setView(msg).setCancelable(false).create()
        copying.show()
        Thread {
            try {
                // Empties the folder first so only the newest copied GeoTIFF stays on disk. Any
                // earlier source that was never built or deleted is removed here.
                val dir = File(getExternalFilesDir(null), "tifsrc").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
                val tif = File(dir, "src_${System.currentTimeMillis()}.tif")
                contentResolver.openInputStream(uri)!!.use { input ->
                    FileOutputStream(tif).use { input.copyTo(it) }
                }
                // The dialog is dismissed and the build started on the UI thread, since both touch
                // views.
                runOnUiThread { copying.dismiss(); startTilePyramid(tif, name, extraZoom) }
            } catch (e: Exception) {
                runOnUiThread { copying.dismiss(); toast("คัดลอกไฟล์ไม่สำเร็จ: ${e.message}") }
            }
        }.start()
    }

    /** โหลดรายการเลเยอร์จาก prefs ข้ามรายการที่ไม่มีไฟล์แล้ว */
    private fun loadMbRegistry() {
        mbLayers.clear()
        // A malformed entry stops the load there. Layers read before it stay in the list, and the
        // rest are lost.
        try {
            val arr = JSONArray(prefs.getString("mbtiles_json", "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Entries whose tile file is gone are skipped. The next save then drops them from
                // prefs for good.
                if (File(o.getString("file")).exists()) mbLayers.add(
                    MbLayerInfo(o.getString("id"), o.getString("name"),
                        o.getString("file"), o.optInt("alpha", 0xFF), o.optBoolean("visible", true))
                )
            }
        } catch (_: Exception) {}
    }

    // ลบ .tmp ที่ค้างจากการสร้าง + เพิ่ม .mbtiles ที่ยังไม่อยู่ในลิสต์กลับเข้าลิสต์
    // (อ่าน metadata ไม่ได้ = ลบไฟล์ทิ้ง)
    private fun recoverOrphanMbTiles() {
        val dir = File(getExternalFilesDir(null), "tiles")
        val files = dir.listFiles() ?: return
        val known = mbLayers.mapTo(HashSet()) { it.file }
        var found = 0
        files.forEach { f ->
            when {
                // Leftover .mbtiles.tmp files come from builds that never finished, so they are
                // deleted without being read.
                f.name.endsWith(".mbtiles.tmp") -> f.delete()
                f.name.endsWith(".mbtiles") && f.absolutePath !in known -> {
                    // A file whose metadata cannot be read is deleted rather than listed.
                    val meta = MbTilesLayer.readMeta(f)
                    if (meta != null) {
                        // Adding the loop counter keeps the ids distinct when several files are
                        // found within the same millisecond.
                        mbLayers.add(MbLayerInfo("mb${System.currentTimeMillis()}_$found",
                            meta.name, f.absolutePath))
                        found++
                    } else f.delete()
                }
            }
        }
        if (found > 0) {
            saveMbRegistry()
            toast("พบเลเยอร์แผนที่ $found รายการ เพิ่มเข้าเมนูแล้ว")
        }
    }

    fun saveMbRegistry() {
        val arr = JSONArray()
        mbLayers.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id); put("name", it.name); put("file", it.file)
                put("alpha", it.alpha); put("visible", it.visible)
            })
        }
        prefs.edit().putString("mbtiles_json", arr.toString()).apply()
    }

    /** เปิดเลเยอร์บนแผนที่ */
    fun attachMbLayer(info: MbLayerInfo) {
        // Attaching is a no-op when this id already has a layer on the map.
        if (activeMb.containsKey(info.id)) return
        val layer = MbTilesLayer.add(b.map, this, File(info.file), info.alpha)
        if (layer == null) { toast("เปิดเลเยอร์ \"${info.name}\" ไม่ได้"); return }
        activeMb[info.id] = layer
        b.map.invalidate()
    }

    fun detachMbLayer(info: MbLayerInfo) {
        // Nothing happens when the layer is not attached, because remove returns null.
        activeMb.remove(info.id)?.let { MbTilesLayer.remove(b.map, it) }
    }

    /** เลื่อนกล้องไปดูพื้นที่เลเยอร์ (อ่าน bounds จาก metadata) */
    fun zoomToMbLayer(info: MbLayerInfo) {
        val m = MbTilesLayer.readMeta(File(info.file)) ?: return
        b.map.zoomToBoundingBox(BoundingBox(m.north, m.east, m.south, m.west), true, 48)
    }

    /** สลับเปิด/ปิดเลเยอร์ แล้วบันทึกสถานะ */
    fun toggleMbFromMenu(info: MbLayerInfo) {
        info.visible = !info.visible
        if (info.visible) {
            attachMbLayer(info)
            zoomToMbLayer(info)
            toast("แสดงแผนที่: ${info.name}")
        } else {
            detachMbLayer(info)
            toast("ซ่อนแผนที่: ${info.name}")
        }
        saveMbRegistry()
        b.map.invalidate()
    }

    /** ลิสต์เลเยอร์แผนที่ถาวร — กดรายการเพื่อเปิดเมนูจัดการเลเยอร์นั้น */
    fun showMbLayerManager() {
        if (mbLayers.isEmpty()) {
            toast("ยังไม่มีเลเยอร์ถาวร — นำเข้า GeoTIFF แบบ \"เลเยอร์ถาวร\" ก่อน"); return
        }
        val items = mbLayers.map {
            // Integer division by 1,048,576, so files under 1 MB show 0MB.
            val mb = File(it.file).length() / 1048576
            "${if (it.visible) "👁" else "🚫"} ${it.name}  (${mb}MB, ${it.alpha * 100 / 255}%)"
        }.toTypedArray()
        // Item i matches mbLayers[i] because the labels were built from the same list in the same
        // order.
        AlertDialog.Builder(this).setTitle("เลเยอร์แผนที่ถาวร")
            .setMenuItems(items) { _, i -> mbLayerActions(mbLayers[i]) }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    /** เมนูจัดการเลเยอร์: แสดง/ซ่อน, ไปที่แผนที่, ความโปร่งใส, ลบ */
    private fun mbLayerActions(info: MbLayerInfo) {
        val items = arrayOf(
            if (info.visible) "ซ่อน" else "แสดง",
            "ไปที่แผนที่นี้",
            "ความโปร่งใส (ตอนนี้ ${info.alpha * 100 / 255}%)",
            "ลบเลเยอร์ (ลบไฟล์ไทล์ด้วย)"
        )
        AlertDialog.Builder(this).setTitle(info.name)
            .setMenuItems(items) { _, i ->
                when (i) {
                    0 -> toggleMbFromMenu(info)
                    1 -> zoomToMbLayer(info)
                    2 -> askMbAlpha(info)
                    3 -> confirmDeleteMbLayer(info)
                }
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    // ---------- วางแผนสร้างไทล์จาก GeoTIFF แล้วถามยืนยันก่อนสร้าง ----------
    private fun startTilePyramid(srcFile: File, name: String, extraZoom: Int) {
        val activity = this
        Thread {
            try {
                val plan = StreamingGeoTiff.openSource(srcFile).use { src ->
                    TilePyramidBuilder.plan(src, extraZoom)
                }
                val mb = plan.estBytes / 1048576
                // Rough build time at about 220 tiles per minute. 1,000 tiles gives 4 minutes, and
                // anything under 220 still shows 1.
                val minutes = (plan.tilesTotal / 220).coerceAtLeast(1)  // ≈220 ไทล์/นาที
                val free = java.io.File(activity.getExternalFilesDir(null), "").freeSpace / 1048576
                runOnUiThread {
                    val warn = buildString {
                        append("ไฟล์ ~$mb MB  •  ว่างเหลือ ~$free MB\n")
                        append("ระดับซูม ได้ประมาณ ${plan.maxZoom} (ไทล์ ${plan.tilesTotal} แผ่น)\n")
                        append("เวลาสร้าง ≈ $minutes นาที + ความคมเท่าเดิม\n")
                        append("ระหว่างสร้าง: หน้าจอจะ ไม่ดับ ไม่ล็อก + แสดงการ์ดความคืบหน้ามุมบน")
                        // Warns when free space is below twice the estimate plus 100 MB. For
                        // example, a 300 MB estimate needs at least 700 MB free.
                        if (free < mb * 2 + 100) append("\n ⚠ พื้นที่ใกล้เต็ม อาจสร้างไม่จบ")
                        if (mb > plan.effectiveLimitMb) append("\n ℹ ไฟล์ใหญ่กว่าเพดาน (RAM ว่าง ~${plan.freeAtStartMb}MB) — ระบบยกเพดานให้อัตโนมัติ")
                    }
                    AlertDialog.Builder(activity)
                        .setTitle("เตรียมสร้างเลเยอร์: $name")
                        .setMessage(warn)
                        .setPositiveButton("เริ่มสร้าง") { _, _ ->
                            activity.builderSrc = srcFile
                            activity.builderName = name
                            activity.builderExtraZoom = extraZoom
                            activity.builderPlan = plan
                            activity.ensureLocationPermission()
                            buildPermLauncher.launch(arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION))
                        }
                        .setNegativeButton(R.string.close) { _, _ -> srcFile.delete() }
                        .show()
                }
            } catch (e: Throwable) {
                // The copied source is removed on any failure so it does not pile up in tifsrc.
                srcFile.delete()
                runOnUiThread {
                    AlertDialog.Builder(activity)
                        .setTitle("นำเข้าไม่สำเร็จ").setMessage(e.message ?: e.toString())
                        .setPositiveButton(R.string.close, null).show()
                }
            }
        }.start()
    }

}
