package com.r9.fieldmap

import android.content.SharedPreferences
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    lateinit var db: AppDb
    lateinit var prefs: SharedPreferences

    private var lastFolder: String? = null

    /** เมนูรายการหมุด — กดแล้วจับกรอบไปที่หมุดนั้น */
    private fun showWaypointListDialog(title: String, wpts: List<Waypoint>) {
        if (wpts.isEmpty()) {
            toast("ไม่มีหมุดในกลุ่มนี้")
            return
        }
        val labels = wpts.map { wpLabel(it) }.toTypedArray()
        AlertDialog.Builder(this).setTitle(title).setMenuItems(
            labels,
        ) { _, which ->
            val w = wpts[which]
            b.map.controller.setZoom(16.0)
            b.map.controller.animateTo(GeoPoint(w.lat, w.lon))
        }.setNegativeButton(R.string.close, null).show()
    }

    // ---------------- ตัวจัดการโฟลเดอร์ ----------------

    /** กล่องตัวจัดการโฟลเดอร์รวม — แถวเดียวต่อ 1 โฟลเดอร์ (กดแถว = เมนูจัดการ) */
    fun showFolderManager() {
        val folders = db.folders()
        // A waypoint counts as ungrouped when its folder name is blank, which includes
        // whitespace-only names.
        val ungrouped = db.waypoints().count { it.folder.isBlank() }
        if (folders.isEmpty() && ungrouped == 0) {
            toast("ยังไม่มีหมุด"); return
        }
        val hidden = hiddenFolders()
        val names = ArrayList<String>()
        val actions = ArrayList<() -> Unit>()
        for (f in folders) {
            val eye = if (f.name in hidden) "🚫" else "👁"
            names.add("$eye 📁 ${f.name}   (${f.count})")
            actions.add { folderActions(f) }
        }
        if (ungrouped > 0) {
            names.add("•  หมุดไม่มีกลุ่ม   ($ungrouped)")
            actions.add { showWaypointListDialog("หมุดไม่มีกลุ่ม",
                db.waypoints().filter { it.folder.isBlank() }) }
        }
        // Row order in names must match actions, because the tapped index runs actions[which].
        // Folder rows come first and the ungrouped row comes last.
        AlertDialog.Builder(this).setTitle("📁 โฟลเดอร์พิกัด (${folders.size})").setMenuItems(
            names.toTypedArray(),
        ) { _, which -> actions[which]() }
            .setNegativeButton(R.string.close, null).show()
    }

    /** เมนูจัดการโฟลเดอร์เดียว: รายการ / เปลี่ยนชื่อ / ขยาย / ซ่อน-แสดง / ลบ (setMenuItems=ทรงเมนูหลัก) */
    private fun folderActions(f: Folder) {
        // The toggle label reflects the hidden state when this menu opens.
        val hidden = f.name in hiddenFolders()
        val items = arrayOf(
            "🔍 ซูมไปที่กลุ่มนี้",
            if (hidden) "👁 แสดงบนแผนที่" else "🚫 ซ่อนบนแผนที่",
            "📋 ดูหมุดในกลุ่ม",
            "✏ เปลี่ยนชื่อกลุ่ม",
            "📤 ส่งออกกลุ่มนี้ (GPX · KML · KMZ)",
            "📡 ส่งกลุ่มนี้ให้ ศปก. (เห็นบนจอสั่งการ)",
            "🗑 ลบกลุ่ม",
        )
        AlertDialog.Builder(this).setTitle("📁 ${f.name}  (${f.count})").setMenuItems(
            items,
        ) { _, which ->
            when (which) {
                0 -> zoomToFolder(f.name)
                1 -> toggleFolderVisibility(f.name)
                2 -> showWaypointListDialog("📁 ${f.name}", db.waypoints().filter { it.folder == f.name })
                3 -> renameFolderDialog(f.name)
                4 -> exportFolder(f.name)
                5 -> shareFolderToC2(f.name)
                6 -> deleteFolderDialog(f.name)
            }
        }.setNegativeButton(R.string.close, null).show()
    }

    /** ส่ง waypoint list ของ folder นี้ให้ ศปก. */
    private fun shareFolderToC2(folderName: String) {
        val wpts = db.waypoints().filter { it.folder == folderName }
        if (wpts.isEmpty()) { toast("ไม่มีหมุดในกลุ่มนี้"); return }
        withTeamCode { }
    }

    /** ใช้รหัสทีมที่ตั้งไว้ ถ้ายังไม่มีให้ถามรหัสทีมก่อน */
    private fun withTeamCode(cb: (String) -> Unit) {
        val cur = TeamState.team
        // A team code already set is used without asking. A typed code is only passed to cb and is
        // never written to TeamState here.
        if (cur.isNotBlank()) {
            cb(cur)
            return
        }
        val input = EditText(this).apply { hint = "รหัสทีม (ต้องตรงกับที่ ศปก. ใช้)" }
        AlertDialog.Builder(this)
            .setTitle("ส่งให้ ศปก. ทีมไหน?")
            .setMessage("ใส่รหัสทีมเดียวกับที่จอ ศปก. เชื่อมต่ออยู่")
            .setView(input)
            .setPositiveButton("ส่ง") { _, _ ->
                val t = input.text.toString().trim()
                if (t.isNotBlank()) cb(t) else toast("กรอกรหัสทีมก่อน")
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /** ซูมจอให้กรอบพอดีทุกหมุดในกลุ่ม */
    private fun zoomToFolder(name: String) {
        val wpts = db.waypoints().filter { it.folder == name }
        if (wpts.isEmpty()) { toast("ไม่มีหมุดในกลุ่มนี้"); return }
        // A single point gives a zero-size box, so it zooms to a fixed level 16 instead.
        if (wpts.size == 1) {
            b.map.controller.setZoom(16.0)
            b.map.controller.animateTo(GeoPoint(wpts[0].lat, wpts[0].lon))
        } else {
            val lats = wpts.map { it.lat }
            val lons = wpts.map { it.lon }
            // BoundingBox takes north, east, south, west. The 64 is a pixel border, and true
            // animates the move.
            b.map.zoomToBoundingBox(
                org.osmdroid.util.BoundingBox(
                    lats.maxOrNull()!!, lons.maxOrNull()!!, lats.minOrNull()!!, lons.minOrNull()!!
                ), true, 64
            )
        }
    }

    /** สลับแสดง/ซ่อนมาร์กเกอร์ของกลุ่มนี้บนแผนที่ + จำไว้ */
    private fun toggleFolderVisibility(name: String) {
        val hidden = hiddenFolders().toMutableSet()
        if (name in hidden) hidden.remove(name) else hidden.add(name)
        // This overwrites the whole "hidefolders" set. Rename reads and writes the same key.
        prefs.edit().putStringSet("hidefolders", hidden).apply()
        reloadWaypointMarkers()
        // Membership is checked after the toggle, so the message shows the new state.
        toast(if (name in hidden) "ซ่อนกลุ่ม 📁$name" else "แสดงกลุ่ม 📁$name")
    }

    /**
     * เปลี่ยนชื่อกลุ่มทั้งกลุ่ม
     * ไล่แก้ hiddenFolders + lastFolder ตาม
     */
    private fun renameFolderDialog(old: String) {
        val input = EditText(this).apply { setText(old) }
        AlertDialog.Builder(this)
            .setTitle("เปลี่ยนชื่อกลุ่ม").setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                val new = input.text.toString().trim()
                // A blank or unchanged name closes the dialog without any change.
                if (new.isNotBlank() && new != old) {
                    db.renameFolder(old, new)
                    val hidden = hiddenFolders().toMutableSet()
                    // Prefs are rewritten only when the old name was hidden, so the renamed folder
                    // stays hidden.
                    if (hidden.remove(old)) { hidden.add(new)
                        prefs.edit().putStringSet("hidefolders", hidden).apply() }
                    if (lastFolder == old) lastFolder = new
                    reloadWaypointMarkers()
                    toast("เปลี่ยนชื่อเป็น 📁$new")
                }
            }.setNegativeButton(R.string.cancel, null).show()
    }

}
