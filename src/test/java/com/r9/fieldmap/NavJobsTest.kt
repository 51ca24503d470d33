/*
 * Runs track recording, navigation and the compass in MainActivity under Robolectric, feeding
 * location fixes with fix and map taps with tapMap. It checks the status bar, polylines told apart
 * by outline colour, vibration time, text-to-speech output and service starts and stops.
 * Robolectric only records service starts, so startRecording builds and runs TrackService itself,
 * while other services are checked only as recorded intents. TrackState and Router are static, so
 * clearStatics resets them after every test, along with the system property that the compass test
 * sets.
 */
package com.r9.fieldmap

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.graphhopper.GraphHopper
import com.graphhopper.config.Profile
import com.graphhopper.util.CustomModel
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowVibrator

/** Tracks, navigation and compass, each job done through the app's own buttons and menus. */
@RunWith(RobolectricTestRunner::class)
class NavJobsTest {
    /**
     * Without this reset, a recording left running or a loaded graph would carry into the next
     * test.
     */
    @After fun clearStatics() {
        TrackState.running = false; TrackState.trackId = -1L; TrackState.pointCount = 0; TrackState.distanceM = 0.0
        Router.close()
        // Only compassHeadingUpPanelAndRose sets this property, but clearing it unconditionally is
        // harmless.
        System.clearProperty("robolectric.createActivityContexts")
    }

    /** Taps the waypoint's pin, then the bubble's navigate button: the navigation choice opens. */
    private fun navChoiceFromPin(a: MainActivity, p: GeoPoint) {
        tapMap(a, p, dy = 10)
        a.findViewById<View>(R.id.bubbleNav).performClick(); idle()
    }

    /**
     * Opens its own database and closes it after adding the waypoint.
     */
    private fun pin(name: String, lat: Double, lon: Double) = AppDb(app()).run { addWaypoint(name, "", lat, lon); close() }

    /** A 3" DEM tile rising 1 m per sample eastward, where the app reads its tiles. */
    private fun writeHgt(id: String) {
        val dir = File(app().getExternalFilesDir(null), "dem").apply { mkdirs() }
        // An .hgt grid is 1201×1201 big-endian 16-bit samples row by row, and DataOutputStream
        // writes big-endian. Each sample is its column index, so a point's height in metres equals
        // its column: 100.5 E falls at column 600, i.e. 600 m.
        DataOutputStream(BufferedOutputStream(FileOutputStream(File(dir, "$id.hgt")))).use { o ->
            for (row in 0 until 1201) for (col in 0 until 1201) o.writeShort(col)
        }
        // Drops any cached tiles, so the new file is read on the next lookup.
        Dem.invalidate()
    }

    /** Taps 🚶 and lets the started TrackService run (Robolectric only records the start). */
    private fun startRecording(a: MainActivity): ServiceController<TrackService> {
        a.b.fabTrack.performClick(); idle()
        val i = shadowOf(app()).nextStartedService
        assertEquals(TrackService::class.java.name, i.component!!.className)
        // Flags 0 and start id 1, as the system would deliver the first start.
        return Robolectric.buildService(TrackService::class.java, i).create().startCommand(0, 1)
    }

