package com.r9.fieldmap

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.widget.EditText
import android.content.SharedPreferences
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import org.osmdroid.events.MapEventsReceiver

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var prefs: SharedPreferences

    private val bgLocLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private fun requestBgLocation() {
        // Below API 29 there is no separate background location permission to request.
        if (Build.VERSION.SDK_INT < 29) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            == PackageManager.PERMISSION_GRANTED) return
        // The flag is set before the dialog shows, so the explanation appears once, even if
        // dismissed.
        if (prefs.getBoolean("bgloc_asked", false)) return
        prefs.edit().putBoolean("bgloc_asked", true).apply()
        AlertDialog.Builder(this)
            .setTitle("ตำแหน่ง \"อนุญาตตลอดเวลา\"")
            .setMessage("เพื่อให้แชร์ตำแหน่งกับทีมต่อเนื่องแม้เครื่องรีบูตหรือระบบปิดแอปเอง ให้เลือก \"อนุญาตตลอดเวลา\" ในหน้าถัดไป\n\n(สำคัญกับภารกิจค้างคืน/พื้นที่ป่าเขา)")
            .setPositiveButton("ตั้งค่า") { _, _ ->
                try { bgLocLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION) } catch (_: Exception) {}
            }
            .setNegativeButton("ภายหลัง", null)
            .show()
    }

    private val CAT_COLORS = intArrayOf(
        0xFFD32F2F.toInt(), 0xFF1976D2.toInt(), 0xFF7B1FA2.toInt(), 0xFFF57C00.toInt(),
        0xFF0097A7.toInt(), 0xFF388E3C.toInt(), 0xFF6D4C41.toInt(), 0xFF827717.toInt(),
        0xFF455A64.toInt(), 0xFFE64A19.toInt(), 0xFFB71C1C.toInt(), 0xFFE65100.toInt(),
        0xFFF9A825.toInt(), 0xFFAD1457.toInt(), 0xFF4527A0.toInt())
    private fun pendPrefs() = getSharedPreferences("fieldmap", MODE_PRIVATE)

    // ── Field photo (camera) ─────────────────────────────────────────────────
    private var fieldPhotoFile: File? = null
    private val takeFieldPic = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = fieldPhotoFile
        // Sharing is rechecked because the team may have been left while the camera was open;
        // otherwise the file is discarded.
        if (ok && f != null && f.exists() && TeamState.sharing) askPhotoNote(f) { note -> uploadFieldPhoto(f, note) } else f?.delete()
    }
    fun takeFieldPhoto() {
        if (!TeamState.sharing) { toast("เข้าร่วมทีมก่อนจึงจะส่งรูปได้"); return }
        try {
            val f = File(cacheDir, "field_${System.currentTimeMillis()}.jpg")
            fieldPhotoFile = f
            // save the file path before the camera opens, in case the process is killed meanwhile
            pendPrefs().edit().putString("pending_photo", f.absolutePath).commit()
            val uri = FileProvider.getUriForFile(this, "com.r9.fieldmap.fileprovider", f)
            takeFieldPic.launch(uri)
        } catch (e: Exception) { toast("เปิดกล้องไม่ได้: ${e.message}") }
    }
    private fun askPhotoNote(f: File?, cb: (String) -> Unit) {
        val et = EditText(this).apply { hint = "คำอธิบายรูป (เว้นว่างได้)" }
        AlertDialog.Builder(this).setTitle("📷 ส่งรูปให้ ศปก.").setView(et)
            .setPositiveButton("ส่ง") { _, _ -> cb(et.text?.toString()?.trim() ?: "") }
            .setNegativeButton(R.string.cancel) { _, _ -> try { f?.delete() } catch (_: Exception) {} }
            .setOnCancelListener { try { f?.delete() } catch (_: Exception) {} }.show()
    }
    fun uploadFieldPhoto(f: File, note: String) {
        toast("กำลังย่อรูป…")
        // Decoding and compressing run off the UI thread; every toast goes back through
        // runOnUiThread.
        Thread {
            try {
                // open, downscale to <=1280px, correct orientation, re-encode smaller
                val opt0 = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(f.absolutePath, opt0)
                val maxDim = max(opt0.outWidth, opt0.outHeight)
                val opt = BitmapFactory.Options().apply { inSampleSize = sampleFor(maxDim, 1280) }
                var bmp = BitmapFactory.decodeFile(f.absolutePath, opt) ?: throw Exception("อ่านรูปไม่ได้")
                val mx = max(bmp.width, bmp.height)
                // The sampled decode can still exceed 1280px; a 2000x1500 result scales by 0.64 to
                // 1280x960.
                if (mx > 1280) {
                    val sc = 1280f / mx
                    val scaled = Bitmap.createScaledBitmap(bmp, (bmp.width * sc).toInt().coerceAtLeast(1),
                                                           (bmp.height * sc).toInt().coerceAtLeast(1), true)
                    // createScaledBitmap can return the same bitmap, so recycle only when a new
                    // one came back, or the bitmap still in use would be freed.
                    if (scaled !== bmp) { bmp.recycle(); bmp = scaled }
                }
                // Rotation runs after downscaling, so it works on at most 1280px. If EXIF can't be
                // read, the photo is sent unrotated rather than failing.
                try {
                    val deg = when (ExifInterface(f.absolutePath).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f; ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f; else -> 0f }
                    if (deg != 0f) {
                        val rot = android.graphics.Matrix().apply { postRotate(deg) }
                        val rb = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, rot, true)
                        // Same rule as the scaling step: createBitmap may hand back the input
                        // unchanged.
                        if (rb !== bmp) { bmp.recycle(); bmp = rb }
                    }
                } catch (_: Throwable) {}
                // step JPEG quality down from q=62 by 12 (stopping at 25 or below) until the
                // base64 data URL is shorter than 660000 characters
                var bytes = ByteArray(0); var q = 62
                while (true) {
                    ByteArrayOutputStream().also { bos ->
                        bmp.compress(Bitmap.CompressFormat.JPEG, q, bos); bytes = bos.toByteArray()
                    }
                    // Base64 output length without encoding: 4 chars per started 3-byte group,
                    // e.g. 480000 bytes → 640000 chars. The 23 is the length of the
                    // "data:image/jpeg;base64," prefix.
                    val b64len = 4 * ((bytes.size + 2) / 3)
                    // Qualities tried are 62, 50, 38, 26, 14. The loop stops after the q=14 pass
                    // whatever the size, so it compresses at most five times.
                    if (b64len + 23 < 660000 || q <= 25) break
                    q -= 12
                }
                val b64 = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                // Only reached when even the last quality missed the 660000 target; the real
                // string length is checked against a looser ceiling.
                if (b64.length >= 700_000) {   // still too large → give up and drop the file
                    runOnUiThread { toast("รูปใหญ่เกินไป — ลองถ่ายใหม่") }
                    try { f.delete() } catch (_: Exception) {}
                    return@Thread
                }
                // attach the last known fix only if it is at most 3 minutes old
                val freshLoc = TeamService.getLastKnownForSos()
                // The 0.. lower bound also drops fixes stamped in the future.
                val loc = if (freshLoc != null && (System.currentTimeMillis() - freshLoc.time) in 0..180_000L)
                              freshLoc else null
                // w and h are read after rotation, so they match the encoded image. bmp is
                // recycled only after this.
                val data = hashMapOf<String, Any?>("by" to TeamState.selfId, "cs" to TeamState.callsign, "note" to note, "img" to b64,
                    "w" to bmp.width, "h" to bmp.height)
                if (loc != null) { data["lat"] = loc.latitude; data["lon"] = loc.longitude }
                bmp.recycle()
                runOnUiThread { toast("กำลังส่งรูป (${bytes.size/1024} KB)…") }
                // On error the file and the "pending_photo" entry are both kept.
                Fire.putPhoto(applicationContext, TeamState.team, data) { err ->
                    if (err == null) {
                        try { f.delete() } catch (_: Exception) {}
                        pendPrefs().edit().remove("pending_photo").apply()   // uploaded — nothing left to recover
                        runOnUiThread { toast("ส่งรูปให้ ศปก.แล้ว ✓") }
                    } else runOnUiThread { toast("ส่งรูปไม่สำเร็จ: $err") }
                }
            
            } catch (ex: Throwable) { runOnUiThread { toast("ส่งรูปไม่สำเร็จ: ${ex.message}") } }
        }.start()
    }

    private var pendingExport: ExportJob? = null

    private fun runExport(uri: Uri?) {
        // The job is cleared before the null check so a cancelled picker leaves no stale job
        // behind.
        val job = pendingExport; pendingExport = null
        if (uri == null || job == null) return
        val label = when (job.fmt) { 1 -> "KML"; 2 -> "KMZ"; else -> "GPX" }
        Thread {
            try {
                // A null stream throws here and ends in the failure toast.
                contentResolver.openOutputStream(uri)!!.use { os ->
                    when (job.fmt) {
                        1 -> os.write(Kml.document(job.wpts, job.tracks, CAT_NAMES, CAT_COLORS, docName = job.docName).toByteArray(Charsets.UTF_8))
                        2 -> Kml.writeKmz(os, job.wpts, job.tracks, CAT_NAMES, CAT_COLORS, job.photoFiles, job.docName)
                        // With no waypoints this reads tracks[0]; an empty track list throws and
                        // ends in the failure toast.
                        0 -> os.write((if (job.wpts.isNotEmpty()) Gpx.waypoints(job.wpts) else Gpx.track(job.tracks[0].name, job.tracks[0].points)).toByteArray(Charsets.UTF_8))
                    }
                }
                runOnUiThread { toast("ส่งออก $label แล้ว ✓") }
            
            } catch (ex: Throwable) { runOnUiThread { toast("ส่งออกไม่สำเร็จ: ${ex.message}") } }
        }.start()
    }

}
