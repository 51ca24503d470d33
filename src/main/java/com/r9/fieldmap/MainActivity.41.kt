package com.r9.fieldmap

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.File
import java.util.Locale
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * หน้าแผนที่
 */
class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    private var myLoc: MyLocationNewOverlay? = null
    private var tipOverlay: TargetTipOverlay? = null
    private val measurePts = mutableListOf<GeoPoint>()
    private var measureLine: Polyline? = null
    private val friendPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    class ExportJob(val fmt: Int, val wpts: List<Waypoint>, val tracks: List<Kml.TrackData>,
                    val photoFiles: Map<Long, File?>, val docName: String)
    lateinit var prefs: SharedPreferences
    private val permLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (hasLocPerm()) enableMyLocation()
        }

    /** สัญลักษณ์สมาชิก — วงกลมพร้อมลูกศรชี้ (หมุน=ทิศที่หัน) สี=อายุข้อมูล; SOS=สีแดง */
    private fun friendIcon(m: TeamMember): Drawable {
        val d = resources.displayMetrics.density
        val size = (32 * d).toInt()
        val factor = 0.68f   // ★ ยิ่งต่ำ = ไอคอนหมุดยิ่ง "เล็กลงอีก"
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = size / 2f
        c.scale(factor, factor, cx, cx)   // ทุกอย่างด้านล่างวาดในขนาดเดิม แล้วสเกลลง ให้ hotspot/ศูนย์กลางตรงเดิม
        // SOS overrides age. Otherwise under 2 minutes is green, under 10 minutes is amber, and
        // anything older is grey.
        val col = when {
            m.sos -> 0xFFD50000.toInt()
            m.ageSec < 120 -> 0xFF00C853.toInt()
            m.ageSec < 600 -> 0xFFFFC107.toInt()
            else -> 0xFF9E9E9E.toInt()
        }
        val s = size / 30f
        val R = 10.6f * s
        // Stroke width is divided by factor so it ends up at size × 0.075 after the canvas
        // scale-down. At density 2, size is 64, so 4.8 / 0.68 ≈ 7.06 is drawn and about 4.8 px
        // shows.
        val strokeW = size * 0.075f / factor   // เส้น + ลุ้น ยังหนาเท่าเดิมตอนถูกย่อ
        // ลุ้น — เฉพาะมีทิศหัน, หมุนตามหัว (สมมาตรแกนตั้ง) อยู่ "นอก" วงกลม
        (m.brg)?.let { brg ->
            val ang = brg.toFloat() - b.map.mapOrientation   // ชดเชยการหมุนแผนที่
            c.save(); c.rotate(ang, cx, cx)
            // The tip sits at 1.55R ≈ 16.4s, past the bitmap's half-width of 15s. It only fits
            // because of the 0.68 scale: 16.4s × 0.68 ≈ 11.2s. The base at 0.45R lies inside the
            // circle, which is drawn later and covers it.
            val tip = 1.55f * R; val half = 0.66f * R; val h = 0.45f * R
            val tri = Path()
            tri.moveTo(cx, cx - tip)
            tri.lineTo(cx - half, cx - h)
            tri.lineTo(cx + half, cx - h)
            tri.close()
            // Stroke first, then fill over it, so only the outer half of the outline stays visible
            // around the pointer.
            friendPaint.style = Paint.Style.STROKE; friendPaint.strokeWidth = strokeW
            friendPaint.color = Color.BLACK
            c.drawPath(tri, friendPaint)
            friendPaint.style = Paint.Style.FILL; friendPaint.color = col
            c.drawPath(tri, friendPaint)
            c.restore()
        }
        // วงกลม (พื้น+ขอบ)
        friendPaint.style = Paint.Style.FILL; friendPaint.color = col
        c.drawCircle(cx, cx, R, friendPaint)
        friendPaint.style = Paint.Style.STROKE; friendPaint.strokeWidth = strokeW
        friendPaint.color = Color.BLACK
        c.drawCircle(cx, cx, R, friendPaint)
        friendPaint.style = Paint.Style.FILL; friendPaint.color = Color.WHITE
        c.drawCircle(cx, cx - 3.4f * s, 3.1f * s, friendPaint)
        val body = Path()
        body.moveTo(cx - 5.8f * s, cx + 6.6f * s)
        body.cubicTo(cx - 5.8f * s, cx + 1.0f * s, cx + 5.8f * s, cx + 1.0f * s, cx + 5.8f * s, cx + 6.6f * s)
        body.close()
        c.drawPath(body, friendPaint)
        return BitmapDrawable(resources, bmp)
    }

    /** จุด "เรา" — วงกลม accent ขอบดำ พร้อมวงโปร่งรอบ */
    private fun selfDotBitmap(): Bitmap {
        val d = resources.displayMetrics.density
        val size = (34 * d).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp); val cx = size / 2f
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL; p.color = 0x33_00B0FF
        c.drawCircle(cx, cx, size * 0.46f, p)   // แฮโล: วงโปร่งสีฟ้าจางๆ
        p.color = 0xFF00B0FF.toInt()
        c.drawCircle(cx, cx, size * 0.26f, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = size * 0.075f
        p.color = Color.BLACK            // ขอบ
        c.drawCircle(cx, cx, size * 0.26f, p)
        return bmp
    }

    private fun enableMyLocation() {
        // The permission callback can run more than once, so this guard keeps a second location
        // overlay from being added.
        if (myLoc != null) return
        val provider: IMyLocationProvider = GpsMyLocationProvider(this)
        // overlay ตำแหน่งตัวเอง — จุดกลม accent ขอบดำ
        val o = MyLocationNewOverlay(provider, b.map).apply {
            val dot = selfDotBitmap()
            setDirectionArrow(dot, dot)              // ทั้งตอนหยุดนิ่ง/กำลังเดิน ใช้จุดเดียวกัน (ไม่มี >ชี้>)
            setPersonHotspot(dot.width / 2f, dot.height / 2f)   // วงกลม → anchor กลาง
            enableMyLocation()
        }
        b.map.overlays.add(o)
        // The tip overlay reads the live position through this lambda, so it follows later fixes
        // rather than a copied point.
        tipOverlay?.setLiveCenter { o.myLocation }
        // ย้าย tip overlay ไปไว้ท้ายสุด ให้วาดทับ overlay ตำแหน่งตัวเอง
        tipOverlay?.let { b.map.overlays.remove(it); b.map.overlays.add(it) }
        myLoc = o
    }

    /**
     * Either fine or coarse location is enough to turn on the overlay.
     */
    private fun hasLocPerm() = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

    private fun requestPerms() {
        val list = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= 33) list.add(Manifest.permission.POST_NOTIFICATIONS)
        permLauncher.launch(list.toTypedArray())
    }

    private fun clearMeasure() {
        // invalidate is needed so the removed line disappears without waiting for another redraw.
        measurePts.clear(); measureLine?.let { b.map.overlays.remove(it) }; measureLine = null; b.map.invalidate()
    }

    // ---------- หมุดกลางจอ ----------
    /** เปิด/ปิดกากบาทกลางจอพร้อมชิปปักหมุด และจำค่าไว้ใน prefs */
    fun applyCrosshair(on: Boolean, notify: Boolean = false) {
        b.crosshair.visibility = if (on) View.VISIBLE else View.GONE
        b.pinChip.visibility = if (on) View.VISIBLE else View.GONE
        prefs.edit().putBoolean("crosshair", on).apply()
        if (notify) toast(if (on) "เปิดกากบาทกลางจอ — เลื่อนแผนที่แล้วกดปักหมุด" else "ปิดกากบาทกลางจอ")
    }

    // ---------- รวมโลโก้สองรูปเป็นโลโก้เดียวชิดมุมบน ----------
    // decode แบบ subsample แล้วย่อด้วย filtering
    private fun sampleFor(maxDim: Int, reqPx: Int): Int { // inSampleSize ที่ยังให้ด้านยาว > reqPx×2 (ไม่เกิน 32)
        var s = 1
        // The sample size doubles while the long side stays above twice the target, up to 32. For
        // maxDim 1000 and reqPx 100: 2 gives 500, 4 gives 250, 8 gives 125, so it returns 8.
        while (maxDim / s > reqPx * 2 && s < 32) s *= 2
        return s
    }

    private fun decodeLogoBitmap(reqPx: Int): Bitmap? {
        return try {
            val o = BitmapFactory.Options().apply { inSampleSize = 2 }
            val batsir  = BitmapFactory.decodeResource(resources, R.drawable.logo_hawkeagle, o)
            val eagle = BitmapFactory.decodeResource(resources, R.drawable.logo_dasn, o)
            // If both decodes fail this returns null. If one fails, the other is returned at its
            // decoded size, not resized to reqPx.
            if (batsir == null || eagle == null) return batsir ?: eagle   // กันอีกภาพเสีย → ใช้ภาพที่อ่านได้
            val h = reqPx.coerceAtLeast(1)
            // Width is scaled to keep aspect ratio at height h. For example, 400×200 at h = 72
            // gives 144.
            fun w(b: Bitmap) = (b.width * h).toFloat().div(b.height).toInt().coerceAtLeast(1)
            val w1 = w(batsir); val w2 = w(eagle)
            // At h = 72 this gap is 8 px.
            val gap = (h * 0.12f).toInt()                 // ช่องไฟระหว่าง 2 โลโก้
            val out = Bitmap.createBitmap(w1 + gap + w2, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            c.drawBitmap(batsir, null, Rect(0, 0, w1, h), paint)                         // ซ้าย ชิดมุม
            c.drawBitmap(eagle, null, Rect(w1 + gap, 0, w1 + gap + w2, h), paint)        // ขวา มีช่อง
            // The sources are recycled once drawn, because only the combined bitmap is returned.
            batsir.recycle(); eagle.recycle()
            out
        } catch (t: Throwable) { null }   // OOM → อย่าล้มแอป
    }

    /** โลโก้ที่มุมขวาบน — ซ่อนถ้าโหลดรูปไม่ได้ */
    private fun applyLogo() {
        val d = resources.displayMetrics.density
        val target = (36 * d).toInt()        // ★ ความสูงโลโก้
        val bm = decodeLogoBitmap(target)
        if (bm == null) { b.unitLogo.visibility = View.GONE; return }
        b.unitLogo.setImageBitmap(bm)
        val lp = b.unitLogo.layoutParams as FrameLayout.LayoutParams
        lp.gravity = Gravity.TOP or Gravity.END
        lp.height = target; lp.width = FrameLayout.LayoutParams.WRAP_CONTENT
        b.unitLogo.layoutParams = lp
        b.unitLogo.alpha = 0.92156863f
        b.unitLogo.visibility = View.VISIBLE
    }

    // ---------- แถบพิกัดใต้แผนที่ + status ----------
    /** แสดงพิกัดกลางแผนที่ตามรูปแบบที่เลือก + ระดับซูม */
    private fun updateCoordBar() {
        val c = b.map.mapCenter
        // Mode 0, and any unknown value, shows decimal degrees. Locale.US keeps a dot as the
        // decimal separator.
        val text = when (prefs.getInt("coordmode", 0)) {
            1 -> CoordUtil.toMgrs(c.latitude, c.longitude)
            2 -> { val u = CoordUtil.toUtm(c.latitude, c.longitude)
                String.format(Locale.US, "UTM %d%s %.0f %.0f", u.zone, if (u.north) "N" else "S", u.e, u.n) }
            else -> String.format(Locale.US, "%.5f, %.5f", c.latitude, c.longitude)
        }
        b.coordBar.text = text + String.format(Locale.US, "  ·  z%.1f/%.0f", b.map.zoomLevelDouble, b.map.maxZoomLevel)
    }

    private fun fmtCoord(p: GeoPoint) = String.format(Locale.US, "%.6f, %.6f", p.latitude, p.longitude)

    private fun fmtAgeShort(sec: Int): String = when {
        // Integer division floors the value, so 119 seconds shows as 1 minute.
        sec < 60 -> "${sec}วิ"
        sec < 3600 -> "${sec / 60}นาที"
        sec < 86400 -> "${sec / 3600}ชม."
        else -> "${sec / 86400}วัน"
    }

    /**
     * Values under 1000 are shown in whole metres. Larger values are shown in km to two places, so
     * 1534 gives 1.53.
     */
    fun fmtDist(m: Double): String = if (m < 1000) "%.0f ม.".format(Locale.US, m) else "%.2f กม.".format(Locale.US, m / 1000)

    private fun showStatus(s: String) { b.statusBar.text = s; b.statusBar.visibility = View.VISIBLE }
    private fun hideStatus() { b.statusBar.visibility = View.GONE }
    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
