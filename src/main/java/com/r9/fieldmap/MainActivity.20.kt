package com.r9.fieldmap

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.File
import org.osmdroid.events.MapEventsReceiver

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    internal val overlayInfos = mutableListOf<MapOverlayInfo>()
    internal val mbLayers = mutableListOf<MbLayerInfo>()
    internal val activeMb = HashMap<String, MbTilesLayer.Layer>()

    private var tileProgressDialog: AlertDialog? = null
    private var tileProgressText: TextView? = null

    /** ตรวจพื้นที่ว่าง + ยืนยันการสร้าง + เริ่มบริการสร้างไทล์และแสดงความคืบหน้า */
    private fun showTilePyramidPlan(free: Long, mb: Long, minutes: Long, srcFile: File,
                                    plan: TilePyramidBuilder.Plan, name: String, extraZoom: Int) {
        // Needs the estimate times 1.5 plus 300 MB of headroom. For example, mb = 400 requires at
        // least 900 MB free. The source file is deleted here because no build will use it.
        if (free < mb * 3 / 2 + 300) {
            AlertDialog.Builder(this).setTitle("พื้นที่ว่างไม่พอ")
                .setMessage("ต้องการราว ${mb}MB แต่เหลือ ${free}MB — ลบไฟล์บางส่วนก่อน")
                .setPositiveButton(R.string.close, null).show()
            srcFile.delete(); return
        }
        val warn = if (plan.warnings.isEmpty()) "" else "\n\n⚠ " + plan.warnings.joinToString("\n⚠ ")
        AlertDialog.Builder(this).setTitle("สร้างเลเยอร์ถาวร")
            .setMessage(
                "ระดับซูม ${plan.minZoom}–${plan.maxZoom}\n" +
                "จำนวนไทล์ ${plan.tilesTotal} ชิ้น\n" +
                "ขนาดโดยประมาณ ${mb} MB\n" +
                "เวลาโดยประมาณ ~$minutes นาที (ควรเสียบสายชาร์จ)$warn")
            .setPositiveButton("เริ่มสร้าง") { _, _ ->
                val tilesDir = File(getExternalFilesDir(null), "tiles").apply { mkdirs() }
                // A millisecond timestamp gives each build its own output file.
                val out = File(tilesDir, "ov_${System.currentTimeMillis()}.mbtiles")
                // A foreground service keeps the build running after the dialog closes or the
                // activity goes to the background.
                ContextCompat.startForegroundService(this,
                    Intent(this, TileBuildService::class.java)
                        .putExtra("src", srcFile.absolutePath)
                        .putExtra("out", out.absolutePath)
                        .putExtra("name", name)
                        .putExtra("extraZoom", extraZoom))
                showTileProgress()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> srcFile.delete() }
            .show()
    }

    private fun showTileProgress() {
        val tv = TextView(this).apply { setPadding(48,32,48,16); text = "กำลังเริ่ม…" }
        tileProgressText = tv
        tileProgressDialog = AlertDialog.Builder(this).setTitle("กำลังสร้างแผนที่ซ้อน")
            .setView(tv).setCancelable(false)
            .setNegativeButton("ทำงานเบื้องหลัง") { d, _ -> d.dismiss(); tileProgressDialog = null; tileProgressText = null }
            .setNeutralButton("ยกเลิกการสร้าง") { _, _ ->
                startService(Intent(this, TileBuildService::class.java).setAction("com.r9.fieldmap.TILE_CANCEL")) }
            .show()
    }

    private fun onTileBuildUpdate() {
        // Guards against dividing by zero before the total is known. For example, 250 of 1000
        // tiles gives 25%.
        val pct = if (TileBuildState.total > 0L) TileBuildState.done * 100 / TileBuildState.total else 0L
        tileProgressText?.text = "${TileBuildState.msg}\n$pct%  (${TileBuildState.done}/${TileBuildState.total} ไทล์)"
        if (!TileBuildState.running) {
            tileProgressDialog?.dismiss(); tileProgressDialog = null; tileProgressText = null
            // งานสร้างจบแล้ว -> แนบเลเยอร์บนแผนที่และซูมไปที่เลเยอร์ใหม่
            reconcileMbLayers()
        }
    }

    /** หลังโหลดรายการเลเยอร์ใหม่: แนบเลเยอร์ที่ visible แต่ยังไม่อยู่บนแผนที่
     *  และซูมไปยังเลเยอร์ที่เพิ่งสร้างหรือเพิ่งเพิ่ม */
    private fun reconcileMbLayers() {
        // Snapshot the file set before reloading, so that a layer added by the reload can be
        // picked out as newest.
        val before = mbLayers.map { it.file }.toSet()
        loadMbRegistry()
        val newest = mbLayers.lastOrNull { it.file !in before }
        // Layers are keyed by id, so a layer already on the map is never attached twice.
        mbLayers.forEach { if (it.visible && !activeMb.containsKey(it.id)) attachMbLayer(it) }
        val f = TileBuildState.finishedFile
        // finishedFile is cleared first so the zoom and toast happen once per build. Without a
        // finished build, fall back to zooming to the most recently added layer.
        f?.let {
            TileBuildState.finishedFile = null
            mbLayers.firstOrNull { l -> l.file == it }?.let { zoomToMbLayer(it) }
            toast("สร้างเลเยอร์ \"${TileBuildState.layerName}\" เสร็จแล้ว ✓ ชัดทุกระดับซูม")
        } ?: newest?.let { zoomToMbLayer(it); toast("เพิ่มเลเยอร์ \"${it.name}\" แล้ว ✓") }
        // A build error is shown and cleared only when no build finished in this pass. Otherwise
        // it stays set for a later call.
        TileBuildState.error?.let {
            if (f == null) {
                TileBuildState.error = null
                AlertDialog.Builder(this).setTitle("สร้างไม่สำเร็จ").setMessage(it)
                    .setPositiveButton(R.string.close, null).show()
            }
        }
    }

    // ===== นำเข้า GeoTiff =====
    private fun importGeoTiff(uri: Uri) {
        var displayName = "geotiff"
        try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (c.moveToFirst() && i>=0) displayName = c.getString(i)
            }
        } catch (e: Exception) {
            // อ่านชื่อไฟล์ไม่ได้ -> ใช้ชื่อเริ่มต้น
        }
        // Strips a trailing .tif or .tiff in any letter case from the display name.
        displayName = displayName.replace(Regex("\\.tiff?$", RegexOption.IGNORE_CASE), "")
        val msg = TextView(this).apply { setPadding(48,32,48,16); text="กำลังอ่านไฟล์…" }
        val dlg = AlertDialog.Builder(this).setTitle("นำเข้าแผนที่ซ้อน GeoTIFF").setView(msg).setCancelable(false).create()
        dlg.show()
        Thread {
            var tmpForCleanup: File? = null
            try {
                val tmp = File(cacheDir, "import_geotiff.tif"); tmpForCleanup = tmp
                contentResolver.openInputStream(uri)!!.use { ins -> tmp.outputStream().use { ins.copyTo(it) } }
                // อ่านแบบ streaming ก่อน ถ้ารูปแบบไม่รองรับจึงใช้ตัวอ่านสำรอง
                val imp = try {
                    StreamingGeoTiff.parse(tmp, 2600) { p -> runOnUiThread { msg.text = p.toString() } }
                } catch (us: StreamingGeoTiff.UnsupportedTiff) {
                    // The fallback reader is tried only for files up to 220 MB. Larger unsupported
                    // files rethrow the original UnsupportedTiff.
                    if (tmp.length() > 220L * 1024 * 1024) throw us   // ไฟล์ใหญ่เกินสำหรับตัวอ่านสำรอง -> แจ้ง
                    runOnUiThread { msg.text = "รูปแบบพิเศษ กำลังลองตัวอ่านสำรอง…" }
                    GeoTiffImporter.parse(tmp) { p -> runOnUiThread { msg.text = p.toString() } }
                }
                val dir = File(getExternalFilesDir(null), "overlays").apply { mkdirs() }
                val id = System.currentTimeMillis()
                val out = File(dir, "ov_$id.jpg")
                out.outputStream().use { imp.bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }
                // Corners go in the order tl, tr, br, bl, each as lat then lon, giving eight
                // doubles.
                val info = MapOverlayInfo(id, displayName, out.absolutePath,
                    doubleArrayOf(imp.tl.lat,imp.tl.lon, imp.tr.lat,imp.tr.lon, imp.br.lat,imp.br.lon, imp.bl.lat,imp.bl.lon))
                // The registry and the map are only changed on the UI thread.
                runOnUiThread {
                    dlg.dismiss()
                    overlayInfos.add(info); saveOverlayRegistry()
                    addOverlayToMap(info, imp.bitmap); zoomToOverlay(info)
                    toast("นำเข้าแผนที่ซ้อน \"$displayName\" แล้ว")
                }
                tmp.delete()
            } catch (e: Throwable) {
                // Throwable is caught so that OutOfMemoryError gets its own message.
                val msgText = if (e is OutOfMemoryError)
                    "ไฟล์ใหญ่เกินหน่วยความจำของเครื่อง — ย่อไฟล์บนคอมก่อน:\ngdal_translate -outsize 50% 50% -co COMPRESS=LZW in.tif out.tif"
                    else e.message ?: e.toString()
                runOnUiThread {
                    dlg.dismiss()
                    AlertDialog.Builder(this).setTitle("นำเข้าไม่สำเร็จ").setMessage(msgText)
                        .setPositiveButton(R.string.close, null).show()
                }
            } finally { tmpForCleanup?.delete() } // กันไฟล์ import_geotiff.tif ค้างที่ cache
        }.start()
    }
}
