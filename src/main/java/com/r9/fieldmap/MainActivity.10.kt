package com.r9.fieldmap

import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

// This file holds one part of the MainActivity class: the colour picker, the folder
// picker and the add-waypoint dialog. Members declared in other parts that this part uses:
//   private val CAT_NAMES: Array<String>
//   fun AlertDialog.Builder.setMenuItems(items: Array<out CharSequence>, onClick: (DialogInterface, Int) -> Unit): AlertDialog.Builder
//   private fun addMarker(w: Waypoint)
//   private fun fmtCoord(p: GeoPoint): String
class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    lateinit var db: AppDb
    lateinit var prefs: SharedPreferences

    // สีประจำประเภท
    private val CAT_COLORS = intArrayOf(
        0xFFD32F2F.toInt(), 0xFF1976D2.toInt(), 0xFF7B1FA2.toInt(), 0xFFF57C00.toInt(),
        0xFF0097A7.toInt(), 0xFF388E3C.toInt(), 0xFF6D4C41.toInt(), 0xFF827717.toInt(),
        0xFF455A64.toInt(), 0xFFE64A19.toInt(), 0xFFB71C1C.toInt(), 0xFFE65100.toInt(),
        0xFFF9A825.toInt(), 0xFFAD1457.toInt(), 0xFF4527A0.toInt()
    )

    // สีหมุดให้ผู้ใช้เลือกเอง
    private val PIN_PALETTE = intArrayOf(
        0xFFE53935.toInt(), 0xFFD81B60.toInt(), 0xFF8E24AA.toInt(), 0xFF5E35B1.toInt(),
        0xFF3949AB.toInt(), 0xFF1E88E5.toInt(), 0xFF039BE5.toInt(), 0xFF00ACC1.toInt(),
        0xFF00897B.toInt(), 0xFF43A047.toInt(), 0xFF7CB342.toInt(), 0xFFC0CA33.toInt(),
        0xFFFDD835.toInt(), 0xFFFFB300.toInt(), 0xFFFB8C00.toInt(), 0xFFF4511E.toInt(),
        0xFF6D4C41.toInt(), 0xFF546E7A.toInt(), 0xFF212121.toInt(), 0xFFECEFF1.toInt()
    )
    // จำโฟลเดอร์ล่าสุดสำหรับจุดหมาย: ค่าเริ่มต้นของการเพิ่มครั้งถัดไป
    private var lastFolder: String? = null

    private fun catSpinner(selected: Int): Spinner =
        Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, CAT_NAMES)
            // Out-of-range indexes are clamped, e.g. 99 becomes the last category. An empty
            // CAT_NAMES makes coerceIn throw.
            setSelection(selected.coerceIn(0, CAT_NAMES.size - 1))
        }

    /** ตัวเลือกสี: แถวสเลียง — ต้นแรก = "ตามสีประเภท" แล้วตามด้วยสีอื่น */
    private fun makeColorPicker(initial: Int, catColor: Int): Pair<View, () -> Int> {
        val d = resources.displayMetrics.density
        // Swatch size in dp converted to pixels, e.g. density 2.0 gives 68px.
        val sizePx = (34 * d).toInt()
        // One-element array used as a mutable box shared by the click handlers and the returned
        // getter.
        val sel = intArrayOf(initial)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding((6*d).toInt(), (6*d).toInt(), (6*d).toInt(), (6*d).toInt())
        }
        val refreshers = mutableListOf<() -> Unit>()
        // ช่อง 1: ค่าเริ่มต้น = สีตามประเภท
        fun addSwatch(color: Int, isAuto: Boolean) {
            val v = View(this)
            v.layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                setMargins((5*d).toInt(), 0, (5*d).toInt(), 0)
            }
            fun refresh() {
                // The auto swatch shows catColor but keeps 0 as its value, so picking it never
                // saves catColor itself.
                val fill = if (isAuto) catColor else color
                v.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(fill)
                    // Selected swatch gets a 3.5dp white ring; otherwise 1dp, amber for the auto
                    // swatch and translucent black for the rest.
                    setStroke(
                        ((if (sel[0] == color) 3.5f else 1f) * d).toInt(),
                        if (sel[0] == color) Color.WHITE else if (isAuto) 0xFFFFC107.toInt() else 0x66000000
                    )
                }
            }
            refreshers.add { refresh() }
            refresh()
            // Selection is matched by colour value, not by position, so every swatch is redrawn to
            // move the white ring. The auto swatch stores 0, so a result of 0 means "use the
            // category colour".
            v.setOnClickListener { sel[0] = color; refreshers.forEach { it() } }
            row.addView(v)
        }
        addSwatch(0, isAuto = true)
        PIN_PALETTE.forEach { addSwatch(it, isAuto = false) }

        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        container.addView(TextView(this).apply { text = "🎨 สีหมุด (แตะเลือก — วงแรกขอบเหลือง = สีตามประเภท)"; textSize = 12f })
        container.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        })
        return container to { sel[0] }
    }

    // ---- ซ่อน และ โฟลเดอร์ (รายการสมุดหมาย) ----
    private fun hiddenFolders(): Set<String> = prefs.getStringSet("hidefolders", emptySet()) ?: emptySet()

    /** ปุ่มเลือกโฟลเดอร์ + ช่องสร้างใหม่ (ว่าง = ไม่อยู่โฟลเดอร์) */
    private fun folderPickerButton(initial: String?): Button {
        val btn = Button(this).apply { tag = initial }   // tag = โฟลเดอร์ปัจจุบัน
        fun refresh() { btn.text = "📁 กลุ่ม: " + (btn.tag as String).ifBlank { "(ไม่มีกลุ่ม)" } }
        refresh()
        btn.setOnClickListener {
            val existing = db.folderNames()
            val opts = mutableListOf("(ไม่มีกลุ่ม)")
            opts.addAll(existing); opts.add("➕ สร้างโฟลเดอร์ใหม่…")
            AlertDialog.Builder(this).setTitle("เลือกกลุ่มพิกัด").setMenuItems(opts.toTypedArray()) { _, i ->
                    when (i) {
                        // No folder is stored as an empty string, which refresh shows as the
                        // no-folder label.
                        0 -> { btn.tag = ""; refresh() }
                        // The last entry is always "create new" and entry 0 is always "no folder",
                        // so any other index maps straight to opts[i].
                        opts.lastIndex -> {
                            val inp = EditText(this).apply { hint = "ชื่อโฟลเดอร์" }
                            AlertDialog.Builder(this).setTitle("สร้างโฟลเดอร์")
                                .setView(LinearLayout(this).apply { setPadding(48,16,48,0); addView(inp) })
                                .setPositiveButton(R.string.save) { _, _ ->
                                    val n = inp.text.toString().trim()
                                    // A blank or whitespace-only name leaves the current folder
                                    // unchanged.
                                    if (n.isNotEmpty()) { btn.tag = n; refresh() }
                                }.setNegativeButton(R.string.cancel, null).show()
                        }
                        else -> { btn.tag = opts[i]; refresh() }
                    }
                }.show()
        }
        return btn
    }

    fun showAddWaypoint(p: GeoPoint) {
        val name = EditText(this).apply { hint = getString(R.string.waypoint_name)
            // Default name is the current waypoint count plus one, e.g. 4 saved gives "จุดที่ 5".
            setText("จุดที่ ${db.waypoints().size + 1}") }
        val note = EditText(this).apply { hint = getString(R.string.waypoint_note) }
        val cat = catSpinner(0)
        val folderBtn = folderPickerButton(lastFolder)  // ค่าเริ่มต้น = โฟลเดอร์ล่าสุด
        // Start with the auto swatch selected. The preview uses category 0's colour and does not
        // follow later spinner changes.
        val (colorView, colorOf) = makeColorPicker(0, CAT_COLORS[0])  // 0 = ตามประเภท (อัตโนมัติ)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(name); addView(note); addView(cat); addView(folderBtn); addView(colorView)
        }
        val ele = Dem.elevationAt(p.latitude, p.longitude)
        // Locale.US keeps the digits plain; %.0f rounds, e.g. 812.6 shows 813. No title suffix
        // when elevation is unknown.
        val eleTxt = if (ele != null) "  ⛰%.0fม.".format(java.util.Locale.US, ele) else ""
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.add_waypoint) + "  " + fmtCoord(p) + eleTxt)
            .setView(android.widget.ScrollView(this).apply { addView(box) })
            .setPositiveButton(R.string.save) { _, _ ->
                val n = name.text.toString().ifBlank { "จุด" }; val c = cat.selectedItemPosition
                val folder = folderBtn.tag as String
                val color = colorOf()  // 0 = ตามประเภท
                // Remembered even when empty, so the next dialog starts with no folder.
                lastFolder = folder
                val id = db.addWaypoint(n, note.text.toString(), p.latitude, p.longitude, c, folder, color)
                // The marker is built from the dialog values and the new id instead of being read
                // back from db; invalidate redraws the map.
                addMarker(Waypoint(id, n, note.text.toString(), p.latitude, p.longitude, System.currentTimeMillis(), c, "", folder, color)); b.map.invalidate()
            }.setNegativeButton(R.string.cancel, null).show()
    }

}
