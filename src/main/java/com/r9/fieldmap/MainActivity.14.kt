package com.r9.fieldmap

import android.graphics.Color
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    lateinit var db: AppDb
    private var shownTrackLine: Polyline? = null

    /** เมนูเส้นทางที่บันทึก: แสดงบนแผนที่ / นำทาง / กราฟความสูง / ส่งออก / ลบ */
    private fun showTrackDialog(t: Track) {
        // The order of these labels must match the indices handled in the when block below.
        val opts = arrayOf(
            "แสดงบนแผนที่",
            "นำทางตามเส้นนี้ (จุดเช็คอัตโนมัติ)",
            "นำทางย้อนกลับ (ปลาย → ต้น)",
            "⛰ กราฟความสูง",
            "📤 ส่งออก (GPX · KML · KMZ)",
            getString(R.string.delete)
        )
        AlertDialog.Builder(this).setTitle(t.name)
            .setMenuItems(opts) { _, w ->
                when (w) {
                    0 -> { // แสดงบนแผนที่
                        val pts = db.trackPoints(t.id).map { GeoPoint(it.lat, it.lon) }
                        if (pts.isEmpty()) { toast("เส้นทางนี้ไม่มีจุด"); return@setMenuItems }
                        // Removes the previously shown track first, so at most one track line is
                        // on the map.
                        shownTrackLine?.let { b.map.overlays.remove(it) }
                        shownTrackLine = Polyline(b.map).apply {
                            outlinePaint.color = Color.parseColor("#3F51B5")
                            outlinePaint.strokeWidth = 7f
                            setPoints(pts)
                        }
                        b.map.overlays.add(shownTrackLine)
                        b.map.controller.animateTo(pts.first())
                        b.map.invalidate()
                    }
                    1 -> navFromPoints(db.trackPoints(t.id).map { CoordUtil.LL(it.lat, it.lon) }, "ปลายทาง (${t.name})")
                    // Reversing the points makes navigation run from the track's end back to its
                    // start.
                    2 -> navFromPoints(db.trackPoints(t.id).map { CoordUtil.LL(it.lat, it.lon) }.reversed(), "จุดเริ่มต้น (${t.name})")
                    3 -> showElevationProfile(t) // กราฟความสูงของเส้น
                    4 -> { val pts = db.trackPoints(t.id)
                        if (pts.isEmpty()) { toast("เส้นทางนี้ไม่มีจุด"); return@setMenuItems }
                        chooseExportFormat(t.name, emptyList(), listOf(Kml.TrackData(t.name, pts))) }
                    5 -> AlertDialog.Builder(this)
                        .setMessage("ลบเส้นทาง \"${t.name}\"?")
                        .setPositiveButton(R.string.delete) { _, _ -> db.deleteTrack(t.id) }
                        .setNegativeButton(R.string.cancel, null).show()
                }
            }.setNegativeButton(R.string.close, null).show()
    }

    /** สร้างเส้นนำทางจากลำดับจุดของเส้น (ทำให้บางลง + จำกัดจำนวนจุด) แล้วเริ่มนำทาง */
    fun navFromPoints(ptsIn: List<CoordUtil.LL>, destName: String) {
        // Checked on the raw points, before simplification.
        if (ptsIn.size < 2) { toast("จุดในเส้นทางไม่พอ"); return }
        // ทำให้เส้นบางลง แล้วจำกัดจำนวนจุดเช็คไว้ราว 60 จุด (เก็บจุดสุดท้ายไว้เสมอ)
        val simp = GeoMath.simplify(ptsIn, 25.0)
        // Point count is capped by keeping every step-th point plus the last point. For example,
        // 150 simplified points give step ceil(150/60) = 3: indices 0, 3, …, 147 (50 points) plus
        // 149, so 51 checkpoints. The result can slightly exceed 60.
        val decim = if (simp.size <= 60) simp else {
            val step = Math.ceil(simp.size / 60.0).toInt()
            simp.filterIndexed { i, _ -> i % step == 0 || i == simp.size - 1 }
        }
        val pts = decim.map { GeoPoint(it.lat, it.lon) }
        startNavigation(pts, destName)
        toast("นำทางตามเส้นทาง (${decim.size} จุดเช็ค)")
    }
}
