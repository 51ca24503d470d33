package com.r9.fieldmap

import android.content.Intent
import android.content.SharedPreferences
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MainActivity : AppCompatActivity(), MapEventsReceiver {
    private var myLoc: MyLocationNewOverlay? = null
    var lastChatTs = 0L
    private val seenCmds = HashSet<String>()
    lateinit var prefs: SharedPreferences

    // ───────── ทีม ─────────

    fun showTeamDialog() {
        // While sharing is active, the status menu replaces the join form.
        if (TeamState.sharing) {
            showTeamActive(); return
        }
        val teamE = EditText(this).apply {
            hint = "รหัสทีม (ตั้งเองให้เหมือนกันทั้งทีม)"; setText(prefs.getString("team_code", ""))
        }
        val csE = EditText(this).apply {
            hint = "นามเรียกขาน (callsign)"; setText(prefs.getString("team_callsign", ""))
        }
        val telE = EditText(this).apply {
            hint = "เบอร์โทรชุดปฏิบัติ (ไม่บังคับ)"; inputType =
            InputType.TYPE_CLASS_PHONE; setText(prefs.getString("team_tel", ""))
        }
        val box = LinearLayout(this).apply {
            orientation =
                LinearLayout.VERTICAL; setPadding(48, 16, 48, 0)
        }
        box.addView(TextView(this).apply {
            text =
                "เห็นตำแหน่งกันในทีมแบบเรียลไทม์ (Firestore) — ตั้งรหัสทีมให้เหมือนกันทั้งทีม ไม่เก็บประวัติเส้นทาง\n\nแอปเวอร์ชัน ${appVersionName()}"; textSize =
            12f
        })
        box.addView(teamE); box.addView(csE); box.addView(telE)
        AlertDialog.Builder(this).setTitle("👥 เข้าร่วมทีม").setView(ScrollView(this).apply {
            addView(box)
        })
            .setPositiveButton("เริ่มแชร์") { _, _ ->
                val code = teamE.text.toString().trim()
                // A blank callsign falls back to "unit", so memberId() never receives an empty
                // name.
                val cs = csE.text.toString().trim().ifBlank { "unit" }
                // Without a team code, nothing is saved and no service starts.
                if (code.isBlank()) {
                    toast("กรอกรหัสทีม"); return@setPositiveButton
                }
                // Permission is checked before anything is saved, so team_active is written only
                // when the service will actually start.
                if (!hasLocPerm()) {
                    requestPerms(); toast("ต้องอนุญาตตำแหน่งก่อน"); return@setPositiveButton
                }
                // The phone number is capped at 40 characters.
                val tel = telE.text.toString().trim().take(40)
                // team_active is saved as true before the service starts. Leaving is the only
                // shown path that sets it back to false.
                prefs.edit().putString("team_code", code).putString("team_callsign", cs)
                    .putString("team_tel", tel).putBoolean("team_active", true).apply()
                // Per-session tracking is reset so that nothing recorded for a previous team
                // carries into the new one.
                seenCmds.clear();
                lastChatTs = 0L
                ContextCompat.startForegroundService(
                    this, Intent(this, TeamService::class.java)
                        .putExtra("team", code).putExtra("callsign", cs)
                        .putExtra("tel", tel).putExtra("id", memberId(cs))
                )
                toast("เริ่มแชร์ตำแหน่งกับทีม $code")
                promptBatteryIfNeeded(true)
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun showTeamActive() {
        val err = TeamState.lastError
        // A lastSync of 0 means no sync has happened yet and shows "—". Otherwise the age is shown
        // in whole seconds, so 75,400 ms shows as "75 วิ".
        val age = if (TeamState.lastSync > 0) "${(System.currentTimeMillis() - TeamState.lastSync) / 1000} วิ" else "—"
        val msg = buildString {
            if (!TeamState.missionName.isBlank()) append("🎯 ภารกิจ: ${TeamState.missionName}\n")
            append("ทีม: ${TeamState.team}\nนามเรียกขาน: ${TeamState.callsign}\n")
            if (!TeamState.tel.isBlank()) append("📞 เบอร์ชุด: ${TeamState.tel}\n")
            append("เพื่อนออนไลน์: ${TeamState.members.size}\nซิงก์ล่าสุด: $age ที่แล้ว\n")
            if (err != null) append("⚠ ปัญหาเชื่อมต่อ: $err\n")
            if (!isIgnoringBattery())
                append("🔴 แบตเตอรี่ยังถูกจำกัด — เสี่ยงหลุดตอนปิดจอนาน (ตั้งค่าที่เมนู ⚙ การทำงานพื้นหลัง)\n")
            if (TeamState.sos) append("🆘 กำลังส่งสัญญาณ SOS")
        }
        val items = arrayOf(
            "💬 แชททีม (${TeamState.chat.size})",
            "รายชื่อเพื่อน / นำทางไปหา",
            "📋 คำสั่ง/หมุดจาก ศปก. (${TeamState.commands.size})",
            if (TeamState.sos) "ยกเลิก SOS" else "🆘 ส่งสัญญาณ SOS",
            "🚪 ออกจากภารกิจ (หยุดแชร์ ออกจากทีม)",
            "🏁 จบภารกิจ (ลบข้อมูลทีมทั้งหมด)",
        )
        // trimEnd drops the trailing newline left by the last append.
        AlertDialog.Builder(this).setTitle("👥 ทีม (กำลังออนไลน์)\n\n" + msg.trimEnd())
            .setMenuItems(items) { _, w ->
                when (w) {
                    0 -> showChatDialog()
                    1 -> showFriendList()
                    2 -> showCommandList()
                    3 -> onSosPressed()
                    4 -> leaveMission()
                    5 -> confirmEndMission()
                }
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /** แผงรายชื่อเพื่อน — กดคนเดียว = นำทางไปหา */
    private fun showFriendList() {
        val ms = TeamState.members
        if (ms.isEmpty()) {
            toast("ยังไม่มีเพื่อนออนไลน์"); return
        }
        val labels = ms.map { m ->
            val fresh = if (m.ageSec < 120) "●" else if (m.ageSec < 600) "◐" else "○"
            // Distance appears only once this device has its own fix. Otherwise it is omitted.
            val me = myLoc?.myLocation
            val dist = if (me != null) "  " + fmtDist(me.distanceToAsDouble(GeoPoint(m.lat, m.lon))) else ""
            val s = if (m.sos) "🆘 " else ""
            "$s$fresh ${m.callsign}$dist  (${fmtAgeShort(m.ageSec)})"
        }
        AlertDialog.Builder(this).setTitle("เพื่อนในทีม (${ms.size})")
            .setMenuItems(labels.toTypedArray()) { _, w ->
                val f = ms[w]
                confirmNavToFriend(f)
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /** ออกจากภารกิจ — หยุดแชร์ตำแหน่ง + หยุด foreground service + ล้างเลเยอร์ภารกิจบนแผนที่ */
    fun leaveMission() {
        AlertDialog.Builder(this).setTitle("🚪 ออกจากภารกิจ")
            .setMessage(
                "หยุดแชร์ตำแหน่งและออกจากทีม ${TeamState.team}?\n\n" +
                        "คุณจะหายจากจอ ศปก. และเพื่อนร่วมทีม — ข้อมูลของคนอื่นยังอยู่ครบ กลับเข้าร่วมใหม่ได้ทุกเมื่อ")
            .setPositiveButton("ออกจากภารกิจ") { _, _ ->
                prefs.edit().putBoolean("team_active", false).apply()
                stopService(Intent(this, TeamService::class.java))
                clearMissionOverlays()
                toast("ออกจากภารกิจแล้ว — หยุดแชร์ตำแหน่ง")
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

}
