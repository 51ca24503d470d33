package com.r9.fieldmap

import android.content.Intent
import android.content.SharedPreferences
import android.location.LocationManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MainActivity : AppCompatActivity(), MapEventsReceiver {
    lateinit var db: AppDb
    private var myLoc: MyLocationNewOverlay? = null
    lateinit var prefs: SharedPreferences
    private var tts: android.speech.tts.TextToSpeech? = null
    private var ttsReady = false

    private fun confirmRestore(uri: android.net.Uri) {
        AlertDialog.Builder(this)
            .setTitle("กู้ข้อมูลจากไฟล์สำรอง")
            .setMessage("หมุด เส้นทาง และแผนที่ซ้อนปัจจุบันจะถูกแทนที่ทั้งหมด ยืนยัน?")
            .setPositiveButton("กู้ข้อมูล") { _, _ ->
                Thread {
                    try {
                        // The database is closed before the file under it is replaced.
                        db.close()
                        val dbf = getDatabasePath("fieldmap.db")
                        // Old WAL and SHM files are removed so they cannot be applied to the
                        // restored database. An archive without them leaves none behind.
                        File(dbf.absolutePath + "-wal").delete()
                        File(dbf.absolutePath + "-shm").delete()
                        val ovDir = File(getExternalFilesDir(null), "overlays").apply { mkdirs() }
                        val phDir = File(getExternalFilesDir(null), "photos").apply { mkdirs() }
                        java.util.zip.ZipInputStream(contentResolver.openInputStream(uri)!!).use { z ->
                            while (true) {
                                // Entries with any other name are read past and ignored.
                                val e = z.nextEntry ?: break
                                when {
                                    e.name == "fieldmap.db" -> java.io.FileOutputStream(dbf).use { z.copyTo(it) }
                                    e.name == "fieldmap.db-wal" -> java.io.FileOutputStream(File(dbf.absolutePath + "-wal")).use { z.copyTo(it) }
                                    e.name == "fieldmap.db-shm" -> java.io.FileOutputStream(File(dbf.absolutePath + "-shm")).use { z.copyTo(it) }
                                    e.name == "overlays.json" -> prefs.edit().putString("overlays_json", z.readBytes().toString(Charsets.UTF_8)).apply()
                                    e.name == "custom_sources.json" -> prefs.edit().putString("custom_sources", z.readBytes().toString(Charsets.UTF_8)).apply()
                                    // Only the last name component of the entry is kept, so
                                    // "overlays/a/b.png" is written as ovDir/b.png.
                                    e.name.startsWith("overlays/") && !e.isDirectory -> java.io.FileOutputStream(File(ovDir, File(e.name).name)).use { z.copyTo(it) }
                                    e.name.startsWith("photos/") && !e.isDirectory -> java.io.FileOutputStream(File(phDir, File(e.name).name)).use { z.copyTo(it) }
                                }
                            }
                        }
                        // The activity is recreated so everything loads again from the restored
                        // files and prefs.
                        runOnUiThread { toast("กู้ข้อมูลแล้ว ✓ กำลังโหลดใหม่…"); recreate() }
                    } catch (e: Exception) { runOnUiThread { toast("กู้ข้อมูลไม่สำเร็จ: ${e.message}") } }
                }.start()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun ensureTts() {
        // ttsReady is set only on SUCCESS. If init fails, speak() keeps returning early.
        if (tts == null) tts = android.speech.tts.TextToSpeech(this) { st ->
            if (st == android.speech.tts.TextToSpeech.SUCCESS) {
                try { tts?.language = java.util.Locale("th", "TH") } catch (_: Exception) {}
                ttsReady = true
            }
        }
    }
    internal fun speak(text: String) {
        if (silentMode()) return
        if (!prefs.getBoolean("voice", true)) return
        // While the engine is not ready, a call only starts it, and this text is dropped rather
        // than queued.
        if (!ttsReady) { ensureTts(); return }
        try {
            tts?.speak(text, android.speech.tts.TextToSpeech.QUEUE_ADD, null, "nav")
        } catch (_: Exception) {}
    }

    private fun startRoadNav(dest: GeoPoint, destName: String, profile: String) {
        if (!hasLocPerm()) { requestPerms(); return }
        // Falls back to the last GPS fix when the overlay has no location yet.
        val me = myLoc?.myLocation
            ?: try { getLm().getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { GeoPoint(it.latitude, it.longitude) } } catch (_: SecurityException) { null }
        if (me == null) { toast("ยังไม่มีตำแหน่ง GPS — รอสัญญาณก่อน"); return }
        ensureTts()
        val w = android.widget.TextView(this).apply { setPadding(48,40,48,24); text = "กำลังคำนวณเส้นทาง…" }
        val dlg = AlertDialog.Builder(this).setView(w).setCancelable(false).create().also { it.show() }
        Thread {
            // Graph loading and routing run off the UI thread. The dialog cannot be cancelled
            // until a result comes back.
            if (!com.r9.fieldmap.Router.ensureLoaded(this))   // โหลดกราฟถนน
                return@Thread runOnUiThread { dlg.dismiss(); toast("โหลดกราฟถนนไม่ได้: ${com.r9.fieldmap.Router.loadError ?: ""}") }
            val r = com.r9.fieldmap.Router.route(me.latitude, me.longitude, dest.latitude, dest.longitude, profile)
            runOnUiThread {
                dlg.dismiss()
                if (r == null) return@runOnUiThread toast("หาเส้นทางไม่พบ (จุดนอกเครือข่ายถนน?)")
                startForegroundService(Intent(this, NavForegroundService::class.java))
                binding.navCard.visibility = View.VISIBLE
                // The route fraction is scaled to 0..1000, so 0.42 gives 420.
                binding.navBar.max = 1000; binding.navBar.progress = (r.progress * 1000).toInt()
                binding.navArrow.text = r.arrow; binding.navText.text = r.instruction
                binding.navDist.text = "≈ ${r.distMeters.toInt()} ม."
                binding.navEta.text = "ถึง ${Router.etaText(r.etaSec)} (เหลือ ${Router.durText(r.etaSec)})"
                binding.navDest.visibility = View.VISIBLE
                binding.navDest.text = "เป้าหมาย: ${destName ?: "ปักหมุด"}"
                binding.navCancel.text = "✕ $destName"
                binding.navCancel.setOnClickListener { stopNav(); binding.navCard.visibility = View.GONE }
                speak(r.instruction)
                appendLog("NAV", "${profile} → $destName ≈${r.distMeters.toInt()}ม.")
            }
        }.start()
    }

}