    /**
     * The total vibration length the shadow has recorded, cleared between checks with
     * ShadowVibrator.reset.
     */
    private fun vibratedMs() = shadowOf(app().getSystemService(Vibrator::class.java)).milliseconds
    private fun lines(a: MainActivity, color: String) =
        a.b.map.overlays.filterIsInstance<Polyline>().filter { it.outlinePaint.color or 0xFF000000.toInt() == Color.parseColor(color) }
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Reads what the latest TextToSpeech instance has been asked to say.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Locate asks for fine location when it is missing. Once it is granted and a fix arrives, the
     * map centres on the fix and follow mode turns on, and a second tap turns it off.
     */
    @Test fun locateMeAsksPermissionThenCentresAndFollows() {
        val a = launch(grant = false).get()
        a.b.fabLocate.performClick(); idle()
        val req = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in req.requestedPermissions)
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Robolectric does not call back after a permission request, so the test grants the
        // permissions and passes the result in itself.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }); idle()
        fix(13.80, 100.60)
        a.b.fabLocate.performClick()
        // Two seconds of simulated time let the animated move to the fix finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(a.getString(R.string.follow_on), lastToast())
        assertEquals(13.80, a.b.map.mapCenter.latitude, 1e-4)
        assertEquals(100.60, a.b.map.mapCenter.longitude, 1e-4)
        a.b.fabLocate.performClick(); idle()
        assertEquals(a.getString(R.string.follow_off), lastToast())
    }

    /**
     * Records three fixes, checks the live track line and status, navigates back along it, and
     * then stops. The stored track must have three points and an end time.
     */
    @Test fun recordATrackNavigateBackAndStop() {
        val a = launch(prefs = mapOf("lat" to 13.7505f, "lon" to 100.5006f, "zoom" to 16f)).get()
        val svc = startRecording(a)
        assertEquals("เริ่มบันทึกเส้นทาง", lastToast())
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val walk = listOf(GeoPoint(13.7500, 100.5000), GeoPoint(13.7510, 100.5000), GeoPoint(13.7510, 100.5012))
        walk.forEach { fix(it.latitude, it.longitude) }
        // The first leg is 0.001° north (about 111 m), and the second is 0.0012° east at 13.751 N
        // (about 130 m).
        val dist = walk[0].distanceToAsDouble(walk[1]) + walk[1].distanceToAsDouble(walk[2])
        assertEquals("● REC  3 จุด | ${a.fmtDist(dist)}", a.b.statusBar.text.toString())
        assertEquals(walk, lines(a, "#E91E63").single().actualPoints.map { GeoPoint(it.latitude, it.longitude) })

        tapMenu(a.b.fabTrack, "นำทางย้อนกลับ")
        assertEquals("นำทางตามเส้นทาง (3 จุดเช็ค)", lastToast())
        // Going back, the next checkpoint is walk[1], about 130 m due west of the last fix, i.e.
        // 270°.
        assertTrue(a.b.statusBar.text.startsWith("🧭 [2/3] จุดเช็คที่ 2  130 ม.  ทิศ 270° W"))
        // The orange route ends at the first recorded point, so it runs back to the start.
        assertEquals(walk[0], lines(a, "#FF6D00").single().actualPoints.last().let { GeoPoint(it.latitude, it.longitude) })

        tapMenu(a.b.fabTrack, "หยุดบันทึกเส้นทาง")
        assertEquals(TrackService::class.java.name, shadowOf(app()).nextStoppedService.component!!.className)
        // The stop is only recorded, so the service is destroyed here so that its teardown runs.
        svc.destroy(); idle()
        assertTrue(lines(a, "#E91E63").isEmpty())
        val t = AppDb(app()).run { tracks().single().also { close() } }
        assertEquals(3, t.pointCount)
        assertTrue(t.ended > 0)
    }

    /**
     * A saved track with four points is shown, profiled, followed, exported as GPX and deleted
     * from the saved-tracks list.
     */
    @Test fun trackListShowsProfilesNavigatesExportsAndDeletes() {
        AppDb(app()).run {
            val id = startTrack("เดินเขา")
            // Elevations 100, 130, 160, 150 give a gain of 30+30 = 60 m and a loss of 10 m, as the
            // profile dialog must report.
            listOf(Triple(13.7500, 100.5000, 100.0), Triple(13.7520, 100.5000, 130.0), Triple(13.7540, 100.5010, 160.0), Triple(13.7560, 100.5030, 150.0))
                .forEach { (la, lo, e) -> addTrackPoint(id, la, lo, e) }
            endTrack(id); close()
        }
        val a = launch().get()
        fun openTrack(entry: String) { tapMenu(a.b.fabMore, "เส้นทางที่บันทึก"); dialog().pick("เดินเขา — 4 จุด"); dialog().pick(entry) }

        openTrack("แสดงบนแผนที่")
        assertEquals(4, lines(a, "#3F51B5").single().actualPoints.size)

        openTrack("กราฟความสูง")
        // The profile text is filled in after the dialog opens, so the test waits for it.
        waitUntil { dialog().findViewById<TextView>(android.R.id.message)?.text?.startsWith("ระยะ") == true }
        assertEquals("⛰ เดินเขา", dialog().title())
        assertTrue(dialog().message().endsWith("ขึ้นสะสม +60 ม. | ลงสะสม −10 ม."))
        dialog().dismiss()

        openTrack("นำทางตามเส้นนี้")
        assertTrue(lastToast()!!.startsWith("นำทางตามเส้นทาง"))
        assertTrue(a.b.statusBar.text.startsWith("🧭 นำทางไป ปลายทาง (เดินเขา)"))

        openTrack("ส่งออก"); dialog().pick("GPX")
        val out = java.io.ByteArrayOutputStream()
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aout.gpx")
        // Captures the GPX bytes written to this content URI, so the test can count the points in
        // them.
        shadowOf(a.contentResolver).registerOutputStream(uri, out)
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.intent.action)
        // Answers the create-document request with the target URI, as a file picker would.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil { lastToast() == "ส่งออก GPX แล้ว ✓" }
        assertEquals(4, Regex("<trkpt").findAll(out.toString("UTF-8")).count())

        // Deleting asks for confirmation first.
        openTrack(a.getString(R.string.delete)); dialog().press(AlertDialog.BUTTON_POSITIVE)
        tapMenu(a.b.fabMore, "เส้นทางที่บันทึก")
        assertEquals("ยังไม่มีเส้นทางที่บันทึก", lastToast())
    }

    /**
     * Compass navigation to a pin: distance and bearing appear in the status bar, compass and tip
     * overlay, arrival vibrates once, stopping clears the navigation UI, and silent mode leaves
     * arrival without vibration.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun navigateToAPinAlongAStraightLine() {
        pin("บ่อน้ำ", 13.7600, 100.5100)
        val a = launch(prefs = mapOf("lat" to 13.755f, "lon" to 100.505f, "zoom" to 15f)).get()
        val goal = GeoPoint(13.7600, 100.5100)
        fix(13.7500, 100.5000)
        navChoiceFromPin(a, goal); dialog().pick("นำทางเข็มทิศ")
        assertEquals(View.VISIBLE, a.b.fabStopNav.visibility)
        fix(13.7550, 100.5050)
        val d = GeoPoint(13.7550, 100.5050).distanceToAsDouble(goal)
        // From 13.755, 100.505 the pin is 0.005° north (about 553 m) and 0.005° east (about 540 m
        // at this latitude), a bearing of about 44°.
        assertTrue(a.b.statusBar.text.startsWith("🧭 บ่อน้ำ  ${a.fmtDist(d)}  ทิศ 44° NE"))
        assertEquals("🎯 บ่อน้ำ  ${a.fmtDist(d)}  Az 44°", a.b.compassView.targetText)
        val tip = a.b.map.overlays.filterIsInstance<TargetTipOverlay>().single()
        assertEquals(44f, tip.targetBearing!!, 1f); assertEquals(d, tip.distM, 1.0)
        ShadowVibrator.reset()
        fix(13.76001, 100.51001)
        assertEquals("🧭 ถึงปลายทางแล้ว — บ่อน้ำ", a.b.statusBar.text.toString())
        assertEquals(400L, vibratedMs())
        ShadowVibrator.reset()
        fix(13.76002, 100.51000)
        // A further fix at the destination must not announce arrival again.
        assertEquals(0L, vibratedMs())   // announced once
        a.b.fabStopNav.performClick(); idle(); dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(View.GONE, a.b.fabStopNav.visibility)
        assertEquals(View.GONE, a.b.statusBar.visibility)

        tapMenu(a.b.fabMore, "โหมดเงียบ: ปิด")
        fix(13.7550, 100.5050)
        // Silent mode is now on, so the next arrival must not vibrate.
        navChoiceFromPin(a, goal); dialog().pick("นำทางเข็มทิศ")
        fix(13.76001, 100.51001)
        assertEquals("🧭 ถึงปลายทางแล้ว — บ่อน้ำ", a.b.statusBar.text.toString())
        assertEquals(0L, vibratedMs())
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun planARouteByCheckpoints() {
        val a = launch(prefs = mapOf("lat" to 13.7515f, "lon" to 100.5015f, "zoom" to 16f)).get()
        fix(13.7500, 100.5000)
        tapMenu(a.b.fabMore, "วางเส้นทางนำทาง")
        val cps = listOf(GeoPoint(13.7503, 100.5000), GeoPoint(13.7530, 100.5000), GeoPoint(13.7530, 100.5030))
        tapMap(a, cps[0]); tapMap(a, cps[1]); tapMap(a, GeoPoint(13.7540, 100.5040))
        assertTrue(a.b.statusBar.text.startsWith("🚩 จุดเช็ค 3 จุด"))
        // Undo removes the third tap, which was not a wanted checkpoint.
        a.b.statusBar.performClick(); idle(); dialog().pick("ถอนจุดล่าสุด")
        assertTrue(a.b.statusBar.text.startsWith("🚩 จุดเช็ค 2 จุด"))
        tapMap(a, cps[2])
        val preview = lines(a, "#7B1FA2").single().actualPoints
        // The preview must pass within 5 m of each checkpoint in order.
        for (i in cps.indices) assertEquals(0.0, preview[i].distanceToAsDouble(cps[i]), 5.0)
        a.b.statusBar.performClick(); idle(); dialog().pick("เริ่มนำทางตามจุดเช็ค (3 จุด)")
        assertTrue(a.b.statusBar.text.startsWith("🧭 [1/3] จุดเช็คที่ 1"))
        ShadowVibrator.reset()
        fix(13.7520, 100.5010)   // 100 m east of the line
        // 0.001° of longitude at 13.752 N is about 108 m, so the off-route distance begins with
        // 10.
        assertTrue(a.b.statusBar.text.contains("⚠นอกเส้น 10"))
        assertEquals(400L, vibratedMs())
        a.b.statusBar.performClick(); idle(); dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(View.GONE, a.b.statusBar.visibility)
        assertEquals(View.GONE, a.b.fabStopNav.visibility)

        // A new plan with one checkpoint, which is cancelled from the status-bar menu.
        tapMenu(a.b.fabMore, "วางเส้นทางนำทาง"); tapMap(a, cps[0])
        a.b.statusBar.performClick(); idle(); dialog().pick("ยกเลิกการวางเส้นทาง")
        assertEquals(View.GONE, a.b.statusBar.visibility)
        assertTrue(lines(a, "#7B1FA2").isEmpty())
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun roadNavigationOnAnImportedGraph() {
        pin("ร้านค้า", 13.7550, 100.5050)
        val a = launch(prefs = mapOf("lat" to 13.7525f, "lon" to 100.5025f, "zoom" to 16f)).get()
        a.b.fabLayers.performClick(); idle()
        assertTrue(dialog().items().any { "🚗 นำเข้ากราฟถนน (นำทางตามถนน)" in it }); dialog().dismiss()
        fix(13.7500, 100.5000)
        navChoiceFromPin(a, GeoPoint(13.7550, 100.5050))
        // With no graph yet, the navigation choice has no road option.
        assertFalse(dialog().items().any { "ตามถนน" in it }); dialog().dismiss()

        // An L of two named streets (north, then right at a junction) imported as the app's road graph.
        val osm = File(app().cacheDir, "roads.osm").apply { writeText("""<?xml version="1.0" encoding="UTF-8"?>
            <osm version="0.6">
             <node id="1" lat="13.7500" lon="100.5000"/><node id="2" lat="13.7525" lon="100.5000"/><node id="3" lat="13.7550" lon="100.5000"/>
             <node id="4" lat="13.7550" lon="100.5025"/><node id="5" lat="13.7550" lon="100.5050"/><node id="6" lat="13.7575" lon="100.5000"/>
             <way id="10"><nd ref="1"/><nd ref="2"/><nd ref="3"/><nd ref="6"/><tag k="highway" v="residential"/><tag k="name" v="ซอยหนึ่ง"/></way>
             <way id="11"><nd ref="3"/><nd ref="4"/><nd ref="5"/><tag k="highway" v="residential"/><tag k="name" v="ซอยสอง"/></way>
            </osm>""") }
        GraphHopper().apply {
            // Builds in Router.graphDir, so the app picks up the graph without an import step.
            osmFile = osm.path; graphHopperLocation = Router.graphDir(app()).path
            setProfiles(Profile("car").setVehicle("car").setWeighting("custom").setCustomModel(CustomModel()),
                Profile("foot").setVehicle("foot").setWeighting("custom").setCustomModel(CustomModel()))
            importOrLoad(); close()
        }
        a.b.fabLayers.performClick(); idle()
        assertTrue(dialog().items().any { "🚗 นำเข้ากราฟถนนใหม่ (มีแล้ว ✓)" in it }); dialog().dismiss()
        navChoiceFromPin(a, GeoPoint(13.7550, 100.5050))
        dialog().pick("ตามถนน (รถ)")
        // Speech starts only after the engine reports success, which the test simulates here.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil { lines(a, "#1E88E5").isNotEmpty() }
        assertEquals(listOf(GeoPoint(13.75, 100.5), GeoPoint(13.755, 100.5), GeoPoint(13.755, 100.505)),
            lines(a, "#1E88E5").single().actualPoints.map { GeoPoint(Math.round(it.latitude * 1e4) / 1e4, Math.round(it.longitude * 1e4) / 1e4) })
        assertEquals("เส้นทางรถ 1.10 กม. • 3 จุดเลี้ยว • ~2 นาที", lastToast())
        // The first leg is 0.005° of latitude, about 556 m, so the turn is shown as 557 m away.
        assertTrue(a.b.statusBar.text.startsWith("🧭 [2/3] เลี้ยวขวา เข้าสู่ ซอยสอง  557 ม."))
        assertEquals(listOf("เลี้ยวขวา เข้าสู่ ซอยสอง", "เริ่มนำทางรถ ระยะทาง 1.10 กม."), spoken())
        // Drains all recorded starts until none remain, so NavForegroundService is found even if
        // other services started before it.
        val started = generateSequence { shadowOf(app()).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(NavForegroundService::class.java.name in started)
        a.b.fabStopNav.performClick(); idle(); dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(NavForegroundService::class.java.name, shadowOf(app()).nextStoppedService.component!!.className)
        assertTrue(lines(a, "#1E88E5").isEmpty())
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun terrainNavigationOnDemTiles() {
        pin("ยอดเขา", 7.5040, 100.5040)
        val a = launch(prefs = mapOf("lat" to 7.502f, "lon" to 100.502f, "zoom" to 16f)).get()
        fix(7.5000, 100.5000)
        navChoiceFromPin(a, GeoPoint(7.5040, 100.5040)); dialog().pick("เดินป่าตามภูมิประเทศ")
        assertEquals("ต้องมีข้อมูลความสูง (DEM)", dialog().title())
        dialog().dismiss()

        // N07E100 covers 7–8 N and 100–101 E, which includes both the start and the peak.
        writeHgt("N07E100")
        navChoiceFromPin(a, GeoPoint(7.5040, 100.5040)); dialog().pick("เดินป่าตามภูมิประเทศ")
        waitUntil(60_000) { dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.startsWith("⛰") == true }
        val shown = ShadowDialog.getShownDialogs()
        // The result dialog is now the latest, so the progress dialog is the one shown before it.
        assertEquals("กำลังวิเคราะห์ภูมิประเทศ… 100%", (shown[shown.size - 2].findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as TextView).text)
        // Columns 600 → 604.8 of the tile climbing eastward: +4 m.
        assertEquals("⛰ 627 ม. • เดิน ~7 นาที • ขึ้นสะสม +4 ม.", dialog().title())
        // Speech starts only after the engine reports success, which the test simulates here.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        dialog().pick("เดินตามเส้นระบบ")
        assertTrue(lines(a, "#2E7D32").single().actualPoints.size > 2)
        assertTrue(a.b.statusBar.text.startsWith("🧭 [2/2] ยอดเขา  627 ม."))
        assertEquals(listOf("นำทางตามเส้นทางเดินป่า ระยะ 627 ม. ประมาณ 7 นาที"), spoken())
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun compassHeadingUpPanelAndRose() {
        System.setProperty("robolectric.createActivityContexts", "true")   // the rotation listener reads the activity's display
        val rv = SensorBuilder.newBuilder().setType(Sensor.TYPE_ROTATION_VECTOR).build()
        val sm = app().getSystemService(SensorManager::class.java)
        shadowOf(sm).addSensor(rv)
        val a = launch(prefs = mapOf("lat" to 60.0f, "lon" to -150.0f, "zoom" to 15f)).get()
        fix(60.0, -150.0, ctx = a)
        // Declination for the same place and time the app will use, so the expected true heading
        // can be computed.
        val decl = GeomagneticField(60f, -150f, 0f, System.currentTimeMillis()).declination
        a.b.fabCompass.performClick(); idle()
        // Device flat, its top turned 90° clockwise from magnetic north: a rotation of -90° about z.
        val s = Math.sin(Math.toRadians(-45.0)).toFloat(); val c = Math.cos(Math.toRadians(-45.0)).toFloat()
        repeat(40) { shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rv, floatArrayOf(0f, 0f, s, c)).build()) }
        idle()
        // Magnetic 90° plus declination gives the true heading.
        assertEquals(90f + decl, a.b.compassView.headingDeg, 0.5f)
        // Heading-up turns the map the other way: 360 − heading.
        assertEquals(360f - 90f - decl, a.b.map.mapOrientation, 1.5f)
        a.b.fabCompass.performLongClick(); idle()
        assertEquals(View.VISIBLE, a.b.compassPanel.visibility)

        // A single checkpoint at the same latitude but further east, so the bearing is 90°.
        tapMenu(a.b.fabMore, "วางเส้นทางนำทาง"); tapMap(a, GeoPoint(60.0, -149.996))
        a.b.statusBar.performClick(); idle(); dialog().pick("เริ่มนำทาง")
        assertEquals(90f, a.b.compassView.targetBearing!!, 2f)
        val rose = a.b.map.overlays.filterIsInstance<CompassRoseOverlay>().single()
        assertTrue(rose.enabledRose); assertEquals(90f, rose.targetBearing!!, 2f)
        assertTrue(a.b.compassView.targetText!!.startsWith("🎯 ปลายทาง  ${rose.distText}  Az "))
        a.b.compassClose.performClick(); idle()
        assertEquals(View.GONE, a.b.compassPanel.visibility)
        a.b.fabCompass.performClick(); idle()
        assertEquals("กลับสู่ทิศเหนือขึ้น", lastToast())
        assertEquals(0f, a.b.map.mapOrientation, 0f)
    }

    /**
     * GPS status shows no signal before a fix. During recording it shows position, speed, both
     * altitudes, track distance and climb from three fixes.
     */
    @Test fun gpsStatusAndTrackStatistics() {
        val a = launch().get()
        tapMenu(a.b.fabMore, "สถานะ GPS / สถิติ")
        assertEquals("ยังไม่มีสัญญาณ GPS\n", dialog().message())
        dialog().dismiss()
        writeHgt("N13E100")
        val svc = startRecording(a)
        // Altitudes 20, 35, 30 give +15 m and −5 m. A speed of 1 m/s is 3.6 km/h.
        fix(13.7500, 100.5000, alt = 20.0); fix(13.7510, 100.5000, alt = 35.0, speed = 1f); fix(13.7520, 100.5000, alt = 30.0, speed = 1f)
        tapMenu(a.b.fabMore, "สถานะ GPS / สถิติ")
        val m = dialog().message()
        assertTrue(m, m.startsWith("MGRS: ${CoordUtil.toMgrs(13.752, 100.5)}\n13.752000, 100.500000\nความแม่น GPS: ±4 ม.\n" +
            "ความเร็ว: 3.6 กม./ชม.\nความสูง (GPS): 30 ม.\nความสูง (แผนที่ DEM): 600 ม.\nอายุข้อมูล: "))
        assertTrue(m, m.contains("— กำลังบันทึกเส้นทาง —\nระยะ ${a.fmtDist(TrackState.distanceM)} | เวลา 0 นาที\n"))
        assertTrue(m, m.endsWith("ขึ้นสะสม +15 ม. | ลงสะสม −5 ม."))
        svc.destroy()
    }
}
