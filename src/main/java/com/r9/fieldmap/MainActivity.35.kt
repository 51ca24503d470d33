package com.r9.fieldmap

import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    // ===== mini-chat =====
    private var chatDialog: AlertDialog? = null
    private var chatLogView: TextView? = null
    private var chatSosBtn: com.google.android.material.button.MaterialButton? = null

    /** Mercator cell geometry for the grid polygons. */
    private object GridGeo {
        /**
         * 256 * 2^20 is the world width in pixels at zoom 20, so one unit is a fraction of a metre
         * and grid maths stays precise in doubles.
         */
        private val SCALE = 256.0 * (1L shl 20)
        fun px(lng: Double) = (180.0 + lng) * SCALE / 360.0
        fun py(lat: Double): Double {
            // Clamping near ±85° keeps tan and 1/cos finite at the poles. y runs from 0 at the
            // north edge to SCALE at the south.
            val r = Math.toRadians(lat.coerceIn(-85.05, 85.05))
            return (1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) * SCALE / 2.0
        }
        fun lng(x: Double) = 360.0 * x / SCALE - 180.0
        fun lat(y: Double) = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y / SCALE))))
    }

    private fun showChatDialog() {
        val logView = TextView(this).apply {
            text = formatChatLog()
            textSize = 14f
            setPadding(8, 8, 8, 8)
            setTextIsSelectable(true)
        }
        chatLogView = logView
        val scroll = ScrollView(this).apply {
            addView(logView)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 700)
        }
        val input = EditText(this).apply { hint = "พิมพ์ข้อความถึงทีม…" }
        val send = com.google.android.material.button.MaterialButton(this).apply { text = "ส่ง" }
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(send)
        }
        // SOS toggle: label and colour follow the current SOS state
        val sos = com.google.android.material.button.MaterialButton(this).apply {
            text = if (TeamState.sos) "ยกเลิก SOS" else "🆘 ขอความช่วยเหลือ (SOS)"
            setBackgroundColor(if (TeamState.sos) 0xFFFF5252.toInt() else 0xFFC62828.toInt())
            setTextColor(0xFFFFFFFF.toInt()); textSize = 16f
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT,
                (52 * resources.displayMetrics.density).toInt()).apply {
                topMargin = (10 * resources.displayMetrics.density).toInt()
            }
            setOnClickListener { onSosPressed() }
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 8, 32, 8)
            addView(scroll); addView(row); addView(sos)
        }
        chatSosBtn = sos
        val dlg = AlertDialog.Builder(this)
            .setTitle("💬 แชท" + (if (TeamState.missionName.isNotBlank()) " — ${TeamState.missionName}" else " — ทีม ${TeamState.team}"))
            .setView(box)
            .setNegativeButton(R.string.close, null)
            .create()
        chatDialog = dlg
        val doSend = {
            val txt = input.text.toString()
            if (txt.isNotBlank()) {
                TeamState.sendChat(txt)
                input.setText("")
                logView.text = formatChatLog()
                // The scroll is posted so it runs after the new text has been laid out.
                scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
            }
        }
        send.setOnClickListener { doSend() }
        input.setOnEditorActionListener { _, _, _ -> doSend(); true }
        // These references are dropped on dismiss so later updates never touch views from a closed
        // dialog.
        dlg.setOnDismissListener { chatDialog = null; chatLogView = null; chatSosBtn = null }
        dlg.show()
        // start scrolled to the newest message
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /** "A","B",… "Z","AA",… for row index 0,1,… */
    private fun gridRowName(i: Int): String {
        var n = i + 1; var s = ""
        // Bijective base 26 with no zero digit. i=25 gives "Z" and i=26 gives "AA".
        while (n > 0) { val r = (n - 1) % 26; s = (65 + r).toChar() + s; n = (n - 1) / 26 }
        return s
    }

    /**
     * Project grid A→B into a local (U along A→B, V perpendicular) rectangle and
     * split it into rows×cols. Returns cells as Triple(label, corners, center).
     */
    private fun gridCells(c: TeamCommand): List<Triple<String, List<GeoPoint>, GeoPoint>> {
        // Zero or negative sizes yield no cells instead of dividing by zero below.
        if (c.cols <= 0 || c.rows <= 0) return emptyList()
        val th = Math.toRadians(c.bearing)
        val ux = cos(th); val uy = sin(th)            // along A→B (map pixels)
        val vx = -sin(th); val vy = cos(th)            // perpendicular
        val p1x = GridGeo.px(c.alng); val p1y = GridGeo.py(c.alat)
        val p2x = GridGeo.px(c.blng); val p2y = GridGeo.py(c.blat)
        val dx = p2x - p1x; val dy = p2y - p1y
        // Projecting A→B onto the rotated axes gives the rectangle's extent along and across the
        // bearing. Either value can come out negative.
        var U = dx * ux + dy * uy                      // width along A→B
        var V = dx * vx + dy * vy                      // depth across A→B
        // anchor at the projected-min corner; mirror negative extents back up
        var ox = p1x; var oy = p1y
        // Moving the origin along the negative extent and flipping its sign leaves the same
        // rectangle. Cells then always step in +U and +V.
        if (U < 0) { ox += U * ux; oy += U * uy; U = -U }
        if (V < 0) { ox += V * vx; oy += V * vy; V = -V }
        fun pt(i: Double, j: Double): GeoPoint {
            val x = ox + (U * i / c.cols) * ux + (V * j / c.rows) * vx
            val y = oy + (U * i / c.cols) * uy + (V * j / c.rows) * vy
            return GeoPoint(GridGeo.lat(y), GridGeo.lng(x))
        }
        val out = ArrayList<Triple<String, List<GeoPoint>, GeoPoint>>()
        for (r in 0 until c.rows) for (k in 0 until c.cols) {
            // Corners go in order (i,j), (i+1,j), (i+1,j+1), (i,j+1), tracing the cell's outline
            // without crossing.
            val corners = listOf(pt(k.toDouble(), r.toDouble()), pt(k + 1.0, r.toDouble()),
                pt(k + 1.0, r + 1.0), pt(k.toDouble(), r + 1.0))
            // The label is the row letter plus a 1-based column, so row 0, column 0 is "A1".
            out.add(Triple("${gridRowName(r)}${k + 1}", corners, pt(k + .5, r + .5)))
        }
        return out
    }

}
