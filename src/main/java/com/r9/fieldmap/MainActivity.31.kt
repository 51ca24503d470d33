package com.r9.fieldmap

import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.r9.fieldmap.databinding.ActivityMainBinding
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

/**
 * FieldMap main screen: map, team tracking, commands and SOS.
 */
class MainActivity : AppCompatActivity(), MapEventsReceiver {

    internal lateinit var b: ActivityMainBinding
    private var navTarget: GeoPoint? = null

    // dedupe sets, reset on mission change
    private val seenCmds = HashSet<String>()
    private val urgentStAlerted = HashSet<String>()
    private val lostFriendAlerted = HashSet<String>()
    private val zoneInside = HashSet<String>()
    private val seenSosCmds = HashSet<String>()   // SOS acks/all-clear already alerted
    private val seenRollCmds = HashSet<String>()  // roll-call commands already alerted
    private var rollFirst = false

    /** Tear down all mission overlays/state in the UI. */
    internal fun clearMissionOverlays() {
        // Navigation is stopped before the team state is emptied, while navTarget is still set.
        if (navTarget != null) stopNavigation(true)
        TeamState.members = emptyList()
        TeamState.commands = emptyList()
        TeamState.chat = emptyList()
        TeamState.sharedPins = emptyList()
        TeamState.photos = emptyList()
        TeamState.missionName = ""
        // rollFirst is set to true here, unlike its initial false.
        seenCmds.clear(); seenSosCmds.clear(); seenRollCmds.clear(); rollFirst = true
        zoneInside.clear(); urgentStAlerted.clear(); lostFriendAlerted.clear()
        // Errors from the refresh are swallowed so that the map redraw below still runs after a
        // partial reset.
        try { onTeamUpdate() } catch (e: Exception) {}
        b.map.invalidate()
    }

