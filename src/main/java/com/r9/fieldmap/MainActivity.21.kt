package com.r9.fieldmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import android.content.SharedPreferences

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences

    /** Overlay รูปภาพ (GeoTIFF) ตาม id ของแผนที่ซ้อน */
    private val imgOverlays = HashMap<Long, ImageOverlay>()

    private val overlayInfos = mutableListOf<MapOverlayInfo>()

    // --- compass / heading-up ------------------------------------------------
    private var headingUp = false
    private var lastMapRot = 999f
    private var navTarget: GeoPoint? = null
    private var sensorOn = false
    private var nightMode = false
    private var myLoc: MyLocationNewOverlay? = null
    private var roseOverlay: CompassRoseOverlay? = null

    // =========================================================================
    // GeoTIFF overlays on the map
    // =========================================================================
    private fun addOverlayToMap(info: MapOverlayInfo, preloaded: Bitmap?) {
        // If the file cannot be decoded, nothing is added and imgOverlays gets no entry, so later
        // lookups by id return null.
        val bmp = preloaded ?: BitmapFactory.decodeFile(info.file) ?: return
        // Four corner points as lat,lon pairs in indices 0–7; loadOverlayRegistry drops entries
        // with fewer than 8 values.
        val c = info.corners // lat,lon ×4
        val ov = ImageOverlay(
            bmp,
            GeoPoint(c[0], c[1]),
            GeoPoint(c[2], c[3]),
            GeoPoint(c[4], c[5]),
            GeoPoint(c[6], c[7])
        )
        ov.setAlphaInt(info.alpha)
        // Hidden overlays are still added to the map, so showing one again only flips isEnabled
        // without decoding the file.
        ov.isEnabled = info.visible
        // อยู่ล่างสุด
        binding.map.overlays.add(0, ov)
        imgOverlays[info.id] = ov
        binding.map.invalidate()
    }

    private fun zoomToOverlay(info: MapOverlayInfo) {
        val c = info.corners
        val lats = listOf(c[0], c[2], c[4], c[6])
        val lons = listOf(c[1], c[3], c[5], c[7])
        // BoundingBox takes north, east, south, west. For corner latitudes 13.70–13.80 and
        // longitudes 100.50–100.60, that gives (13.80, 100.60, 13.70, 100.50). The view is
        // animated with a 64 px border.
        val bb = BoundingBox(lats.max(), lons.max(), lats.min(), lons.min())
        binding.map.zoomToBoundingBox(bb, true, 64)
    }

    /** เมนูจัดการแผนที่ซ้อน: tap = เมนูย่อย (ซ่อน/แสดง, ไป, ความโปร่งใส, ลบ) */
    private fun showOverlayManager() {
        if (overlayInfos.isEmpty()) {
            toast("ยังไม่มีแผนที่ซ้อน — นำเข้าไฟล์ GeoTIFF ก่อน")
            return
        }
        // Row order matches overlayInfos, so the tapped index picks the same entry.
        val items = overlayInfos.map { (if (it.visible) "👁" else "🚫") + " " + it.name }.toTypedArray() as Array<CharSequence>
        AlertDialog.Builder(this)
            .setTitle("แผนที่ซ้อน (GeoTIFF)")
            .setMenuItems(items) { _, which -> showOverlayActions(overlayInfos[which]) }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun showOverlayActions(info: MapOverlayInfo) {
        val opts: Array<CharSequence> = arrayOf(
            if (info.visible) "ซ่อน" else "แสดง",
            "ไปที่แผนที่นี้",
            "ปรับความโปร่งใส (ตอนนี้ ${info.alpha * 100 / 255}%)",
            getString(R.string.delete)
        )
        AlertDialog.Builder(this).setTitle(info.name).setMenuItems(opts) { _, which ->
            when (which) {
                0 -> {
                    info.visible = !info.visible
                    imgOverlays[info.id]?.isEnabled = info.visible
                    saveOverlayRegistry()
                    binding.map.invalidate()
                }
                1 -> zoomToOverlay(info)
                2 -> {
                    val seek = android.widget.SeekBar(this).apply {
                        // The SeekBar range of 0–255 matches the alpha range of setAlphaInt.
                        max = 255; progress = info.alpha; setPadding(40, 40, 40, 0)
                    }
                    AlertDialog.Builder(this).setTitle("ความโปร่งใส").setView(seek)
                        .setPositiveButton(R.string.ok) { _, _ ->
                            info.alpha = seek.progress
                            imgOverlays[info.id]?.setAlphaInt(seek.progress)
                            saveOverlayRegistry()
                            binding.map.invalidate()
                        }
                        .setNegativeButton(R.string.cancel, null).show()
                }
                3 -> AlertDialog.Builder(this).setMessage("ลบ \"${info.name}\" ออกจากแผนที่?")
                        .setPositiveButton(R.string.ok) { _, _ ->
                            imgOverlays.remove(info.id)?.let { binding.map.overlays.remove(it) }
                            overlayInfos.remove(info)
                            saveOverlayRegistry()
                            binding.map.invalidate()
                        }.setNegativeButton(R.string.cancel, null).show()
            }
        }.setNegativeButton(R.string.close, null).show()
    }

    private fun loadOverlayRegistry() {
        overlayInfos.clear()
        try {
            // A missing key parses as an empty array.
            val arr = JSONArray(prefs.getString("overlays_json", "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val ca = o.getJSONArray("corners")
                // Skipped entries stay in prefs until the next saveOverlayRegistry, which rewrites
                // only the entries that loaded.
                if (ca.length() < 8) continue
                val f = File(o.getString("file"))
                if (!f.exists()) continue // ไฟล์หาย → ข้าม
                overlayInfos.add(MapOverlayInfo(
                    o.getLong("id"), o.getString("name"), o.getString("file"),
                    DoubleArray(8) { ca.getDouble(it) },
                    o.optInt("alpha", 255), o.optBoolean("visible", true)
                ))
            }
        } catch (_: Exception) {}
    }

    private fun saveOverlayRegistry() {
        val arr = JSONArray()
        for (o in overlayInfos) {
            arr.put(JSONObject().apply {
                put("id", o.id); put("name", o.name); put("file", o.file)
                put("corners", JSONArray().apply { o.corners.forEach { put(it) } })
                put("alpha", o.alpha); put("visible", o.visible)
            })
        }
        // The whole list is rewritten after every change, so prefs always mirror overlayInfos.
        prefs.edit().putString("overlays_json", arr.toString()).apply()
    }

    private fun selfDrawPoint(): GeoPoint? = myLoc?.myLocation?.let { GeoPoint(it.latitude, it.longitude) }

    /** ตำแหน่งปัจจุบัน (จาก overlay ตำแหน่ง หรือ GPS ล่าสุด); null ถ้ายังไม่มี fix */
    private fun selfPoint(): GeoPoint? =
        myLoc?.myLocation?.let { GeoPoint(it.latitude, it.longitude) }
            ?: (if (hasLocPerm()) try {
                // Permission can be revoked between hasLocPerm and this call, which then throws
                // SecurityException.
                getLm().getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } catch (e: SecurityException) { null }
            else null)?.let { GeoPoint(it.latitude, it.longitude) }

    // =========================================================================
    // compass / heading-up / night mode
    // =========================================================================
    private fun toggleHeadingUp() {
        headingUp = !headingUp
        if (headingUp) {
            ensureSensor()
            // ถ้าเซ็นเซอร์เริ่มไม่ได้ (อุปกรณ์ไม่มี RV) อย่าค้าง headingUp=true
            if (!sensorOn) { headingUp = false; return }
            binding.fabCompass.setColorFilter(0xFFFFC107.toInt())
            // ไม่มีเป้าหมายนำทาง → ใช้ตำแหน่งปัจจุบันเป็นศูนย์กลางหน้าปัดเข็มทิศ
            if (navTarget == null) {
                roseOverlay?.run {
                    setTargetBearing(null)
                    setDistText("")
                    // Without a fix, the previous center is kept, and the rose shows only if one
                    // exists.
                    selfPoint()?.let { center = it }
                    val has = center != null
                    setEnabledRose(has)
                    if (!has) toast("ยังไม่มีสัญญาณ GPS — หน้าปัดเข็มทิศจะโผล่เมื่อจับพิกัดได้")
                }
            }
            binding.map.invalidate()
            toast("🧭 เข็มทิศ + แผนที่หมุนตามทิศที่หันหน้า — แตะอีกครั้งเพื่อปิด")
        } else {
            binding.fabCompass.clearColorFilter()
            // 999 lies outside any degree angle, and it is restored each time heading-up turns
            // off.
            lastMapRot = 999f
            binding.map.mapOrientation = 0f // แผนที่กลับหันทิศเหนือ
            // With a navigation target set, the rose stays on to show the bearing.
            if (navTarget == null)
                roseOverlay?.run { setEnabledRose(false); center = null }
            binding.map.invalidate()
            maybeStopSensor()
            toast("กลับสู่ทิศเหนือขึ้น")
        }
    }

    /** แสดง/ซ่อนแผงเข็มทิศ */
    private fun toggleCompass() {
        if (binding.compassPanel.visibility == View.VISIBLE) hideCompassPanel()
        else showCompassPanel()
    }

    private fun showCompassPanel() {
        binding.compassPanel.visibility = View.VISIBLE
        ensureSensor()
    }

    private fun hideCompassPanel() {
        binding.compassPanel.visibility = View.GONE
        maybeStopSensor()
    }

    /** เริ่มเซ็นเซอร์เข็มทิศตอนต้องใช้เท่านั้น */
    private fun ensureSensor(quiet: Boolean = false) {
        // Prevents registering rotListener a second time.
        if (sensorOn) return
        val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (rv == null) {
            if (!quiet) toast("เครื่องนี้ไม่มีเซ็นเซอร์เข็มทิศ")
            return
        }
        sm.registerListener(rotListener, rv, SensorManager.SENSOR_DELAY_UI)
        sensorOn = true
    }

    // เซ็นเซอร์ยังคงทำงานต่อ ไม่ยกเลิกการลงทะเบียน
    private fun maybeStopSensor() {}

    private fun setNightMode(on: Boolean) {
        nightMode = on
        binding.nightOverlay.visibility = if (on) View.VISIBLE else View.GONE
        val lp = window.attributes
        // BRIGHTNESS_OVERRIDE_NONE returns the window to the system brightness. The attributes
        // must be reassigned for the change to apply.
        lp.screenBrightness = if (on) 0.12f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = lp
        prefs.edit().putBoolean("night", on).apply()
        if (on) toast("โหมดกลางคืน — ถนอมสายตาเวลามืด")
    }

}
