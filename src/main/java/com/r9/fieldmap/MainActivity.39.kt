package com.r9.fieldmap

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    // ===== คำสั่งจากศูนย์: หมุด ป้ายชื่อ และการแจ้งเตือน =====
    private val cmdMarkers = HashMap<String, Marker>() // cid -> marker ของมาร์กเกอร์คำสั่ง

    private val cmdIcons = HashMap<String, String>() // cid -> signature ของไอคอน (กันสร้าง emoji pin ซ้ำ)
    private val seenCmds = HashSet<String>()           // cid ของคำสั่งทั่วไปที่เคยเห็นแล้ว
    // ตำแหน่งป้ายชื่อที่อ่านจาก labels: จุดวางป้าย (at) และจุด bend ซึ่งอาจว่าง
    private class LblPos(val at: GeoPoint, val bend: GeoPoint?)
    private val lblMarkers = HashMap<String, Marker>()
    private var lblSig: String? = null                 // ค่า labels ล่าสุดที่เห็น

    private val seenSosCmds = HashSet<String>()  // cid ของ sosack/sosclear ที่เตือนไปแล้ว
    private val seenRollCmds = HashSet<String>() // cid ของ rollcall ที่เตือนไปแล้ว
    private var rollFirst = false                // true ⇒ รอบถัดไปไม่เด้งเตือนเช็คชื่อ

    private fun handleCommands() {
        val cmds = TeamState.commands
        val li = cmds.map { it.cid }.toSet()
        // เก็บกวาด marker ของมาร์กเกอร์ที่ไม่อยู่ในรายการแล้ว + ล้างไอคอนแคช
        for (k in cmdMarkers.keys.filter { it !in li }.toList()) {
            cmdMarkers.remove(k)?.let { b.map.overlays.remove(it) }
            cmdIcons.remove(k)
        }
        // ป้ายชื่อ: อ่านตำแหน่งจาก labels แล้วลบป้ายของคำสั่งที่ไม่อยู่แล้ว หรือไม่มีใน labels
        val labelMap = parseLabels(TeamState.labels)
        // A new labels value can change whether a pin is linked to its label, so the cache is
        // emptied and every pin icon is rebuilt this pass.
        if (lblSig != TeamState.labels) { lblSig = TeamState.labels; cmdIcons.clear() } // labels เปลี่ยน ⇒ สร้างไอคอนใหม่ทั้งหมด
        for (k in lblMarkers.keys.toList()) {
            // Label keys have the form "c:<team>:<cid>", so the text after the last ':' is the
            // cid. A label is kept only while its command is still listed and labels still holds a
            // position for that key.
            val keep = k.substringAfterLast(':').let { it in li } && labelMap.containsKey(k)
            if (!keep) clearLabelOverlay(k)
        }

        // ===== วาดคำสั่ง: ตารางค้นหา / ภาพวาด / เขต / แนวเดิน =====
        drawGridCommands(cmds)
        // A failure in drawTactical is swallowed so pins, alerts and the danger check still run.
        try { drawTactical(TeamState.drawings) } catch (_: Exception) {}
        drawZoneRouteCommands(cmds)

        // ===== คำสั่ง SOS ส่วนตัว: ตอบรับ/หยุด (guard ให้เตือนครั้งเดียว) =====
        for (c in cmds.filter { (it.type == "sosack" || it.type == "sosclear") && it.target == TeamState.selfId }) {
            // add() returns false for a cid already in the set, so each sosack or sosclear alerts
            // only once.
            if (!seenSosCmds.add(c.cid)) continue
            val who = if (c.by.isNotBlank()) " (${c.by})" else ""
            if (c.type == "sosack") {
                vibrate(); speak("ศูนย์รับทราบสัญญาณขอความช่วยเหลือแล้ว")
                AlertDialog.Builder(this).setTitle("✅ ศปก. รับทราบ SOS แล้ว")
                    .setMessage("ศปก.$who เห็นสัญญาณขอความช่วยเหลือของคุณแล้ว และกำลังดำเนินการ\n\nอยู่กับที่ถ้าปลอดภัย และรักษาการติดต่อไว้")
                    .setPositiveButton("รับทราบ", null).show()
            } else { // sosclear — ดับ SOS ตามคำสั่ง
                // ปิดเฉพาะ SOS ครั้งนี้ — กันคำสั่งค้างไปปิด SOS ครั้งใหม่ที่เพิ่งกด
                if (TeamState.sos && if (c.targetTs > 0L) c.targetTs == TeamState.sosTs else c.target == TeamState.selfId) {
                    vibrate()
                    TeamService.setSos(applicationContext, false) { }
                    updateSosFab()
                    AlertDialog.Builder(this).setTitle("🔕 ศปก. ปิดสัญญาณ SOS ของคุณแล้ว")
                        .setMessage("ศปก.$who ปิดสถานะขอความช่วยเหลือให้แล้ว\n\nถ้ายังต้องการความช่วยเหลือ ให้กดปุ่ม SOS ใหม่อีกครั้ง")
                        .setPositiveButton("รับทราบ", null).show()
                }
            }
        }
        TeamState.selfId
        // ===== สัญญาณ "เช็คชื่อ": แอปเตือน (สั่น+popup) ครั้งเดียว ⇒ ยืนยันปลอดภัยด้วยตนเอง
        for (c in cmds.filter { it.type == "rollcall" }) {
            if (!seenRollCmds.add(c.cid)) continue // เตือนไปแล้ว — ข้าม
            // The cid was already recorded above, so a rollcall skipped while rollFirst is set
            // never pops up later.
            if (rollFirst) continue                // rollFirst ⇒ ไม่เด้ง แต่จำ cid ไว้เงียบ ๆ
            vibrate()
            val who = if (c.by.isNotBlank()) " (${c.by})" else ""
            AlertDialog.Builder(this).setTitle("✋ ศปก. เช็คชื่อ")
                .setMessage("ศปก.$who ขอเช็คชื่อ\n\nแตะ 'ยืนยันปลอดภัย' เพื่อรายงานว่าคุณปลอดภัย")
                .setPositiveButton("✅ ยืนยันปลอดภัย") { _, _ ->
                    TeamService.ackCommand(applicationContext, c.cid)
                    toast("รายงานว่าปลอดภัยแล้ว")
                }.setCancelable(false).show()
        }
        // Only one pass is silent. Rollcalls arriving after this pass alert as usual.
        rollFirst = false

        // ===== หมุดคำสั่ง (pin): ไอคอน emoji + ป้ายชื่อและเวลา =====
        for (c in cmds.filter { it.type == "pin" }) {
            val m = cmdMarkers.getOrPut(c.cid) {
                Marker(b.map).apply {
                    setAnchor(Marker.ANCHOR_CENTER, 1.0f)
                    // แตะหมุด → เปิดหน้าต่างคำสั่ง โดยอ่านข้อมูลล่าสุดจาก state ทุกครั้ง
                    setOnMarkerClickListener { mk, _ ->
                        TeamState.commands.firstOrNull { it.cid == mk.relatedObject }?.let { showCommandDialog(it) }
                        // Returning true consumes the tap.
                        true
                    }
                    b.map.overlays.add(this)
                }
            }
            // The click listener looks up the command by this cid, so a tap always shows the
            // latest state rather than a captured copy.
            m.relatedObject = c.cid

            m.position = GeoPoint(c.lat, c.lon)
            // เวลา: etm > 0 ใช้เวลานัด, etm < 0 ไม่แสดงเวลา, ไม่งั้นใช้เวลาที่ปัก (ts)
            val showMs = if (c.etm < 0L) 0L else if (c.etm > 0L) c.etm else c.ts
            // Values at or below this bound give no time text. That includes the 0 chosen when etm
            // < 0.
            val tmTxt = if (showMs > 1_500_000_000_000L) {
                val now = Calendar.getInstance(); val ev = Calendar.getInstance(); ev.timeInMillis = showMs
                val sameDay = now.get(Calendar.YEAR) == ev.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == ev.get(Calendar.DAY_OF_YEAR)
                // The date is shown only for another calendar day, giving "14:05 น." for today and
                // "3/7 14:05 น." otherwise.
                val pat = if (sameDay) "HH:mm" else "d/M HH:mm"
                SimpleDateFormat(pat, Locale("th")).format(Date(showMs)) + " น."
            } else ""
            // placeLabel คืน true ⇒ หมุด emoji อย่างเดียว ไม่งั้นหมุด emoji พร้อมชื่อและเวลา
            val lkey = "c:${TeamState.team}:${c.cid}"
            // With a blank name this trims to just the time, as in "09:30 น.".
            val lbl = (c.name + if (tmTxt.isNotBlank()) "  $tmTxt" else "").trim()
            val unlinked = placeLabel(lkey, GeoPoint(c.lat, c.lon), lbl, labelMap[lkey], android.graphics.Color.WHITE)
            // สร้างไอคอนใหม่เฉพาะตอน emoji/ชื่อ/เวลา เปลี่ยน — กันกระพริบทุกรอบ
            val sig = "${c.ic}|${c.name}|${c.ts}|${c.etm}|$unlinked"
            if (cmdIcons[c.cid] != sig) {
                cmdIcons[c.cid] = sig
                val (ic, anc) = if (unlinked) emojiPinIcon(c.ic.ifBlank { "🚩" })
                                else emojiPinIcon(c.ic.ifBlank { "🚩" }, c.name, tmTxt)
                m.icon = ic; m.setAnchor(Marker.ANCHOR_CENTER, anc)
            }
            m.title = "${c.ic.ifBlank { "📌" }} ${c.name}"
        }

        // ===== แจ้งเตือนคำสั่งทั่วไปที่เพิ่งมาใหม่ =====
        // เซ็ตยังว่าง ⇒ จำคำสั่งที่มีอยู่ทั้งชุดไว้เงียบ ๆ ไม่ popup
        val ordinary = cmds.filter { it.type != "sosack" && it.type != "sosclear" && it.type != "rollcall" && it.type != "status" }
        // New ones are taken before seeding, but the seeding branch ignores them.
        val newOnes = ordinary.filter { it.cid !in seenCmds }
        // If there are no ordinary commands yet, the set stays empty and the next batch is also
        // absorbed silently.
        if (seenCmds.isEmpty()) { for (c in ordinary) seenCmds.add(c.cid) } // ของเก่าไว้เงียบ
        else newOnes.firstOrNull()?.let { c ->
            seenCmds.add(c.cid); for (c2 in ordinary) seenCmds.add(c2.cid) // ที่เหลือไว้เงียบ
            vibrate(); vibrate()
            speak(when (c.type) {
                "pin" -> "ศูนย์สั่งการปักหมุด ${c.name}"
                "route" -> "ศูนย์ส่งแนวเดิน ${c.name}"
                "zone" -> "ศูนย์ส่งเขตอันตราย ${c.name}"
                "grid" -> "ศูนย์ส่งตารางค้นหา ${c.name.ifBlank { "" }} ${c.cols} คูณ ${c.rows} ช่อง"
                else -> "ประกาศจากศูนย์: ${c.text}"
            })
            showCommandDialog(c)
        }
        // ตรวจอันตรายจากตำแหน่งล่าสุด
        TeamService.lastKnownForSos?.let { try { checkDanger(it) } catch (_: Exception) {} }
    }

}