    /** "จบภารกิจ" — end the mission for the whole team. */
    private fun confirmEndMission() {
        AlertDialog.Builder(this)
            .setTitle("จบภารกิจ")
            .setMessage(
                "จบภารกิจทีม ${TeamState.team} ?\n\n" +
                "• ปลดกำลังพลทุกนายออกจากทีม — ทุกเครื่องหยุดส่งตำแหน่งทันที\n" +
                "• เก็บสำนวนไว้ครบ — แชท คำสั่ง หมุด ภาพ เสียง ไม่ถูกลบ\n\n" +
                "ใช้เมื่อจบภารกิจแล้วเท่านั้น — มีผลกับทุกคนในทีม\n" +
                "ถ้ากดผิด: เข้าร่วมทีมใหม่ได้ตามปกติ (กด 👥 ทีม)\n\n" +
                "หมายเหตุ: ชื่อภารกิจถูกล็อกให้ ศปก. เป็นผู้ปิดเท่านั้น"
            )
            .setPositiveButton("จบภารกิจ") { _, _ ->
                TeamService.endMission(applicationContext) { ok, _ ->
                    runOnUiThread { if (ok) clearMissionOverlays() }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Browsable list of received commands (tap to review) — newest first. */
    private fun showCommandList() {
        // SOS acks, all-clears, roll-calls and status entries are not listed here, so the count in
        // the title covers only the remaining types.
        val list = TeamState.commands
            .filter { it.type != "sosack" && it.type != "sosclear" && it.type != "rollcall" && it.type != "status" }
        if (list.isEmpty()) { toast("ยังไม่มีคำสั่งจาก ศปก."); return }
        val labels = list.reversed().map {
            val mark = if (it.acked) "✅ " else ""
            mark + when (it.type) {
                "pin" -> "📌 ${it.name}"
                "grid" -> "▦ ${it.name.ifBlank { "ตารางค้นหา" }} (${it.cols}×${it.rows})"
                "zone" -> "⛔ ${it.name.ifBlank { "เขตอันตราย" }}"
                "route" -> "➡ ${it.name.ifBlank { "แนวเดิน" }}"
                else -> "📢 ${it.text}"
            }
        }.toTypedArray()
        // This must be in the same order as labels, because the dialog's `which` index selects
        // from it. Reversing puts the last entry of TeamState.commands at the top.
        val rev = list.reversed()
        setMenuItems(AlertDialog.Builder(this).setTitle("คำสั่งจาก ศปก. (${list.size})"), labels) { _, which ->
            showCommandDialog(rev[which])
        }.setNegativeButton(R.string.close, null).show()
    }

    /** SOS button: asks to join a team first, cancels an active SOS, or sends one. */
    private fun onSosPressed() {
        // Sending requires both active sharing and a non-blank team. Either one missing leads to
        // the join prompt instead.
        if (!TeamState.sharing || TeamState.team.isBlank()) {
            AlertDialog.Builder(this)
                .setTitle("ยังไม่ได้เข้าร่วมทีม")
                .setMessage("ต้องเข้าร่วมทีมก่อนจึงจะส่ง SOS ถึง ศปก. ได้\n\nเปิดเมนู ⋯ → 👥 ทีม เพื่อเข้าร่วม")
                .setPositiveButton("เข้าร่วมทีม") { _, _ -> showTeamDialog() }
                .setNegativeButton(R.string.cancel, null).show()
            return
        }
        // While SOS is active, the button cancels it and never sends a second SOS.
        if (TeamState.sos) {
            AlertDialog.Builder(this).setTitle("ยกเลิก SOS?")
                .setMessage("ศปก. จะถือว่าคุณปลอดภัยแล้ว")
                .setPositiveButton("ยกเลิก SOS") { _, _ ->
                    TeamService.setSos(applicationContext, false) {
                        runOnUiThread { updateSosFab() }
                    }
                    // The FAB is refreshed right away and again when the service callback arrives.
                    updateSosFab()
                }.setNegativeButton("ยัง SOS อยู่", null).show()
            return
        }
        toast("🆘 กำลังส่ง SOS…")
        // Two vibrations in a row make the send noticeable without looking at the screen.
        vibrate(); vibrate()
        TeamService.setSos(applicationContext, true) { sent ->
            runOnUiThread {
                // This is read when the callback runs, after the send attempt, and chooses between
                // the position and no-GPS messages.
                val gpsFix = TeamService.lastKnownForSos != null
                if (sent) {
                    speak("ส่งสัญญาณขอความช่วยเหลือแล้ว")
                    AlertDialog.Builder(this)
                        .setTitle("🆘 ส่ง SOS ถึง ศปก. แล้ว")
                        .setMessage(
                            if (gpsFix) "ศปก. เห็นตำแหน่งคุณแล้ว อยู่กับที่ถ้าปลอดภัย"
                            else "⚠ เครื่องยังจับพิกัด GPS ไม่ได้\nศปก. รู้ว่าคุณขอความช่วยเหลือ แต่ยังไม่รู้ตำแหน่ง — แจ้งตำแหน่งทางวิทยุด้วย"
                        )
                        .setPositiveButton("รับทราบ", null).show()
                } else {
                    AlertDialog.Builder(this)
                        .setTitle("⚠ ส่ง SOS ไม่สำเร็จ")
                        .setMessage(
                            "ยังไม่ถึงเซิร์ฟเวอร์ (ไม่มีสัญญาณ?)\n" +
                            "สถานะ SOS ถูกเปิดค้างไว้แล้ว ระบบจะพยายามส่งซ้ำอัตโนมัติ\n\n" +
                            "ให้แจ้งทางวิทยุด้วยทันที"
                        )
                        .setPositiveButton("รับทราบ", null).show()
                }
                updateSosFab()
            }
        }
        // This refreshes the FAB before the send result arrives. The callback refreshes it again
        // on the UI thread.
        updateSosFab()
    }

    /** Whether the microphone permission needed for push-to-talk is granted. */
    private fun pttHasMic(): Boolean =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
}
