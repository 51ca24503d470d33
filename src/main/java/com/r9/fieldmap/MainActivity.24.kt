package com.r9.fieldmap

import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.util.Calendar
import java.util.Locale
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon

/**
 * Main map screen.
 */
class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    lateinit var db: AppDb

    private val toolOverlays = mutableListOf<Overlay>()

    // ---- Range rings (วงรัศมีคงที่เมตร รอบจุด) ----
    private fun rangeRingDialog() {
        val center = EditText(this).apply { hint = "จุดศูนย์กลาง (เว้นว่าง = กึ่งกลางจอ)" }
        val radii = EditText(this).apply {
            hint = "รัศมี ม. คั่นด้วยจุลภาค"; setText("500,1000,2000")
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0)
            addView(center); addView(radii)
        }
        AlertDialog.Builder(this).setTitle("วงรัศมีรอบจุด").setView(box)
            .setMessage("วาดวงกะระยะรอบจุด เช่น รัศมีอันตราย/ระยะเดินถึง — ใส่หลายวงคั่นด้วยจุลภาค")
            .setPositiveButton("วาด") { _, _ ->
                val c = parseOrCenter(center.text.toString()) ?: return@setPositiveButton
                // Blank, non-numeric and non-positive entries are dropped, so "500,,abc,-1" draws
                // one ring.
                val rs = radii.text.toString().split(",").mapNotNull { it.trim().toDoubleOrNull() }
                    .filter { it > 0 }
                if (rs.isEmpty()) { toast("ใส่รัศมีอย่างน้อย 1 ค่า"); return@setPositiveButton }
                rs.forEach { r ->
                    val ring = Polygon(b.map).apply {
                        points = Polygon.pointsAsCircle(c, r)
                        outlinePaint.color = Color.parseColor("#D81B60")
                        outlinePaint.strokeWidth = 4f
                        fillPaint.color = Color.TRANSPARENT
                    }
                    b.map.overlays.add(ring); toolOverlays.add(ring)
                }
                // หมุดจุดศูนย์กลางพร้อมรายการรัศมี
                addToolMarker(c, "ศูนย์กลาง (" + rs.joinToString { fmtDist(it) } + ")",
                    0xFFD81B60.toInt(), dot = true)
                b.map.controller.animateTo(c); b.map.invalidate()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // ---- พื้นที่: ไร่-งาน-ตารางวา ----
    private fun fmtArea(m2: Double): String {
        // 1 rai is 1600 m² and 1 ngan is 400 m², so 5000 m² gives 3 rai and 0 ngan (the 200 m²
        // left over is under 400).
        val rai = (m2 / 1600).toInt(); val ngan = ((m2 % 1600) / 400).toInt()
        // 1 square wa is 4 m², so the 200 m² remainder of 5000 m² gives 50 wa.
        val wa = Math.round((m2 % 400) / 4.0).toInt()
        val th = buildString {
            if (rai > 0) append("$rai ไร่ ")
            // Once rai is shown, ngan is printed even when it is 0.
            if (rai > 0 || ngan > 0) append("$ngan งาน ")
            append("$wa ตร.วา")
        }
        val si = if (m2 < 1e6) "%.0f ตร.ม.".format(Locale.US, m2) else "%.2f ตร.กม.".format(Locale.US, m2 / 1e6)
        return "$th ($si)"
    }

    // ---- Initial bearing between points, 0..359 degrees ----
    private fun brngDeg(a: GeoPoint, c: GeoPoint): Int {
        val r = FloatArray(2)
        Location.distanceBetween(a.latitude, a.longitude, c.latitude, c.longitude, r)
        // distanceBetween puts the initial bearing in r[1] as -180..180 degrees; the double modulo
        // maps negatives into 0..359, e.g. -90 becomes 270.
        return (((r[1] % 360) + 360) % 360).toInt()
    }

    // ---- GPS + track statistics dialog ----
    fun showStatsDialog() {
        // Without permission, or if getLastKnownLocation throws SecurityException, loc is null and
        // the no-signal line is shown.
        val loc = if (hasLocPerm()) try { getLm().getLastKnownLocation(LocationManager.GPS_PROVIDER) } catch (e: SecurityException) { null } else null
        val sb = StringBuilder()
        if (loc != null) {
            sb.append("MGRS: ${CoordUtil.toMgrs(loc.latitude, loc.longitude)}\n")
            sb.append("%.6f, %.6f\n".format(Locale.US, loc.latitude, loc.longitude))
            sb.append("ความแม่น GPS: ±%.0f ม.\n".format(Locale.US, loc.accuracy))
            sb.append("ความเร็ว: %.1f กม./ชม.\n".format(Locale.US, loc.speed * 3.6))
            sb.append("ความสูง (GPS): %.0f ม.\n".format(Locale.US, loc.altitude))
            Dem.elevationAt(loc.latitude, loc.longitude)?.let { sb.append("ความสูง (แผนที่ DEM): %.0f ม.\n".format(Locale.US, it)) }
            sb.append("อายุข้อมูล: ${(System.currentTimeMillis() - loc.time) / 1000} วินาที\n")
        } else sb.append("ยังไม่มีสัญญาณ GPS\n")

        if (TrackState.running) {
            val pts = db.trackPoints(TrackState.trackId)
            if (pts.size >= 2) {
                val durMs = System.currentTimeMillis() - pts.first().time
                val hrs = durMs / 3_600_000.0
                var up = 0.0; var down = 0.0
                for (i in 1 until pts.size) {
                    val d = pts[i].ele - pts[i - 1].ele
                    // Steps of 2 m or less either way are ignored as GPS height jitter, so they
                    // add nothing to the climb or descent totals.
                    if (d > 2) up += d else if (d < -2) down -= d
                }
                sb.append("\n— กำลังบันทึกเส้นทาง —\n")
                sb.append("ระยะ ${fmtDist(TrackState.distanceM)} | เวลา ${durMs / 60000} นาที\n")
                // The average speed is only shown after 0.01 h (36 s), so a very short run does
                // not divide by a tiny duration.
                if (hrs > 0.01) sb.append("เฉลี่ย %.1f กม./ชม.\n".format(Locale.US, TrackState.distanceM / 1000.0 / hrs))
                sb.append("ขึ้นสะสม +%.0f ม. | ลงสะสม −%.0f ม.".format(Locale.US, up, down))
            }
        }
        AlertDialog.Builder(this).setTitle("📊 สถานะ GPS / สถิติ").setMessage(sb.toString())
            .setPositiveButton(R.string.close, null).show()
    }

    // ---- ดวงอาทิตย์ขึ้น-ตก + ดวงจันทร์ ณ กึ่งกลางแผนที่ ----
    fun showSunMoon() {
        val c = b.map.mapCenter
        val cal = Calendar.getInstance()
        // The offset includes daylight saving at this moment; UTC+7 gives 420 minutes.
        val tz = cal.timeZone.getOffset(System.currentTimeMillis()) / 60000  // นาที
        // Calendar.MONTH counts from zero, hence the +1.
        val st = SunMoon.sunTimes(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH), c.latitude, c.longitude, tz)
        val m = SunMoon.moon(SunMoon.jdFromMillis(System.currentTimeMillis()))
        // Adding 1440 before the modulo keeps the length positive when sunset falls past midnight:
        // rise 1380 and set 60 give 120 minutes. A negative rise or set means no length is shown.
        val daylen = if (st.rise >= 0 && st.set >= 0) ((st.set - st.rise) + 1440) % 1440 else -1
        val msg = buildString {
            append("วันนี้ ณ กึ่งกลางแผนที่\n\n")
            append("แสงเช้า (Civil dawn): ${formatMinutes(st.dawn)}\n")
            append("☀ ดวงอาทิตย์ขึ้น: ${formatMinutes(st.rise)}\n")
            append("เที่ยงสุริยะ: ${formatMinutes(st.noon)}\n")
            append("☀ ดวงอาทิตย์ตก: ${formatMinutes(st.set)}\n")
            append("หมดแสง (Civil dusk): ${formatMinutes(st.dusk)}\n")
            if (daylen >= 0) append("กลางวันยาว: ${daylen / 60} ชม. ${daylen % 60} นาที\n")
            append("\n🌙 ${m.thaiPhase}\n")
            append("ดวงจันทร์สว่าง %.0f%%  (อายุ %.1f วัน)".format(Locale.US, m.illum * 100, m.ageDays))
        }
        AlertDialog.Builder(this).setTitle("☀ ดวงอาทิตย์ – ดวงจันทร์").setMessage(msg)
            .setPositiveButton(R.string.close, null).show()
    }

    private fun formatMinutes(m: Int): String =
        if (m < 0) "–" else "%02d:%02d".format(Locale.US, m / 60, m % 60)
}
