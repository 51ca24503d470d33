package com.r9.fieldmap

import android.util.Base64
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    private val friendMarkers = HashMap<String, Marker>()
    private val friendLabels = HashMap<String, Marker>()   // ป้าย callsign แยกจาก marker ของสมาชิก
    private val dangerAlerted = HashMap<Long, Long>()  // เวลาเตือน SOS ล่าสุดต่อคีย์ (กันเตือนซ้ำถี่)
    val STATUS_LABELS = Statuses.LABELS   // ชื่อสถานะสำหรับแสดงในข้อความเตือน
    private val urgentStAlerted = HashSet<String>() // "id:ts" ของสถานะเร่งด่วนที่แจ้งไปแล้ว (กันเตือนซ้ำ)
    private val lostFriendAlerted = HashSet<String>() // id ที่แจ้งขาดการติดต่อไปแล้ว (จนกว่าจะกลับมาสัญญาณ)
    private val photoMarkers = HashMap<String, Marker>()  // หมุดรูป

    // รับอัปเดตทีม — อัปเดต marker เดิม ไม่สร้างใหม่ทั้งชุด
    private fun onTeamUpdate() {
        updateSosFab()
        // A failure here is ignored so the rest of the update still runs.
        try { pttOnVoice() } catch (_: Exception) {}

        // ลบ marker ของสมาชิกที่หลุดจากทีมแล้ว
        val ids = TeamState.members.map { it.id }.toSet()
        // filter builds a copy of the keys, so removing from the map while looping does not
        // disturb iteration.
        friendMarkers.keys.filter { it !in ids }.forEach { k -> friendMarkers.remove(k)?.let { b.map.overlays.remove(it) } }
        friendLabels.keys.filter { it !in ids }.forEach { k -> friendLabels.remove(k)?.let { b.map.overlays.remove(it) } }

        // อัปเดต marker เดิม (ย้ายตำแหน่ง+เปลี่ยนไอคอน) หรือสร้างใหม่เฉพาะคนที่เพิ่งเข้า
        for (m in TeamState.members) {
            val mk = friendMarkers.getOrPut(m.id) {
                Marker(b.map).apply {
                    setAnchor(Marker.ANCHOR_CENTER, 0.5f)
                    setOnMarkerClickListener { mm, _ ->
                        val mm2 = TeamState.members.find { it.id == mm.relatedObject as? String }
                        // A member who left between update and tap gives null, and no dialog
                        // opens.
                        if (mm2 != null) {
                            AlertDialog.Builder(this@MainActivity)
                                .setTitle(mm2.callsign + (if (mm2.sos) "  🆘" else "") + "\n" + CoordUtil.toMgrs(mm2.lat, mm2.lon) + "  (" + fmtAgeShort(mm2.ageSec) + ")")
                                .setMenuItems(arrayOf("นำทางออฟไลน์ไปหา", "แชร์พิกัดเขา")) { _, which ->
                                    when (which) {
                                        0 -> navigateTo(mm2)
                                        1 -> shareMemberLocation(mm2)
                                    }
                                }
                                .setNegativeButton(R.string.close, null).show()
                        }
                        // Returning true consumes the tap so the default info window does not
                        // open.
                        true
                    }
                }.also { b.map.overlays.add(it) }
            }
            // The id is reassigned on every update, and the click handler looks the member up by
            // id at tap time. This way the dialog shows current data rather than data captured
            // when the marker was made.
            mk.relatedObject = m.id
            mk.position = GeoPoint(m.lat, m.lon)
            mk.title = m.callsign
            mk.icon = friendIcon(m)
            mk.rotation = 0f
            // ป้าย callsign เป็น overlay แยก ไม่มี info window
            val lb = friendLabels.getOrPut(m.id) {
                Marker(b.map).apply { setAnchor(Marker.ANCHOR_CENTER, 0f); infoWindow = null; isFlat = true }
                    .also { b.map.overlays.add(it) } }
            lb.position = GeoPoint(m.lat, m.lon)
            // สีป้ายตาม SOS / อายุสัญญาณ
            val labelColor = when { m.sos -> -44462; m.ageSec < 120 -> -16718218; m.ageSec < 600 -> -16121; else -> -4342339 } // SOS/สด/สาย/เบลอ
            // Names over 14 characters become 13 characters plus an ellipsis, 14 in all.
            val callsign = if (m.callsign.length > 14) m.callsign.take(13) + "…" else m.callsign
            // อีโมจิตามสถานะ
            val stE = when (m.st) {
                "backup" -> "🆘"
                "target" -> "🎯"
                "arrived" -> "✅"
                "ied" -> "💣"
                "recon" -> "👁"
                else -> ""
            }
            // ป้าย = SOS + สถานะ + callsign
            val lblDr = textLabelDrawable(((if (m.sos) "🆘 " else "") + (if (stE.isNotEmpty()) "$stE " else "") + callsign), labelColor, bg = true, sizeSp = 11.5f)
            lb.icon = lblDr
            // วัดความสูงป้ายจริง แล้วเลื่อนป้ายลงใต้จุด 13dp
            val dmf = resources.displayMetrics.density
            // Falls back to 20dp when the drawable reports no height, so the division below never
            // uses zero or a negative number.
            val lblH = if (lblDr.intrinsicHeight > 0) lblDr.intrinsicHeight.toFloat() else 20f * dmf
            // A negative vertical anchor moves the label so its top sits 13dp below the point. For
            // example, at density 2 with a 40px label, the anchor is -26/40 = -0.65.
            lb.setAnchor(Marker.ANCHOR_CENTER, -(13f * dmf) / lblH)
        }

        // เตือน SOS ที่ยังสด (< 2 นาที) — เตือนซ้ำได้ทุก 60 วินาทีต่อคน
        for (m in TeamState.members.filter { it.sos && it.ageSec < 120 }) {
            val key = "sos_" + m.id   // คีย์ต่อสมาชิก
            val now = System.currentTimeMillis()
            // A key seen for the first time reads 0, so it alerts at once. After that it alerts at
            // most once per 60 seconds.
            if (now - (dangerAlerted[key.hashCode().toLong()] ?: 0L) > 60_000L) {
                dangerAlerted[key.hashCode().toLong()] = System.currentTimeMillis()
                vibrate(); vibrate()
                toast("🆘 " + m.callsign + " ส่งสัญญาณขอความช่วยเหลือ!")
            }
        }

        // แจ้งสถานะเร่งด่วน (backup/ied) ครั้งเดียวต่อ id:ts
        for (m in TeamState.members) {
            if ((m.st == "backup" || m.st == "ied") && m.stTs > 0L) {
                // Keying by id and timestamp means a newly set status alerts again, while the same
                // one never repeats.
                val k = m.id + ":" + m.stTs
                if (urgentStAlerted.add(k)) {
                    vibrate()
                    toast("⚠️ ${m.callsign}: ${STATUS_LABELS[m.st] ?: m.st}")
                }
            }
        }

        // แจ้งขาดการติดต่อ: เพื่อนเงียบ 4 นาที – 12 ชม. (ข้ามคนที่ส่ง SOS)
        for (m in TeamState.members) {
            // 240..43199 seconds is 4 minutes up to just under 12 hours. Each id alerts once,
            // until its age drops below 240 and clears it. SOS members and ages of 43200 or more
            // neither alert nor reset.
            if (!m.sos && m.ageSec in 240..43199) {
                if (lostFriendAlerted.add(m.id)) { vibrate(); toast("📵 ${m.callsign} ขาดการติดต่อ ${m.ageSec / 60} นาทีแล้ว — เช็คบัดดี้") }
            } else if (m.ageSec < 240) lostFriendAlerted.remove(m.id) // กลับมาสัญญาณแล้ว → ตั้งใหม่ (ขาดอีกค่อยแจ้งใหม่)
        }

        renderSharedPins()
        renderTeamPhotos()   // หมุดรูปที่แนบพิกัด — แตะ → ดูรูป
        handleCommands()
        handleChat()
        // One redraw after all overlays have changed.
        b.map.invalidate()
    }

    // วาดหมุดรูปที่แนบพิกัดบนแผนที่ (แตะ = ดูรูปเต็ม) — ใช้ไอคอน 📷 ไม่ต้องโหลดรูป
    private fun renderTeamPhotos() {
        val geo = TeamState.photos.filter { it.lat != null && it.lon != null }
        val ids = geo.map { it.id }.toSet()
        photoMarkers.keys.filter { it !in ids }.forEach { k -> photoMarkers.remove(k)?.let { b.map.overlays.remove(it) } }
        for (p in geo) {
            val mk = photoMarkers.getOrPut(p.id) {
                Marker(b.map).apply {
                    setAnchor(Marker.ANCHOR_CENTER, 0.5f)
                    infoWindow = null
                    icon = textLabelDrawable("📷", Color.WHITE, bg = true, sizeSp = 13f)
                    setOnMarkerClickListener { m, _ ->
                        TeamState.photos.find { it.id == m.relatedObject as? String }?.let { showTeamPhoto(it) }
                        true
                    }
                }.also { b.map.overlays.add(it) }
            }
            mk.relatedObject = p.id
            mk.position = GeoPoint(p.lat!!, p.lon!!)
        }
    }

    // โหลดรูปเต็มของหมุดแล้วแสดงเมื่อแตะหมุดแผนที่
    private fun showTeamPhoto(p: TeamPhoto) {
        toast("กำลังโหลดรูป…")
        Fire.getPhotoImg(applicationContext, TeamState.team, p.id) { img ->
            if (img.isNullOrBlank()) { runOnUiThread { toast("โหลดรูปไม่ได้") }; return@getPhotoImg }
            Thread {
                try {
                    // Drops any prefix up to the first comma, so both data-URI and bare Base64
                    // strings decode.
                    val b64 = if (img.contains(",")) img.substringAfter(",") else img
                    val bytes = Base64.decode(b64, Base64.DEFAULT)
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?: throw Exception("ถอดรูปไม่ได้")
                    runOnUiThread {
                        // The image may arrive after the screen closed, and a dialog must not open
                        // on a finished activity.
                        if (!isFinishing && !isDestroyed) showPhotoDialog(p, bmp)   // Activity ยังอยู่ค่อยเปิด dialog
                    }
                } catch (e: Throwable) { runOnUiThread { if (!isFinishing) toast("เปิดรูปไม่ได้: ${e.message}") } }
            }.start()
        }
    }

}
