package com.r9.fieldmap

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.PowerManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import kotlin.io.copyTo
import kotlin.io.use
import kotlin.math.ceil
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline

class MainActivity : AppCompatActivity(), MapEventsReceiver {
    lateinit var b: ActivityMainBinding
    lateinit var prefs: SharedPreferences
    private var roadRoutePolyline: Polyline? = null

    /** Handles the terrain route result: shows its distance, walking time and ascent
     *  and lets the user pick a navigation mode, or falls back to compass navigation. */
    private fun startTerrainNavResult(dlg: AlertDialog, r: TerrainRouter.TRoute?,
                                      dest: GeoPoint, destName: String) {
        dlg.dismiss()
        // A route needs at least two points to draw or follow, so anything shorter falls back to
        // compass navigation.
        if (r == null || r.points.size < 2) {
            toast("หาเส้นทางเดินไม่ได้ (ภูมิประเทศชันล้อมรอบ?) — ใช้เข็มทิศแทน")
            startNavigation(dest, destName); return
        }
        // Full path for drawing; simplified checkpoints, thinned to at most 50.
        val full = r.points.map { GeoPoint(it.lat, it.lon) }
        var cps = GeoMath.simplify(r.points, 35.0)
        if (cps.size > 50) {
            // Keeps every step-th checkpoint plus the last, e.g. 120 points gives step 3, indices
            // 0, 3 … 117 and 119, 41 in all.
            val step = ceil(cps.size / 50.0).toInt()
            cps = cps.filterIndexed { i, _ -> i % step == 0 || i == cps.size - 1 }
        }
        val hr = r.timeSec / 3600; val mn = (r.timeSec % 3600) / 60
        // Hours appear only when nonzero; minutes are always shown, even when 0.
        val timeTxt = buildString { if (hr > 0) append("$hr ชม. "); append("$mn นาที") }
        val msg = "⛰ ${fmtDist(r.distM)} • เดิน ~$timeTxt • ขึ้นสะสม +${r.ascentM.toInt()} ม."
        AlertDialog.Builder(this)
            .setTitle(msg)
            .setMenuItems(arrayOf(
                "🔒 เดินตามเส้นระบบ (จุดเช็ค + เตือนออกนอกเส้น)",
                "🚶 เดินเอง (เส้นเป็นแค่ไกด์ ไม่เตือนออกนอกเส้น)"
            ), terrainNavChoice(cps, destName, full, r, timeTxt, dest))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Draws the terrain route on the map, replacing any previous route line. */
    private fun showRouteLine(full: List<GeoPoint>) {
        val line = full
        roadRoutePolyline?.let { b.map.overlays.remove(it) }
        b.map.apply {
            val pl = Polyline(this).apply {
                outlinePaint.color = Color.parseColor("#2E7D32")
                outlinePaint.strokeWidth = 11f
                outlinePaint.alpha = 170
                setPoints(line)
            }
            roadRoutePolyline = pl; overlays.add(0, pl); invalidate()
        }
    }

    private val seenCmds = HashSet<String>()
    var lastChatTs = 0L


    /** Imports a road graph zip (properties, nodes, edges, …) into the offline
     *  router's directory, replacing the previous graph.                        */
    private fun importGraph(uri: Uri) {
        val msg = TextView(this).apply {
            setPadding(48, 40, 48, 24); text = "กำลังนำเข้ากราฟถนน…"
        }
        val dlg = AlertDialog.Builder(this).setTitle("นำเข้ากราฟถนน").setView(msg).setCancelable(false).create()
        dlg.show()
        Thread {
            try {
                // The loaded graph is released before its directory is deleted and rewritten.
                Router.close()
                val dir = Router.graphDir(this).apply { if (exists()) deleteRecursively(); mkdirs() }
                var n = 0
                ZipInputStream(contentResolver.openInputStream(uri)!!).use { z ->
                    var e = z.nextEntry
                    while (e != null) {
                        if (!e.isDirectory) {
                            // Only the last path segment is kept, so nested entries are written
                            // flat into the graph directory and same-named entries overwrite each
                            // other.
                            val name = File(e.name).name
                            runOnUiThread { msg.text = "นำเข้า: $name" }
                            // ZipInputStream reads only up to the end of the current entry; use
                            // closes the output file, not the zip stream.
                            FileOutputStream(File(dir, name)).use { out -> z.copyTo(out) }
                            n++
                        }
                        e = z.nextEntry
                    }
                }
                // The import succeeds only if a properties file arrived and at least one file was
                // written. Otherwise the old graph is already gone and nothing is reloaded.
                val ok = File(dir, "properties").exists() && n > 0
                runOnUiThread {
                    dlg.dismiss()
                    if (ok) { Router.ensureLoaded(this); toast("นำเข้ากราฟถนนแล้ว ($n ไฟล์) — เปิดโหมดนำทางตามถนนได้เลย") }
                    else toast("ไฟล์ zip ไม่มีข้อมูลกราฟ (ต้องมีไฟล์ properties, nodes, edges …)")
                }
            } catch (e: Exception) { runOnUiThread { dlg.dismiss(); toast("นำเข้าไม่สำเร็จ: ${e.message}") } }
        }.start()
    }

    /** Resumes team sharing that was still active when the app was closed. */
    private fun maybeResumeTeam() {
        // Does nothing if already sharing, avoiding a second service start.
        if (TeamState.sharing) return
        if (!prefs.getBoolean("team_active", false)) return
        val code = prefs.getString("team_code", "") ?: ""
        val cs = prefs.getString("team_callsign", "unit") ?: "unit"
        if (code.isBlank() || !hasLocPerm()) return
        // Clears the command dedup set and chat timestamp so the resumed session starts fresh.
        seenCmds.clear(); lastChatTs = 0L
        ContextCompat.startForegroundService(
            this, Intent(this, TeamService::class.java)
                .putExtra("team", code).putExtra("callsign", cs).putExtra("id", memberId(cs)))
        toast("กลับมาแชร์ตำแหน่งกับทีม $code อัตโนมัติ")

        promptBatteryIfNeeded(force = true)
        // Restore an SOS that is still within its 5-minute window; clear a stale one.
        if (prefs.getBoolean("sos_active", false)) {
            val pressedAt = prefs.getLong("sos_ts", 0L)
            val elapsed = System.currentTimeMillis() - pressedAt
            // A missing timestamp (0) counts as stale. An SOS is restored only while it is under 5
            // minutes old.
            if (pressedAt > 0L && elapsed < 300_000L) {
                TeamService.setSos(applicationContext, true, pressedAt) { }
                // Rounds up, e.g. 61 s elapsed leaves 239 s, shown as 4 minutes.
                val leftMin = ceil((300_000L - elapsed) / 60000.0).toInt()
                b.map.postDelayed({
                    updateSosFab()
                    AlertDialog.Builder(this)
                        .setTitle("🆘 ยังอยู่ในสถานะขอความช่วยเหลือ")
                        .setMessage("ระบบส่ง SOS ให้ ศปก. ต่อแล้ว (เหลือ $leftMin นาทีก่อนปิดอัตโนมัติ)\n" +
                                    "ถ้าปลอดภัยแล้ว ให้แตะปุ่ม SOS สีแดงเพื่อยกเลิก")
                        .setPositiveButton("รับทราบ", null).show()
                }, 1200)
            } else {
                prefs.edit().putBoolean("sos_active", false).remove("sos_ts").apply() // stale
            }
        }
    }

    /**
     * Any failure counts as already exempt.
     */
    private fun isIgnoringBattery(): Boolean = try {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        pm.isIgnoringBatteryOptimizations(packageName)
    } catch (_: Exception) { true }

}
