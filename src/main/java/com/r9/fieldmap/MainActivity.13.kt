package com.r9.fieldmap

import android.content.SharedPreferences
import android.graphics.Color
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    lateinit var db: AppDb
    private var liveTrackLine: Polyline? = null
    private var measuring = false
    private var navTarget: GeoPoint? = null
    private var planningRoute = false
    lateinit var prefs: SharedPreferences
    private var lastFolder = ""

    // ---------- folders ----------
    private fun exportFolder(name: String) {
        val wpts = db.waypoints().filter { it.folder == name }
        if (wpts.isEmpty()) { toast("ไม่มีหมุดในกลุ่มนี้"); return }
        chooseExportFormat(name, wpts, emptyList())
    }

    /** ถามรูปแบบไฟล์ที่จะส่งออก (GPX / KML / KMZ)
     *  @param baseName ใช้ตั้งชื่อไฟล์ (ตัดอักขระแปลกออก; ถ้าว่างใช้ "fieldmap")
     *  @param tracks เส้นทางที่จะส่งออกด้วย
     *
     *  ป้าย KMZ บอกว่ามีรูปถ่ายด้วยเมื่อมีหมุดที่มีไฟล์รูปอยู่จริง */
    internal fun chooseExportFormat(baseName: String, wpts: List<Waypoint>, tracks: List<Kml.TrackData> = emptyList()) {
        if (wpts.isEmpty() && tracks.isEmpty()) { toast("ไม่มีข้อมูลให้ส่งออก"); return }
        // Each run of characters other than word characters and the Thai block becomes one
        // underscore, and edge underscores are trimmed, so "แปลง A/B" gives "แปลง_A_B". A name
        // with nothing left falls back to "fieldmap".
        val safe = baseName.replace(Regex("[^\\w\u0E01-\u0E59]+"), "_").trim('_').ifBlank { "fieldmap" }
        val hasPhotos = wpts.any { it.photo.isNotBlank() && File(it.photo).exists() }
        val kmzLabel = if (hasPhotos) "KMZ (KML + รูปถ่าย)" else "KMZ (บีบอัดไฟล์เดียว)"
        AlertDialog.Builder(this).setTitle("รูปแบบไฟล์ส่งออก")
            .setMenuItems(arrayOf("GPX", "KML (Google Earth)", kmzLabel)) { _, which ->
                val ext = when (which) { 0 -> "gpx"; 1 -> "kml"; else -> "kmz" }
                // The file name comes only from the base name and extension, so exporting the same
                // name and format again overwrites the earlier file in the cache.
                val file = File(cacheDir, "$safe.$ext")
                when (which) {
                    0 -> file.writeText(Gpx.export(wpts, null, tracks))
                    1 -> file.writeText(Kml.export(wpts, null, tracks))
                    else -> Kml.writeKmz(file, wpts, null, tracks)
                }
                shareFile(file)
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun deleteFolderDialog(name: String) {
        AlertDialog.Builder(this).setTitle("ลบกลุ่ม 📁$name")
            .setMessage("จะทำอย่างไรกับหมุดในกลุ่มนี้?")
            .setPositiveButton("ลบหมุดทั้งกลุ่ม") { _, _ ->
                db.deleteFolder(name, deleteWaypoints = true)
                clearFolderHidden(name); reloadWaypointMarkers(); toast("ลบกลุ่มและหมุดแล้ว")
            }
            .setNeutralButton("ย้ายหมุดออก (เก็บหมุด)") { _, _ ->
                db.deleteFolder(name, deleteWaypoints = false)
                clearFolderHidden(name); reloadWaypointMarkers(); toast("ย้ายหมุดออกจากกลุ่มแล้ว")
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun clearFolderHidden(name: String) {
        // Prefs are written only when the folder was actually in the hidden set.
        val s = hiddenFolders().toMutableSet(); if (s.remove(name)) prefs.edit().putStringSet("hidefolders", s).apply()
        // Clears lastFolder when it still names the removed folder.
        if (lastFolder == name) lastFolder = ""
    }

    private fun showCatFilter() {
        val hidden = hiddenCats().toMutableSet()
        val names = CAT_NAMES
        val checked = BooleanArray(names.size) { i -> i !in hidden }
        AlertDialog.Builder(this).setTitle("แสดงหมุดประเภทใดบ้าง")
            .setMultiChoiceItems(names, checked) { _, which, isChecked ->
                if (isChecked) hidden.remove(which) else hidden.add(which)
            }
            .setPositiveButton(R.string.save) { _, _ ->
                prefs.edit().putStringSet("hidecats", hidden.map { it.toString() }.toSet()).apply()
                reloadWaypointMarkers()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // ---------- tracking ----------
    private fun onTrackUpdate() {
        if (TrackState.running) {
            // The recording status is shown only when navigation and route planning are not using
            // the status bar.
            if (navTarget == null && !planningRoute) showStatus("● REC  ${TrackState.pointCount} จุด | ${fmtDist(TrackState.distanceM)}")
            redrawLiveTrack()
        } else {
            if (!measuring && navTarget == null && !planningRoute) hideStatus()
            // Keep-screen-on stays set while a navigation target is active.
            if (navTarget == null) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            liveTrackLine?.let { b.map.overlays.remove(it); liveTrackLine = null }
            b.map.invalidate()
        }
    }

    private fun redrawLiveTrack() {
        val tid = TrackState.trackId
        // A negative id means no track is active, so there is nothing to draw.
        if (tid < 0) return
        val pts = db.trackPoints(tid).map { GeoPoint(it.lat, it.lon) }
        // The polyline is created once and reused. Later updates only replace its points.
        if (liveTrackLine == null) {
            liveTrackLine = Polyline(b.map).apply {
                outlinePaint.color = Color.parseColor("#E91E63"); outlinePaint.strokeWidth = 7f
            }
            b.map.overlays.add(liveTrackLine)
        }
        liveTrackLine!!.setPoints(pts)
        b.map.invalidate()
    }

    internal fun showTrackList() {
        val list = db.tracks()
        if (list.isEmpty()) { toast("ยังไม่มีเส้นทางที่บันทึก"); return }
        // A fixed locale keeps the date text the same whatever the device locale is.
        val df = SimpleDateFormat("d/M/yy HH:mm", Locale.US)
        val names = list.map { "${it.name} — ${it.pointCount} จุด (${df.format(Date(it.started))})" }
        AlertDialog.Builder(this).setTitle("เส้นทางที่บันทึก")
            .setMenuItems(names.toTypedArray()) { _, which -> showTrackDialog(list[which]) }
            .setNegativeButton(R.string.close, null).show()
    }

}
