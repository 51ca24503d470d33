package com.r9.fieldmap

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import java.util.Locale
import kotlin.math.max

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    private lateinit var db: AppDb

    private val coordFormats: Array<String>

    private val coordHints: Array<String>

    private fun showElevationProfile(t: Track) {
        // The DB read and DEM lookups run off the UI thread, and every toast or dialog goes back
        // through runOnUiThread.
        Thread {
            val pts = db.trackPoints(t.id)
            if (pts.size < 2) { runOnUiThread { toast("จุดในเส้นทางไม่พอ") }; return@Thread }
            // Thins the track to about 300 samples. With 1000 points the step is 3, giving 334
            // samples. Below 600 points every point is kept.
            val step = max(1, pts.size / 300)
            val sp = pts.filterIndexed { i, _ -> i % step == 0 }
            // Track elevations are used only when more than a quarter of all points have a nonzero
            // ele, so 10 points need at least 3. Otherwise each sampled point is looked up in the
            // DEM, and a missing value becomes NaN.
            val known = pts.count { it.ele != 0.0 } > pts.size / 4
            val eles = sp.map { if (known) it.ele else Dem.elevationAt(it.lat, it.lon) ?: Double.NaN }
            if (eles.all { it.isNaN() }) {
                runOnUiThread { toast("ไม่มีข้อมูลความสูง — โหลด DEM ก่อน (เมนูชั้นแผนที่)") }
                return@Thread
            }
            // NaN gaps are plotted as 0 m so that min, max and the path stay finite.
            val clean = eles.map { if (it.isNaN()) 0.0 else it }
            // cumulative distance
            var dist = 0.0
            val dists = ArrayList<Double>()
            sp.forEachIndexed { i, p ->
                if (i > 0) dist += GeoPoint(sp[i - 1].lat, sp[i - 1].lon).distanceToAsDouble(GeoPoint(p.lat, p.lon))
                dists.add(dist)
            }
            var up = 0.0; var down = 0.0
            for (i in 1 until clean.size) {
                val d = clean[i] - clean[i - 1]
                // Changes of 2 m or less between samples are ignored as noise. Both totals grow as
                // positive numbers.
                if (d > 2) up += d else if (d < -2) down -= d
            }
            val w = 900; val h = 380
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val cv = Canvas(bmp)
            cv.drawColor(Color.WHITE)
            // The range is forced to at least 10 m so a flat profile does not divide by zero when
            // y is scaled.
            val minE = clean.min(); val maxE = max(clean.max(), minE + 10)
            val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2E7D32"); strokeWidth = 4f; style = Paint.Style.STROKE }
            val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 26f }
            val pad = 30f
            val path = Path()
            for (i in clean.indices) {
                val x = pad + (w - 2 * pad) * (dists[i] / dist).toFloat()
                val y = h - pad - (h - 2 * pad) * ((clean[i] - minE) / (maxE - minE)).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            cv.drawPath(path, lp)
            // Locale.US keeps the printed digits ASCII whatever the device locale.
            cv.drawText("%.0f ม.".format(Locale.US, maxE), pad, pad, tp)
            cv.drawText("%.0f ม.".format(Locale.US, minE), pad, h - 6f, tp)
            cv.drawText(fmtDist(dist), w - 160f, h - 6f, tp)
            runOnUiThread {
                val iv = ImageView(this).apply { setAdjustViewBounds(true); setImageBitmap(bmp) }
                androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("⛰ ${t.name}")
                    .setMessage(String.format(Locale.US, "ระยะ %s | ขึ้นสะสม +%.0f ม. | ลงสะสม −%.0f ม.", fmtDist(dist), up, down))
                    .setView(iv)
                    .setPositiveButton(R.string.close, null)
                    .show()
            }
        }.start()
    }

    // --- coordinate converter ---

    /** Prepends "IND " for the formats at positions 6 and 7 when the input does not start with it. */
    private fun coordInputFor(fmt: Int, raw: String): String {
        val txt = raw.trim()
        // The prefix check ignores case, so input already starting with "ind" is not prefixed
        // twice.
        return if ((fmt == 6 || fmt == 7) && !txt.uppercase(Locale.US).startsWith("IND")) "IND $txt" else txt
    }

    private fun showCoordConverter(initial: GeoPoint? = null) {
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, coordFormats)
            setSelection(0)
        }
        val hint = TextView(this).apply { textSize = 12f; text = "เลือกรูปแบบพิกัด แล้วพิมพ์ค่า — ระบบแปลงให้ครบทุกแบบ + กดไปยังจุดบนแผนที่" }
        val input = EditText(this).apply {
            this.hint = coordHints[0]
            if (initial != null) setText(String.format(Locale.US, "%.6f, %.6f", initial.latitude, initial.longitude))
        }
        val result = TextView(this).apply {
            typeface = Typeface.MONOSPACE; textSize = 13f; setTextIsSelectable(true)
            setPadding(0, 24, 0, 0)
        }
        // Holds the last successfully parsed point, or null. Both the go-to and copy buttons rely
        // on it.
        var current: GeoPoint? = null

        fun refresh() {
            val fmt = spinner.selectedItemPosition
            val measures = CoordUtil.parse(coordInputFor(fmt, input.text.toString()))
            if (measures == null) {
                current = null
                result.text = if (input.text.isNullOrBlank()) "" else "ยังอ่านพิกัดไม่ออก… (ตรวจรูปแบบที่เลือก)"
            } else {
                current = GeoPoint(measures.lat, measures.lon)
                result.text = "ตรวจพบ: ${measures.format}\n\n" + CoordUtil.summary(measures.lat, measures.lon)
            }
        }

        spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: android.widget.AdapterView<*>?, p1: android.view.View?, pos: Int, id: Long) {
                input.hint = coordHints[pos]; refresh()
            }
            override fun onNothingSelected(p0: android.widget.AdapterView<*>?) {}
        }
        input.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) { refresh() }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Parses the prefilled initial coordinate once so a result shows before any edit.
        refresh()

        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 16)
            addView(hint); addView(spinner); addView(input); addView(result)
        }
        val scroll = android.widget.ScrollView(this).apply { addView(wrap) }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("ค้นหา / แปลงพิกัด")
            .setView(scroll)
            .setPositiveButton("ไปยังจุดนี้") { _, _ ->
                current?.let { showPointOnMap(it) } ?: toast("ยังอ่านพิกัดไม่ออก")
            }
            .setNeutralButton("คัดลอก") { _, _ ->
                if (current != null) {
                    val cb = getSystemService(ClipboardManager::class.java)
                    // Copies the whole summary text, and only while a point is parsed.
                    cb.setPrimaryClip(ClipData.newPlainText("พิกัด", result.text))
                    toast("คัดลอกผลลัพธ์แล้ว")
                }
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

}
