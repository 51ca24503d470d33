package com.r9.fieldmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.File
import java.util.Locale
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    lateinit var db: AppDb

    /** หมุดจุดบนแผนที่ ตาม id จุด */
    private val wptMarkers = HashMap<Long, Marker>()

    /** ป็อปอัปจุด ใช้ร่วมกันทุกหมุด */
    private val wptInfoWindow: InfoWindow by lazy {
        object : InfoWindow(R.layout.bubble_waypoint, b.map) {
            override fun onOpen(item: Any?) {
                // The marker's relatedObject must be a Long waypoint id, as addMarker sets it. Any
                // other marker makes this return and leaves the bubble unfilled.
                val id = (item as? Marker)?.relatedObject as? Long ?: return
                bindWaypointBubble(mView, id)
            }

            override fun onClose() {}
        }
    }

    /** สัญลักษณ์มอไซค์ ในกรอบ 24 หน่วย เริ่มที่ (ox, oy) */
    private fun drawSymMoto(c: Canvas, ox: Float, oy: Float, u: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = 0xFF212121.toInt()
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.8f * u
        // ล้อหน้า/หลัง
        c.drawCircle(ox + 5.8f * u, oy + 17f * u, 3.2f * u, p)
        c.drawCircle(ox + 18.2f * u, oy + 17f * u, 3.2f * u, p)
        // โครงรถ
        p.strokeWidth = 2.2f * u
        val frame = Path().apply {
            moveTo(ox + 5.8f * u, oy + 17f * u)
            lineTo(ox + 10.5f * u, oy + 12.8f * u)
            lineTo(ox + 15f * u, oy + 12.8f * u)
            lineTo(ox + 18.2f * u, oy + 17f * u)
        }
        c.drawPath(frame, p)
        // คอรถ + แฮนด์
        p.strokeWidth = 1.6f * u
        c.drawLine(ox + 15f * u, oy + 12.8f * u, ox + 17.6f * u, oy + 9.4f * u, p)
        c.drawLine(ox + 16.6f * u, oy + 9f * u, ox + 18.8f * u, oy + 9.9f * u, p)
        // เบาะ
        p.style = Paint.Style.FILL
        c.drawRoundRect(RectF(ox + 9.6f * u, oy + 11f * u, ox + 14.2f * u, oy + 13f * u), 0.8f * u, 0.8f * u, p)
    }

    /** วาดสัญลักษณ์หมวดแบบเวกเตอร์ลงกลาง (cx, cy) — คืน false ถ้าหมวดนี้ไม่มีสัญลักษณ์ */
    private fun drawCatSymbol(c: Canvas, cat: Int, cx: Float, cy: Float, half: Float): Boolean {
        // One unit is 1/24 of the icon's full width. For example, with half 12 the unit is 1. With
        // 28dp at density 2, half is 56 * 0.31 = 17.36 and the unit is about 1.45.
        val u = 2f * half / 24f     // หน่วย = 1/24 ของไอคอน
        val ox = cx - half
        val oy = cy - half
        when (cat) {
            10 -> drawSymPistol(c, ox, oy, u)                            // ปืน
            11 -> { drawSymBurst(c, ox + 12f * u, oy + 6.3f * u, 5.2f * u)
                drawSymCar(c, ox, oy, u) }                               // รถ + burst
            12 -> { drawSymBurst(c, ox + 12f * u, oy + 5.6f * u, 4.8f * u)
                drawSymMoto(c, ox, oy, u) }                              // มอไซค์ + burst
            13 -> { drawSymMoto(c, ox - 0.5f * u, oy + 8f * u, 0.68f * u)
                drawSymPistol(c, ox + 8.5f * u, oy - 0.5f * u, 0.62f * u) } // มอไซค์เล็ก + ปืน
            else -> return false
        }
        return true
    }

    /** เติม U+FE0F กันตัวอักษร text-default (เช่น ⚡ ✈ ☢) โผล่เป็น glyph ธรรมดาแทน emoji สี */
    private fun withVariationSelector16(e: String): String {
        // Only a single code point gets U+FE0F. Multi code point sequences and empty strings are
        // returned unchanged.
        if (e.isEmpty() || e.contains('\uFE0F')) return e
        return if (e.codePointCount(0, e.length) == 1) e + "\uFE0F" else e
    }

    // ไอคอนหมุด emoji + ป้ายชื่อ + เวลา ใต้ emoji
    // คืน (drawable, ค่า anchorV) — anchorV ชี้ไปที่กึ่งกลางของ emoji
    private fun emojiPinIcon(emojiRaw: String, label: String = "", timeTxt: String = ""): Pair<Drawable, Float> {
        val emoji = withVariationSelector16(emojiRaw)
        val dens = resources.displayMetrics.density
        val diam = 34f * dens
        val emojiPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = android.graphics.Paint.Align.CENTER
            textSize = diam * 0.62f
            // เงาเบลอรอบ emoji
            setShadowLayer(diam * 0.11f, 0f, 0f, 0xFF000000.toInt())
        }
        val capD = diam * 0.9f
        val measured = emojiPaint.measureText(emoji)
        // The emoji is shrunk to fit 90% of diam. For example, with diam 68, cap 61.2 and a
        // measured width of 80, the text size is scaled by 0.765.
        if (measured > capD) emojiPaint.textSize *= (capD / measured)

        // Labels over 26 chars become the first 25 plus an ellipsis, so at most 26 chars are
        // shown.
        val labelLimited = if (label.length > 26) label.take(25) + "…" else label
        val labelPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = android.graphics.Paint.Align.CENTER
            textSize = 12f * dens
            color = 0xFFFFFFFF.toInt()
            isFakeBoldText = true
            setShadowLayer(4f * dens, 0f, 0f, 0xFF000000.toInt())
        }
        val timePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = android.graphics.Paint.Align.CENTER
            textSize = 10.5f * dens
            color = 0xFFFFD23F.toInt()
            isFakeBoldText = true
            setShadowLayer(4f * dens, 0f, 0f, 0xFF000000.toInt())
        }

        val labelW = if (labelLimited.isBlank()) 0f else labelPaint.measureText(labelLimited)
        val timeW = if (timeTxt.isBlank()) 0f else timePaint.measureText(timeTxt)
        val labelH = if (labelLimited.isBlank()) 0f
            else labelPaint.fontMetrics.descent - labelPaint.fontMetrics.ascent + 2 * dens
        val timeH = if (timeTxt.isBlank()) 0f
            else timePaint.fontMetrics.descent - timePaint.fontMetrics.ascent + 1 * dens

        // The width is at least diam, otherwise the widest text plus 10dp padding. Both sizes stay
        // at least 1 because createBitmap rejects zero.
        val w = maxOf(diam, maxOf(labelW, timeW) + 10 * dens).toInt().coerceAtLeast(1)
        val h = (diam + labelH + timeH).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val cx = w / 2f

        // This baseline puts the glyph's vertical middle at diam / 2, the center of the emoji
        // square.
        val tbl = diam / 2f - (emojiPaint.fontMetrics.ascent + emojiPaint.fontMetrics.descent) / 2f
        // วาดซ้ำ 2 ครั้งให้เงาเข้มขึ้น
        cv.drawText(emoji, cx, tbl, emojiPaint)
        cv.drawText(emoji, cx, tbl, emojiPaint)

        if (!labelLimited.isBlank()) {
            // The label baseline is set so its ascent starts right below the emoji square.
            val ly = diam + (-labelPaint.fontMetrics.ascent)
            cv.drawText(labelLimited, cx, ly, labelPaint)
            cv.drawText(labelLimited, cx, ly, labelPaint)
        }
        if (!timeTxt.isBlank()) {
            val ty = diam + labelH + (-timePaint.fontMetrics.ascent)
            cv.drawText(timeTxt, cx, ty, timePaint)
            cv.drawText(timeTxt, cx, ty, timePaint)
        }
        // This is the fraction of the image height that lands on the point. For example, with dens
        // 2, diam is 68. With no label or time, h is 68 and the anchor is 0.5. Text below the
        // emoji raises h and lowers the fraction.
        val anchor = diam / 2f / h   // จุดยึดอยู่กลาง emoji (ไม่ใช่ยอดภาพ)
        return BitmapDrawable(resources, bmp) to anchor
    }

    /** ไอคอนหมุดกลม: สีงาน + สัญลักษณ์/emoji หมวดข้างใน ถ้ามี; ไม่มี emoji = หมุดแท่ง + ลูกสีงาน */
    private fun roundPinIcon(color: Int, emoji: String = "", cat: Int = -1): Drawable {
        val d = resources.displayMetrics.density
        // An empty emoji gives the stick pin, whose tip is its bottom edge. addMarker relies on
        // this when it picks ANCHOR_BOTTOM.
        if (emoji.isNotEmpty()) {
            val s = (28 * d).toInt()
            val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val cx = s / 2f
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            // setColor also sets alpha, so alpha must be set after the color.
            p.color = 0xFF000000.toInt(); p.alpha = 90
            c.drawCircle(cx, cx + 1.2f * d, s * 0.46f, p)        // เงา
            p.alpha = 255; p.color = 0xFFFFFFFF.toInt()
            c.drawCircle(cx, cx, s * 0.44f, p)                   // พื้นขาว
            p.style = Paint.Style.STROKE; p.strokeWidth = 2f * d; p.color = color
            c.drawCircle(cx, cx, s * 0.4f, p)                    // วงสีงาน
            // A vector category symbol takes precedence. The emoji is drawn only when
            // drawCatSymbol returns false for this category.
            if (!drawCatSymbol(c, cat, cx, cx, s * 0.31f)) {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textAlign = Paint.Align.CENTER
                    textSize = s * 0.46f
                }
                val em = withVariationSelector16(emoji)
                val cap = s * 0.72f
                val measured = paint.measureText(em)
                if (measured > cap) paint.textSize *= (cap / measured)
                val ty = cx - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
                c.drawText(em, cx, ty, paint)
            }
            return BitmapDrawable(resources, bmp)
        }
        val w = (22 * d).toInt()
        val h = (42 * d).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = w / 2f
        val ballR = w * 0.44f
        val ballCy = ballR + 1.5f * d
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // ก้านปักดิน
        val stickW = maxOf(2.4f * d, w * 0.12f)
        p.style = Paint.Style.FILL
        p.color = Color.parseColor("#41505A")
        // The stick runs from the ball center to 1dp above the bottom. The ball is drawn after it
        // and covers its top end.
        c.drawRoundRect(RectF(cx - stickW / 2f, ballCy, cx + stickW / 2f, h - 1f * d), stickW / 2f, stickW / 2f, p)
        // ลูกสีงาน + ไฮไลต์
        p.color = color
        c.drawCircle(cx, ballCy, ballR, p)
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND
        p.strokeWidth = 0.16f * ballR
        p.color = 0x66FFFFFF
        c.drawArc(
            RectF(cx - ballR * 0.55f, ballCy - ballR * 0.55f, cx + ballR * 0.55f, ballCy + ballR * 0.55f),
            200f, 62f, false, p,
        )
        return BitmapDrawable(resources, bmp)
    }

    private fun addMarker(w: Waypoint) {
        // Hidden markers are never added to wptMarkers. Showing them again needs
        // reloadWaypointMarkers. A blank folder is never treated as hidden.
        if (w.cat in hiddenCats()) return   // หมวดถูกปิด → ไม่วาง marker
        if (!w.folder.isBlank() && w.folder in hiddenFolders()) return   // โฟลเดอร์ถูกปิด → ไม่วาง marker
        val m = Marker(b.map)
        m.position = GeoPoint(w.lat, w.lon)
        // หมวดที่มีอีโมจิ = หมุดกลม (ยึดกลาง), หมวดอื่น = หมุดแท่ง (ยึดปลายล่าง)
        val emo = CAT_EMOJI.getOrElse(w.cat) { "" }
        // The anchor must match the icon shape chosen by roundPinIcon. A round pin is anchored at
        // its center, and a stick pin at its tip.
        m.setAnchor(Marker.ANCHOR_CENTER, if (emo.isEmpty()) Marker.ANCHOR_BOTTOM else Marker.ANCHOR_CENTER)
        m.title = w.name
        m.relatedObject = w.id
        m.icon = roundPinIcon(wpColor(w), emo, w.cat)
        m.infoWindow = wptInfoWindow
        m.setOnMarkerClickListener { marker, _ ->
            InfoWindow.closeAllInfoWindowsOn(b.map)
            marker.showInfoWindow()
            b.map.controller.animateTo(marker.position)   // เลื่อนแผนที่ไปที่หมุด
            true
        }
        b.map.overlays.add(m)
        wptMarkers[w.id] = m
    }

    /** เติมข้อมูลป็อปอัปจุด (ชื่อ/หมวด/พิกัด/โน้ต/รูป) และปุ่มต่างๆ */
    fun bindWaypointBubble(v: View, wpId: Long) {
        // The waypoint is looked up by id each time. If it no longer exists, the view is left as
        // it was.
        val w = db.waypoints().firstOrNull { it.id == wpId } ?: return
        val dp = resources.displayMetrics.density
        val dot = v.findViewById<View>(R.id.bubbleDot)
        val dotBg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(wpColor(w))
            setStroke((1 * dp).toInt(), 0x55000000)
        }
        dot.background = dotBg

        v.findViewById<TextView>(R.id.bubbleTitle).text = w.name
        v.findViewById<TextView>(R.id.bubbleCat).text = buildString {
            // An unknown category shows the name at index 0.
            append(CAT_NAMES.getOrElse(w.cat) { CAT_NAMES[0] })
            if (w.folder.isNotBlank()) append("   ·   📁 ${w.folder}")
        }
        val ele = Dem.elevationAt(w.lat, w.lon)
        v.findViewById<TextView>(R.id.bubbleCoord).text = buildString {
            append(CoordUtil.toMgrs(w.lat, w.lon)).append("\n")
            // Locale.US keeps the decimal point a dot whatever the device locale.
            append(String.format(Locale.US, "%.5f, %.5f", w.lat, w.lon))
            if (ele != null) append(String.format(Locale.US, "   ⛰%.0f ม.", ele))
        }
        val note = v.findViewById<TextView>(R.id.bubbleNote)
        if (w.note.isNotBlank()) {
            note.visibility = View.VISIBLE
            note.text = w.note
        } else note.visibility = View.GONE

        // รูป: แสดงเมื่อมีไฟล์จริงบนเครื่อง (ย่อ 1/4 ประหยัดหน่วยความจำ)
        val photoIv = v.findViewById<ImageView>(R.id.bubblePhoto)
        if (w.photo.isNotBlank() && File(w.photo).exists()) {
            photoIv.visibility = View.VISIBLE
            // inSampleSize 4 quarters each dimension, which is about 1/16 of the pixels.
            photoIv.setImageBitmap(BitmapFactory.decodeFile(w.photo, BitmapFactory.Options().apply { inSampleSize = 4 }))
        } else photoIv.visibility = View.GONE

        v.findViewById<TextView>(R.id.bubbleClose).setOnClickListener { wptInfoWindow.close() }
        // Each action closes the shared bubble before opening something else.
        v.findViewById<TextView>(R.id.bubbleNav).setOnClickListener {
            wptInfoWindow.close()
            navChoicesFor(GeoPoint(w.lat, w.lon), w.name)
        }
        v.findViewById<TextView>(R.id.bubbleEdit).setOnClickListener {
            wptInfoWindow.close()
            showEditWaypoint(w)
        }
        v.findViewById<TextView>(R.id.bubbleMore).setOnClickListener {
            wptInfoWindow.close()
            showWaypointDialog(wpId)
        }
    }

    private fun reloadWaypointMarkers() {
        // Only waypoint markers are removed, so other overlays stay. The map is cleared before
        // re-adding so no id keeps a stale marker.
        wptMarkers.values.forEach { b.map.overlays.remove(it) }
        wptMarkers.clear()
        db.waypoints().forEach { addMarker(it) }
        b.map.invalidate()
    }
}
