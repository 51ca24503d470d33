package com.r9.fieldmap

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID
import org.osmdroid.events.MapEventsReceiver

class MainActivity : AppCompatActivity(), MapEventsReceiver {
    lateinit var prefs: SharedPreferences

    private fun requestIgnoreBattery() {
        try {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + packageName)))
        } catch (e: Exception) {
            // This fallback opens the general optimization list when the direct per-app request
            // cannot start. If that also fails, the user gets manual directions.
            try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            catch (e2: Exception) { toast("เปิดตั้งค่าแบตไม่ได้ — ไปที่ ตั้งค่า > แบตเตอรี่ > แอปนี้ ตั้งเป็น 'ไม่จำกัด'") }
        }
    }

    private fun promptBatteryIfNeeded(force: Boolean = false) {
        // An app already exempt from battery optimization is never prompted, even when forced.
        if (isIgnoringBattery()) return
        if (!force && prefs.getBoolean("battery_asked", false)) return
        // The flag is saved before the dialog shows, so choosing "later" or dismissing it still
        // counts as asked. Only force=true shows it again.
        prefs.edit().putBoolean("battery_asked", true).apply()
        AlertDialog.Builder(this)
            .setTitle("🔴 สำคัญ: ให้แอปทำงานพื้นหลังต่อเนื่อง")
            .setMessage(
                "ภารกิจลาดตระเวนต้องส่งพิกัดให้ ศปก. ทุก 15 วินาที แม้ปิดหน้าจอ\n\n" +
                "ถ้าไม่ตั้ง 'ไม่จำกัดแบตเตอรี่' ระบบมือถือจะฆ่าแอปตอนจอดับนาน = ศปก. มองไม่เห็นคุณกลางภารกิจ\n\n" +
                "กด 'ตั้งค่าเลย' แล้วเลือก อนุญาต/ไม่จำกัด\n" +
                "(สำคัญมากกับ Samsung/Xiaomi/Oppo/Vivo)"
            )
            .setPositiveButton("ตั้งค่าเลย") { _, _ -> requestIgnoreBattery() }
            .setNegativeButton("ภายหลัง", null).show()
    }

    fun showBackgroundSettings() {
        val ok = isIgnoringBattery()
        AlertDialog.Builder(this)
            .setTitle("⚙ การทำงานพื้นหลัง")
            .setMessage(
                (if (ok) "✅ ตั้งค่าแบตเตอรี่: ไม่จำกัด (ดีแล้ว)\n"
                 else "⚠ แบตเตอรี่ยังถูกจำกัด — อาจถูกระบบฆ่าตอนปิดจอนาน\n") +
                "\nคำแนะนำภารกิจยาว/ปิดจอ:\n" +
                "• ตั้งแบตเตอรี่ของแอปเป็น 'ไม่จำกัด' (Unrestricted)\n" +
                "• ปิด 'พักการทำงานแอปเมื่อไม่ได้ใช้'\n" +
                "• Samsung: ปิด 'Put app to sleep' และเพิ่มในแอปที่ไม่ถูกพัก\n" +
                "• Xiaomi/Oppo/Vivo: ตั้ง Autostart = อนุญาต, Background = ไม่จำกัด\n" +
                "• ปิดเครื่องแล้วเปิดใหม่: เปิดแอปครั้งเดียว จะกลับมาแชร์ตำแหน่งเองอัตโนมัติ"
            )
            .setPositiveButton("เปิดตั้งค่าแบตเตอรี่") { _, _ -> requestIgnoreBattery() }
            .setNeutralButton("ตั้งค่าแอป") { _, _ ->
                try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))) } catch (e: Exception) {}
            }
            .setNegativeButton(R.string.close, null).show()
    }

    fun confirmExitApp() {
        // Either team sharing or track recording counts as background work.
        val running = TeamState.sharing || TrackState.running
        val bld = AlertDialog.Builder(this).setTitle("ออกจากแอป")
        if (running) {
            bld.setMessage("กำลังแชร์ตำแหน่ง/บันทึกเส้นทางอยู่ — จะออกแบบไหน?")
                .setPositiveButton("ออกและหยุดทั้งหมด") { _, _ ->
                    prefs.edit().putBoolean("team_active", false).apply()
                    stopService(Intent(this, TeamService::class.java))
                    stopService(Intent(this, TrackService::class.java))
                    // finishAffinity closes activities only, so the services are stopped
                    // explicitly first.
                    finishAffinity()
                }
                .setNeutralButton("ออก (ทำงานเบื้องหลังต่อ)") { _, _ -> finishAffinity() }
                .setNegativeButton(R.string.cancel, null)
        } else {
            bld.setMessage("ต้องการออกจากแอป?")
                .setPositiveButton("ออก") { _, _ -> finishAffinity() }
                .setNegativeButton(R.string.cancel, null)
        }
        bld.show()
    }

    // ---------------------------------------------------------------- Team
    private fun teamId(): String {
        var id = prefs.getString("team_id", null)
        // A blank stored id is replaced as if it were missing.
        if (id.isNullOrBlank()) {
            // Random id, generated once and stored
            id = "u" + UUID.randomUUID().toString().replace("-", "").take(12)
            prefs.edit().putString("team_id", id).apply()
        }
        return id
    }
    private fun memberId(cs: String): String {
        // Runs of '/', '.', '#', '[', ']' or whitespace become one underscore, capped at 60 chars.
        // For example, " Alpha 1/B " becomes "alpha_1_b".
        val s = cs.trim().lowercase().replace(Regex("[/.#\\[\\]\\s]+"), "_").take(60)
        // A blank call sign falls back to this device's stored team id.
        return s.ifBlank { teamId() }
    }
}
