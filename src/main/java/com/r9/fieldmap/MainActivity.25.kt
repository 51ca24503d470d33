package com.r9.fieldmap

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.osmdroid.events.MapEventsReceiver

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var db: AppDb
    lateinit var prefs: SharedPreferences

    private val zipSaver: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
            if (uri != null) exportBackup(uri)
        }

    private val zipRestorePicker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) importBackup(uri)
        }

    fun showBackupDialog() {
        val opts = arrayOf<CharSequence>(
            "📤 ส่งออกไฟล์สำรอง (.zip)",
            "📥 กู้จากไฟล์สำรอง (แทนที่ข้อมูลปัจจุบัน)"
        )
        AlertDialog.Builder(this)
            .setTitle("สำรอง / กู้ข้อมูล")
            .setMenuItems(opts) { _, which ->
                when (which) {
                    // Locale.US keeps the timestamp in the file name independent of the device
                    // locale.
                    0 -> zipSaver.launch("fieldmap-backup-${SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())}.zip")
                    1 -> zipRestorePicker.launch(arrayOf("application/zip", "*/*"))
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** สำรอง = zip ของไฟล์ฐานข้อมูล (db + wal/shm) + overlays.json + custom_sources.json + ไฟล์ในโฟลเดอร์ overlays และ photos */
    private fun exportBackup(uri: Uri) = Thread {
        // Runs on a background thread, so both outcomes reach the user through runOnUiThread.
        try {
            // ปิด DB ก่อนคัดลอกไฟล์ฐานข้อมูล
            db.close()
            contentResolver.openOutputStream(uri)!!.use { os ->
                java.util.zip.ZipOutputStream(os).use { z ->
                    val dbf = getDatabasePath("fieldmap.db")
                    putFileEntry(z, "fieldmap.db", dbf)
                    putFileEntry(z, "fieldmap.db-wal", File("${dbf.absolutePath}-wal"))
                    putFileEntry(z, "fieldmap.db-shm", File("${dbf.absolutePath}-shm"))
                    // ค่าที่เก็บใน SharedPreferences
                    z.putNextEntry(ZipEntry("overlays.json"))
                    // The "[]" fallback means each JSON entry is always written, even when the
                    // preference was never set.
                    z.write((prefs.getString("overlays_json", "[]") ?: "[]").toByteArray())
                    z.closeEntry()
                    z.putNextEntry(ZipEntry("custom_sources.json"))
                    z.write((prefs.getString("custom_sources", "[]") ?: "[]").toByteArray())
                    z.closeEntry()
                    // ไฟล์ในโฟลเดอร์ overlays
                    File(getExternalFilesDir(null), "overlays").listFiles()?.forEach {
                        putFileEntry(z, "overlays/${it.name}", it)
                    }
                    // ไฟล์ในโฟลเดอร์ photos
                    File(getExternalFilesDir(null), "photos").listFiles()?.forEach {
                        putFileEntry(z, "photos/${it.name}", it)
                    }
                }
            }
            runOnUiThread { toast("ส่งออกข้อมูลสำรองแล้ว ✓ (ไม่รวมไฟล์แผนที่/DEM)") }
        } catch (e: Exception) {
            // A null output stream from !! also ends up here.
            runOnUiThread { toast("สำรองไม่สำเร็จ: ${e.message}") }
        }
    }.start()

    /** เขียนไฟล์หนึ่งไฟล์ลงใน zip ภายใต้ชื่อ name; ข้ามถ้าไม่มีไฟล์ */
    private fun putFileEntry(z: ZipOutputStream, name: String, f: File) {
        // Absent files, such as a wal or shm file that is not on disk, are skipped rather than
        // failing the backup.
        if (!f.exists()) return
        z.putNextEntry(ZipEntry(name))
        FileInputStream(f).use { it.copyTo(z) }
        z.closeEntry()
    }

}
