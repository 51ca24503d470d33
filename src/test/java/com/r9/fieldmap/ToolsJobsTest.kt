/*
 * Drives MainActivity under Robolectric through its map tools and settings: measuring, the
 * coordinate converter, the military map tools, sun and moon times, night and silent modes, layer
 * toggles, background-permission prompts and exit. Each test launches the activity, with bkk as
 * the saved map position where a known centre matters. It then presses buttons and menu entries,
 * works the dialog that opens and idles the main looper so posted work runs. Results are read from
 * the status bar, map overlays, toasts, preferences or started intents. Settings tests relaunch
 * the activity to show the choice was saved, and TrackState, which is process-wide, is reset after
 * each test.
 */
package com.r9.fieldmap

import android.Manifest
import android.content.ClipboardManager
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ToolsJobsTest {
    /**
     * Passed as the saved map position, so the map opens centred on 13.75, 100.5 at zoom 15; the
     * converter test expects that centre.
     */
    private val bkk = mapOf("lat" to 13.75f, "lon" to 100.5f, "zoom" to 15f)

    /**
     * The exit test starts TrackService, which sets this global flag; clearing it keeps later
     * tests from seeing a running track.
     */
    @After fun reset() { TrackState.running = false }

    /**
     * Reads the dialog's standard message view and fails if the dialog has none.
     */
    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test fun measureShowsDistanceThenAreaAndEndsOnSecondTap() {
        val a = launch(prefs = bkk).get()
        val p1 = GeoPoint(13.75, 100.5); val p2 = GeoPoint(13.753, 100.502); val p3 = GeoPoint(13.75, 100.504)
        // The first press of the measure button enters distance mode; a later press ends whichever
        // measuring mode is on.
        a.b.fabMeasure.performClick(); idle()
        assertTrue(a.b.statusBar.text.startsWith("โหมดวัดระยะ"))
        tapMap(a, p1); tapMap(a, p2)
        val d = a.b.map.overlays.filterIsInstance<Polyline>().single().actualPoints
        // The expected text is computed from the line's own stored points, so it holds wherever
        // exactly the taps landed, followed by the point count.
        assertTrue(a.b.statusBar.text.toString(), a.b.statusBar.text.startsWith("ระยะรวม ${a.fmtDist(d[0].distanceToAsDouble(d[1]))} (2 จุด)"))
        a.b.fabMeasure.performClick(); idle()
        assertEquals(View.GONE, a.b.statusBar.visibility)
        // Ending the mode removes the line and hides the status bar.
        assertTrue(a.b.map.overlays.none { it is Polyline })

        tapMenu(a.b.fabMore, "เครื่องมือแผนที่ทหาร"); dialog().pick("วัดพื้นที่")
        for (p in listOf(p1, p2, p3)) tapMap(a, p)
        // take(3) uses just the three tapped corners of the drawn polygon.
        val ring = a.b.map.overlays.filterIsInstance<Polygon>().single().actualPoints.take(3).map { CoordUtil.LL(it.latitude, it.longitude) }
        val m2 = GeoMath.areaSqM(ring)
        // The area is printed in square metres with no decimals, matched here using Locale.US
        // formatting, together with the corner count.
        assertTrue(a.b.statusBar.text.toString(), a.b.statusBar.text.startsWith("พื้นที่ ") && "(%.0f ตร.ม.)".format(Locale.US, m2) in a.b.statusBar.text && "(3 มุม)" in a.b.statusBar.text)
        a.b.fabMeasure.performClick(); idle()
        assertEquals(View.GONE, a.b.statusBar.visibility)
    }

    @Test fun coordConverterReadsEveryFormatGoesAndCopies() {
        val a = launch(prefs = bkk).get()
        a.b.fabSearch.performClick(); idle()
        // The converter has one input, one selectable result view and a format spinner.
        var d = dialog(); val input = d.views<EditText>().single()
        val result = d.views<TextView>().single { it.isTextSelectable }
        input.setText("13.7563, 100.5018"); idle()
        val lines = result.text.lines()
        // Decimal input must yield decimal, DMS, DDM, and UTM and MGRS on both WGS84 and Indian
        // 1975.
        for (f in listOf("องศาทศนิยม: 13.756300, 100.501800", "DMS: ", "DDM: ", "UTM (WGS84): ", "MGRS (WGS84): ", "UTM (Indian 1975): ", "MGRS (Indian 1975): "))
            assertTrue(result.text.toString(), lines.any { it.startsWith(f) })
        // ทุกบรรทัดที่แสดง พิมพ์กลับเข้าไปก็ได้จุดเดิม (อินเดียน 1975 เลือกจากรายการรูปแบบ)
        val spinner = d.views<Spinner>().single()
        // Each printed line is typed back in, with spinner index 0 for the WGS84 forms and 6 or 7
        // for Indian 1975 UTM or MGRS. It must give the same point within 2e-5 degrees, and the
        // hint must follow the chosen format.
        for ((fmt, key) in listOf(0 to "DMS: ", 0 to "UTM (WGS84): ", 0 to "MGRS (WGS84): ", 6 to "UTM (Indian 1975): ", 7 to "MGRS (Indian 1975): ")) {
            spinner.setSelection(fmt); idle()
            assertEquals(a.coordHints[fmt], input.hint.toString())
            input.setText(lines.first { it.startsWith(key) }.substringAfter(": ")); idle()
            val back = result.text.lines().first { it.startsWith("องศาทศนิยม") }.substringAfter(": ").split(", ").map { it.toDouble() }
            assertEquals(key, 13.7563, back[0], 2e-5); assertEquals(key, 100.5018, back[1], 2e-5)
        }
        spinner.setSelection(0); idle()
        // Unreadable input shows a prompt instead of results, and OK then only shows a toast.
        input.setText("hello"); idle()
        assertEquals("ยังอ่านพิกัดไม่ออก… (ตรวจรูปแบบที่เลือก)", result.text.toString())
        d.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("ยังอ่านพิกัดไม่ออก", lastToast())

        // กดค้างที่ 📍 = เปิดพร้อมพิกัดกลางจอ · คัดลอก · ไปยังจุดนี้
        a.b.pinChip.performLongClick(); idle()
        // Long-pressing the pin chip opens the converter filled with the map centre, 13.75, 100.5
        // from bkk.
        d = dialog()
        val shown = d.views<EditText>().single().text.split(", ").map { it.toDouble() }
        assertEquals(13.75, shown[0], 1e-4); assertEquals(100.5, shown[1], 1e-4)
        d.views<EditText>().single().setText("47N PH 63349 21046"); idle()
        // The neutral button copies the result, headed by the format it detected.
        d.press(AlertDialog.BUTTON_NEUTRAL)
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("ตรวจพบ: MGRS (WGS84)") && "MGRS (WGS84): 47N PH 63349 21046" in clip)
        a.b.fabSearch.performClick(); idle()
        dialog().views<EditText>().single().setText("13.7563, 100.5018"); idle()
        // OK with a readable point places gotoMarker there and moves the map; idling 2 s lets the
        // move finish.
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val pin = a.gotoMarker!!
        assertEquals(13.7563, pin.position.latitude, 1e-9)
        assertEquals(13.7563, a.b.map.mapCenter.latitude, 1e-4); assertEquals(100.5018, a.b.map.mapCenter.longitude, 1e-4)
        // แตะหมุด → ลบหมุดชั่วคราว
        tapMap(a, pin.position, dy = 10)
        // Tapping just off the pin's position, offset by dy, still opens its menu, whose remove
        // entry drops the temporary pin.
        dialog().pick("ลบหมุดชั่วคราว")
        // Removal clears gotoMarker and takes the marker off the map.
        assertNull(a.gotoMarker); assertFalse(pin in a.b.map.overlays)
    }

    @Test fun milToolsDrawBearingsFixesAndRingsWhosePointsCanBeKeptOrNavigated() {
        val a = launch(prefs = bkk).get()
        // Fills the dialog's inputs in order with the typed values, where a blank leaves a field
        // empty, then presses OK and idles 2 s.
        fun tool(label: String, vararg typed: String) {
            tapMenu(a.b.fabMore, "เครื่องมือแผนที่ทหาร"); dialog().pick(label)
            val d = dialog(); d.views<EditText>().zip(typed).forEach { (f, t) -> f.setText(t) }
            d.press(AlertDialog.BUTTON_POSITIVE); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        fun marker(title: String) = markers(a).single { it.title == title }
        // Centring first keeps the marker on screen for the tap.
        fun tapMarker(m: Marker) { a.b.map.controller.setCenter(m.position); idle(); tapMap(a, m.position, dy = 5) }
        // The result dialog's second message line holds "lat, lon".
        fun shown() = message(dialog()).lines()[1].split(", ").map { it.toDouble() }

        tapMenu(a.b.fabMore, "เครื่องมือแผนที่ทหาร"); dialog().pick("วิธีใช้")
        assertTrue(listOf("เส้นเล็งทิศ", "หาพิกัดเป้า", "หาตำแหน่งตัวเอง", "วงรัศมีรอบจุด", "วัดพื้นที่", "ล้างเส้นเครื่องมือ").all { it in message(dialog()) })
        dialog().press(AlertDialog.BUTTON_POSITIVE)

        val c = GeoPoint(a.b.map.mapCenter)
        // The blank start makes the line begin at the map centre held in c; with azimuth 90° and
        // 2000 m, the end marker's title repeats the azimuth and the distance in km.
        tool("เส้นเล็งทิศ", "", "90", "2000")
        val end = marker("ปลายเล็ง Az 90° 2.00 กม.").position
        assertEquals(2000.0, c.distanceToAsDouble(end), 5.0); assertEquals(90.0, c.bearingTo(end), 0.5)
        assertEquals("ปลายทาง: " + CoordUtil.toMgrs(end.latitude, end.longitude), lastToast())

        // Observers at 100.40 and 100.60 on one latitude, looking at 45° and 315°, meet halfway at
        // 100.5. 0.1° of longitude at 13.7° N is about 0.097° of latitude at 45°, giving about
        // 13.797.
        tool("หาพิกัดเป้า", "13.70, 100.40", "45", "13.70, 100.60", "315")
        val target = shown()
        assertEquals(100.5, target[1], 1e-3); assertEquals(13.797, target[0], 3e-3)
        dialog().dismiss()
        // The reverse case: points 0.05° of longitude either side, seen at 315° and 45°, put the
        // observer about 0.049° south of 13.80, near 13.75.
        tool("หาตำแหน่งตัวเอง", "13.80, 100.45", "315", "13.80, 100.55", "45")
        val me = shown()
        assertEquals(100.5, me[1], 1e-3); assertEquals(13.75, me[0], 3e-3)
        dialog().dismiss()
        // Radii of 500 and 1000 m give two polygons and one centre marker that names both radii.
        tool("วงรัศมีรอบจุด", "", "500,1000")
        assertEquals(2, a.b.map.overlays.count { it is Polygon })
        assertTrue(markers(a).any { it.title == "ศูนย์กลาง (500 ม., 1.00 กม.)" })
        // Keeping the bearing-line end as a permanent pin saves a waypoint, and the test polls
        // until it appears.
        tapMarker(marker("ปลายเล็ง Az 90° 2.00 กม.")); dialog().pick("ปักเป็นหมุดถาวร")
        waitUntil { AppDb(a).waypoints().any { it.name == "ปลายเล็ง Az 90° 2.00 กม." } }
        // Offline navigation to the intersection shows the stop-navigation button.
        tapMarker(marker("จุดตัดเล็ง (เป้า)")); dialog().pick("นำทางออฟไลน์ไปจุดนี้")
        assertEquals(View.VISIBLE, a.b.fabStopNav.visibility)

        tapMenu(a.b.fabMore, "เครื่องมือแผนที่ทหาร"); dialog().pick("ล้างเส้นเครื่องมือ")
        // Clearing removes the rings and the tool markers, but the permanent pin, titled POINT …,
        // stays.
        assertTrue(a.b.map.overlays.none { it is Polygon } && markers(a).none { it.title?.startsWith("ศูนย์กลาง") == true })
        assertTrue(markers(a).any { it.title?.startsWith("POINT ") == true })   // หมุดที่ปักถาวรยังอยู่
    }

    @Test fun sunAndMoonForTodayAtTheMapCentre() {
        // Times are shown in the default zone, so Bangkok is set here and restored in finally.
        val tz = TimeZone.getDefault(); TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"))
        try {
            val a = launch(prefs = bkk).get()
            tapMenu(a.b.fabMore, "ดวงอาทิตย์")
            val msg = message(dialog())
            // Returns the HH:MM after the label as minutes since midnight, so 06:15 gives 375.
            fun at(label: String) = Regex(Regex.escape(label) + ": (\\d\\d):(\\d\\d)").find(msg)!!.destructured.let { (h, m) -> h.toInt() * 60 + m.toInt() }
            val dawn = at("(Civil dawn)"); val rise = at("ดวงอาทิตย์ขึ้น"); val noon = at("เที่ยงสุริยะ")
            val set = at("ดวงอาทิตย์ตก"); val dusk = at("(Civil dusk)")
            // กรุงเทพฯ ทั้งปี: ขึ้น 05:50–06:45, เที่ยง 12:00–12:35, ตก 17:45–18:50, แสงสนธยาราว 20–25 นาที
            assertTrue(msg, rise in 350..405 && noon in 720..755 && set in 1065..1130)
            // Each twilight must last 18–30 minutes, and solar noon must fall within 2 minutes of
            // the midpoint of rise and set.
            assertTrue(msg, rise - dawn in 18..30 && dusk - set in 18..30 && Math.abs((rise + set) / 2 - noon) <= 2)
            val (illum, age) = Regex("สว่าง (\\d+)%  \\(อายุ ([\\d.]+) วัน\\)").find(msg)!!.destructured
            // Unix days plus 2440587.5 give the Julian day. Taking the remainder twice keeps the
            // mean age within 0..syn even when the difference is negative.
            val syn = 29.530588853
            // อายุเฉลี่ยนับจากเดือนดับ 6 ม.ค. 2000 18:14 UTC
            val mean = ((System.currentTimeMillis() / 86_400_000.0 + 2_440_587.5 - 2_451_550.26) % syn + syn) % syn
            val diff = Math.abs(age.toDouble() - mean)
            // Ages just before and just after new moon are close, so the gap is measured around
            // the cycle.
            assertTrue(msg, minOf(diff, syn - diff) < 1.0)
            // Illumination follows 50(1 − cos(2π·age/syn)): age 7.38 gives about 50, and half the
            // cycle gives 100; 8 points of slack are allowed.
            assertEquals(msg, 50 * (1 - Math.cos(2 * Math.PI * age.toDouble() / syn)), illum.toDouble(), 8.0)
            // Ages under half a cycle must be labelled waxing, later ones waning.
            assertTrue(msg, (if (age.toDouble() < syn / 2) "🌙 ขึ้น " else "🌙 แรม ") in msg)
        } finally { TimeZone.setDefault(tz) }
    }

    @Test fun nightAndSilentModesShowTheirStateSurviveARestartAndSilenceTheBuzz() {
        var c = launch(prefs = bkk); var a = c.get()
        tapMenu(a.b.fabMore, "🌙 โหมดกลางคืน: ปิด")
        // Night mode shows the overlay and dims the window to brightness 0.12.
        assertEquals(View.VISIBLE, a.b.nightOverlay.visibility); assertEquals(0.12f, a.window.attributes.screenBrightness, 1e-6f)
        tapMenu(a.b.fabMore, "🔊 โหมดเงียบ: ปิด")
        assertTrue(lastToast()!!.startsWith("🔇 โหมดเงียบ"))
        // The relaunch passes no prefs, so both modes must come back from saved settings, with
        // menu labels showing them on.
        c.pause().stop().destroy(); c = launch(); a = c.get()
        assertEquals(View.VISIBLE, a.b.nightOverlay.visibility)
        a.b.fabMore.performClick(); idle()
        assertTrue(dialog().items().containsAll(listOf("🌙 โหมดกลางคืน: เปิด ✓", "🔇 โหมดเงียบ: เปิด ✓ (ปิดเสียง/สั่น)")))
        dialog().dismiss()

        // นำทางไปจุดค้นหาจนถึง: โหมดเงียบไม่สั่น ปิดโหมดเงียบแล้วสั่น
        val vib = shadowOf(a.getSystemService(Vibrator::class.java))
        val dest = GeoPoint(13.7563, 100.5018)
        a.b.fabSearch.performClick(); idle()
        dialog().views<EditText>().single().setText("13.7563, 100.5018"); idle(); dialog().press(AlertDialog.BUTTON_POSITIVE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Arrival is triggered by a fix exactly at the destination during compass navigation.
        fun goThere() {
            tapMap(a, a.gotoMarker!!.position, dy = 10); dialog().pick("นำทางไปจุดนี้"); dialog().pick("นำทางเข็มทิศ")
            fix(dest.latitude, dest.longitude, ctx = a)
            assertTrue(a.b.statusBar.text.toString(), a.b.statusBar.text.startsWith("🧭 ถึงปลายทางแล้ว"))
        }
        goThere()
        // With silent mode on, arrival must not vibrate; after it is switched off, the arrival
        // buzz totals 400 ms.
        assertEquals(0L, vib.milliseconds)
        tapMenu(a.b.fabMore, "🔇 โหมดเงียบ: เปิด ✓")
        assertFalse(prefs().getBoolean("silent", true))
        goThere()
        assertEquals(400L, vib.milliseconds)
        tapMenu(a.b.fabMore, "🌙 โหมดกลางคืน: เปิด ✓")
        assertEquals(View.GONE, a.b.nightOverlay.visibility); assertFalse(prefs().getBoolean("night", true))
    }

    @Test fun gridAndCrosshairToggleFromTheLayersMenuAndStaySo() {
        var c = launch(prefs = bkk); var a = c.get()
        // The crosshair shows by default. Hiding it also hides the pin chip, and both toggles must
        // survive a relaunch.
        assertEquals(View.VISIBLE, a.b.crosshair.visibility)
        tapMenu(a.b.fabLayers, "กริด MGRS: ปิด")
        assertTrue(a.gridOverlay!!.isEnabled); assertEquals("เปิดกริด MGRS", lastToast())
        tapMenu(a.b.fabLayers, "✛ กากบาทกลางจอ: เปิด ✓")
        assertEquals(View.GONE, a.b.crosshair.visibility); assertEquals(View.GONE, a.b.pinChip.visibility)
        c.pause().stop().destroy(); c = launch(); a = c.get()
        assertTrue(a.gridOverlay!!.isEnabled); assertEquals(View.GONE, a.b.crosshair.visibility)
        a.b.fabLayers.performClick(); idle()
        assertTrue(dialog().items().containsAll(listOf("กริด MGRS: เปิด ✓", "✛ กากบาทกลางจอ: ปิด")))
        dialog().pick("กริด MGRS: เปิด ✓")
        assertFalse(a.gridOverlay!!.isEnabled)
        tapMenu(a.b.fabLayers, "✛ กากบาทกลางจอ: ปิด")
        assertEquals(View.VISIBLE, a.b.crosshair.visibility); assertEquals(View.VISIBLE, a.b.pinChip.visibility)
    }

    @Test fun backgroundRunningAsksForBatteryAndBackgroundLocationOnceEach() {
        val loc = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        fun allowLocation(a: MainActivity) {
            // Grants fine and coarse location and reports each as granted, since
            // PERMISSION_GRANTED is 0, as the system dialog would.
            val req = shadowOf(a).lastRequestedPermission
            assertTrue(req.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
            shadowOf(app()).grantPermissions(*loc)
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size)); idle()
        }
        fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        var c = launch(grant = false); var a = c.get()
        allowLocation(a)
        // Right after location is allowed, the activity asks for always-on location, and OK then
        // requests background location alone.
        assertEquals("ตำแหน่ง \"อนุญาตตลอดเวลา\"", title())
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(a).lastRequestedPermission.requestedPermissions.single())

        // The first track start asks about battery optimisation, and OK opens the system request
        // for this package.
        a.b.fabTrack.performClick(); idle()
        assertEquals("🔴 สำคัญ: ให้แอปทำงานพื้นหลังต่อเนื่อง", title())
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        val asked = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action); assertEquals("package:com.r9.fieldmap", asked.dataString)
        // The dialog count is taken here. Neither a second track start nor a relaunch with
        // location granted again may show another dialog, because battery_asked and bgloc_asked
        // are saved.
        val shown = ShadowDialog.getShownDialogs().size
        a.b.fabTrack.performClick(); idle()   // เริ่มบันทึกอีกครั้ง: ไม่ถามเรื่องแบตซ้ำ
        c.pause().stop().destroy()
        shadowOf(app()).denyPermissions(*loc)   // ถอนสิทธิ์แล้วเปิดแอปใหม่ อนุญาตอีกครั้ง: ไม่ถามซ้ำ
        c = launch(grant = false); a = c.get()
        allowLocation(a)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertTrue(prefs().getBoolean("battery_asked", false) && prefs().getBoolean("bgloc_asked", false))

        // The menu label and message follow the real battery state: restricted at first,
        // unrestricted once the power manager reports the app exempt. The neutral button then
        // opens the app's settings.
        tapMenu(a.b.fabMore, "⚙ ทำงานพื้นหลัง (ควรตั้งค่า!)")
        assertTrue(message(dialog()).startsWith("⚠ แบตเตอรี่ยังถูกจำกัด"))
        dialog().dismiss()
        shadowOf(a.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        tapMenu(a.b.fabMore, "⚙ ทำงานพื้นหลัง ✓")
        assertTrue(message(dialog()).startsWith("✅ ตั้งค่าแบตเตอรี่: ไม่จำกัด"))
        dialog().press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun exitAsksStopsTheRunningServicesAndCloses() {
        val a = launch(prefs = bkk).get()
        tapMenu(a.b.fabMore, "🚪 ออกจากแอป")
        // Declining keeps the activity open.
        assertEquals("ต้องการออกจากแอป?", message(dialog()))
        dialog().press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(a.isFinishing)

        a.b.fabTrack.performClick(); idle()
        dialog().press(AlertDialog.BUTTON_NEGATIVE)   // แบตเตอรี่: ภายหลัง
        // The intent the activity started is used to run TrackService for real, so the exit dialog
        // finds tracking active.
        val track = Robolectric.buildService(TrackService::class.java, shadowOf(app()).nextStartedService).create().startCommand(0, 1)
        assertTrue(TrackState.running)
        tapMenu(a.b.fabMore, "🚪 ออกจากแอป")
        // With tracking running, the exit dialog warns instead. Confirming stops TeamService and
        // then TrackService, in that order, and finishes the activity.
        assertTrue(message(dialog()).startsWith("กำลังแชร์ตำแหน่ง/บันทึกเส้นทางอยู่"))
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        val stopped = listOf(shadowOf(app()).nextStoppedService, shadowOf(app()).nextStoppedService).map { it.component!!.className }
        assertEquals(listOf(TeamService::class.java.name, TrackService::class.java.name), stopped)
        assertTrue(a.isFinishing)
        // Destroys the service the test built itself.
        track.destroy()
    }
}
