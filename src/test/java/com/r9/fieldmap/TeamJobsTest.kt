/*
 * Each test starts a FireStub server, points the fire_url pref at it, resets the static TeamState
 * fields and launches MainActivity. It then drives the app through the menu and dialog helpers and
 * checks both the screen (dialogs, toasts, map overlays) and the stub's JSON tree. TeamService
 * never starts on its own under Robolectric: startService takes the intent the app queued and
 * builds the service, and stopService destroys it once the app has asked for the stop. sync runs
 * one service pass and then drains the main looper, so the UI work that pass posted is done before
 * the asserts. Where a write or toast may land after the call returns, the test polls with
 * waitUntil.
 */
package com.r9.fieldmap

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.r9.fieldmap.stubs.FireStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO

/**
 * The team jobs through MainActivity's buttons and menus, against the database stand-in. The user is "Alpha" of
 * team T1; the test plays the command post (ศปก.) and the other members by writing into the stand-in's tree, and
 * starts the TeamService the app asked for, as the system would.
 */
@RunWith(RobolectricTestRunner::class)
class TeamJobsTest {
    /**
     * A new server for each test, stopped in tearDown; its url goes into prefs as fire_url, so the
     * app and the test read and write the same tree.
     */
    private lateinit var stub: FireStub
    /**
     * The running TeamService controller, or null when no service is up; tearDown and stopService
     * destroy it through this field.
     */
    private var ctl: ServiceController<TeamService>? = null
    /**
     * Passed to launch as prefs: lat 13.75, lon 100.5 and zoom 14, near where the tests place
     * members, pins and commands.
     */
    private val near = mapOf("lat" to 13.75f, "lon" to 100.5f, "zoom" to 14f)

    @Before fun setUp() {
        stub = FireStub().start()
        // clear() drops any saved team, SOS or pending photo left by an earlier test; commit()
        // writes synchronously, before the activity is launched.
        prefs().edit().clear().putString("fire_url", stub.url).commit()
        // a fresh process: nothing of a team yet
        TeamState.team = ""; TeamState.callsign = ""; TeamState.selfId = ""; TeamState.sharing = false
        TeamState.sos = false; TeamState.sosTs = 0L; TeamState.status = ""; TeamState.statusTs = 0L
        TeamState.lastSync = 0L; TeamState.lastError = null
        // A static field on TeamService, so without this reset it would keep the previous test's
        // value within the same process.
        TeamService.lastKnownForSos = null
        // Granted for every test; the push-to-talk test records through fabPtt.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * The ?. covers tests where ctl is null, either because no service was started or because
     * stopService already destroyed it.
     */
    @After fun tearDown() { ctl?.destroy(); stub.stop() }

    /** Starts the TeamService the app asked for, as the system does. */
    private fun startService(): TeamService {
        // Drains the queue of started-service intents until TeamService's turns up, dropping any
        // others; first throws if the app never queued it, which fails the test.
        val i = generateSequence { shadowOf(app()).nextStartedService }.first { it.component?.className == TeamService::class.java.name }
        // create then startCommand with flags 0 and start id 1, as the system would; the
        // controller is stored in ctl before get() returns the service instance.
        return Robolectric.buildService(TeamService::class.java, i).create().startCommand(0, 1).also { ctl = it }.get()
    }

    /** Stops the service the app stopped, as the system does. */
    private fun stopService() {
        // Retries until the app has asked to stop TeamService; the sequence consumes
        // stopped-service intents up to and including that one.
        waitUntil { generateSequence { shadowOf(app()).nextStoppedService }.any { it.component?.className == TeamService::class.java.name } }
        // Robolectric does not destroy the service itself, so the controller does; idle() then
        // runs whatever the destroy posted to the main looper.
        ctl!!.destroy(); ctl = null; idle()
    }

    /** Joins team T1 as Alpha from the menu's team entry. */
    private fun join(a: MainActivity): TeamService {
        tapMenu(a.b.fabMore, "ทีม — เห็นตำแหน่งกัน")
        val f = dialog().views<EditText>()
        // The three fields are team code, callsign and phone, in that order, as the assert in the
        // first test confirms.
        f[0].setText("T1"); f[1].setText("Alpha"); f[2].setText("0811")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // After OK the app queues TeamService; one sync pass then writes Alpha's member record to
        // the stub.
        return startService().also { sync(it) }
    }

    /**
     * idle() after the pass makes the dialogs, toasts and overlays the sync posted visible to the
     * next assert.
     */
    private fun sync(s: TeamService) { s.sync(); idle() }

    /** All the texts a dialog shows (title, message, its own views). */
    private fun AlertDialog.text() = views<TextView>().joinToString("\n") { it.text }

    /**
     * Counts only ImageViews that have a drawable set, so an image still loading counts as zero.
     */
    private fun pictures(d: AlertDialog) = d.views<ImageView>().count { it.drawable != null }

    /**
     * The menu is dismissed after its entries are read, so it is not left open under later steps.
     */
    private fun menu(a: MainActivity): List<String> { a.b.fabMore.performClick(); idle(); return dialog().items().also { dialog().dismiss() } }

    private fun teamMenu(a: MainActivity, entry: String) { tapMenu(a.b.fabMore, "ทีม: ออนไลน์"); dialog().pick(entry) }

    /** Taps a marker where the map draws it. */
    private fun tap(a: MainActivity, m: Marker) {
        val map = a.b.map
        // osmdroid refreshes the map's projection while drawing, so one draw into a throwaway
        // bitmap gives toPixels the current centre and zoom.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val p = map.projection.toPixels(m.position, null)
        // The synthetic ACTION_UP at the marker's pixel goes straight to the Marker's own hit
        // test; assertTrue fails if the marker does not take the tap.
        assertTrue(m.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0), map))
        idle()
    }

    /**
     * The tests key members by lower-case ids such as alpha and bravo; a missing node gives null,
     * which the leave test waits for.
     */
    private fun member(id: String) = stub.get("teams/T1/members/$id") as? JSONObject

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        // A blank 64×48 RGB image encoded as JPEG by ImageIO, used as both camera output and
        // command image.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    @Test fun joinShowsFriendsOnTheMapAndInTheList() {
        val a = launch(prefs = near).get()
        tapMenu(a.b.fabMore, "ทีม — เห็นตำแหน่งกัน")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("กรอกรหัสทีม", lastToast())
        // OK with the team code left empty only raises a toast: no service intent was queued.
        assertNull(shadowOf(app()).peekNextStartedService())

        // Bravo's ts is 30 s in the past, which the marker dialog's age check further down relies
        // on.
        stub.put("teams/T1/members/bravo", mapOf("cs" to "Bravo", "lat" to 13.76, "lon" to 100.51, "ts" to System.currentTimeMillis() - 30_000))
        fix(13.75, 100.5)
        join(a)
        assertEquals(listOf("T1", "Alpha", "0811"), member("alpha")!!.let { listOf(TeamState.team, it.getString("cs"), it.getString("tel")) })
        // Bravo is the only other member, and the online entry shows (1).
        assertTrue(menu(a).any { "ทีม: ออนไลน์ (1)" in it })

        tap(a, markers(a).single { it.title == "Bravo" })
        // The regex needs a parenthesised two-digit age starting with 3, i.e. 30–39 s since
        // Bravo's ts, so the test must reach this line within ten seconds of the put.
        assertTrue(dialog().text(), dialog().text().let { "Bravo" in it && Regex("""\(3\dวิ\)""") in it })
        dialog().dismiss()

        teamMenu(a, "รายชื่อเพื่อน")
        val row = dialog().items().single()
        // From the fix 13.75,100.5 to Bravo at 13.76,100.51: 0.01° of latitude is about 1.11 km
        // and 0.01° of longitude at 13.75° about 1.08 km, so roughly 1.55 km, which contains 1.5.
        assertTrue(row, "Bravo" in row && "1.5" in row && "กม." in row)
        dialog().pick("Bravo"); dialog().pick("ดูบนแผนที่")
        // idleFor runs two seconds of delayed main-looper tasks, letting the map's move to Bravo
        // finish before zoom 16 and the centre are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(16.0, a.b.map.zoomLevelDouble, 1e-6)
        assertEquals(13.76, a.b.map.mapCenter.latitude, 1e-4)
        teamMenu(a, "รายชื่อเพื่อน"); dialog().pick("Bravo"); dialog().pick("นำทาง")
        assertTrue(a.b.statusBar.text.toString(), "Bravo" in a.b.statusBar.text)
        teamMenu(a, "รายชื่อเพื่อน"); dialog().pick("Bravo"); dialog().pick("แชร์พิกัด")
        // The share goes through a chooser: earlier started activities are drained until it
        // appears, and the real share intent is its EXTRA_INTENT.
        val share = generateSequence { shadowOf(a).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Bravo\nMGRS: "))
    }

    @Test fun teamChat() {
        // A chat line already on the server before launch; the chat menu entry then shows (1).
        stub.push("teams/T1/chat", mapOf("by" to "bravo", "cs" to "Bravo", "text" to "ถึงจุดนัด", "ts" to System.currentTimeMillis() - 60_000))
        val a = launch().get()
        val s = join(a)
        tapMenu(a.b.fabMore, "แชททีม (1)")
        val chat = dialog()
        // The same log TextView is read after later sends and syncs, so new lines must be appended
        // to this open dialog, not to a new one.
        val log = chat.views<TextView>().first { "ถึงจุดนัด" in it.text }
        assertTrue("Bravo: ถึงจุดนัด" in log.text)
        chat.views<EditText>()[0].setText("รับทราบ")
        chat.views<Button>().single { it.text.toString() == "ส่ง" }.performClick()
        // The own line shows in the log right after the click; the stub's copy is awaited
        // separately on the next line.
        assertTrue("Alpha: รับทราบ" in log.text)
        waitUntil { (stub.get("teams/T1/chat") as JSONObject).length() == 2 }
        // a line from another member while the chat is open shows in its log
        stub.push("teams/T1/chat", mapOf("by" to "charlie", "cs" to "Charlie", "text" to "พร้อม", "ts" to System.currentTimeMillis() + 1))
        sync(s)
        assertTrue(log.text.let { "Alpha: รับทราบ" in it && "Charlie: พร้อม" in it })
        chat.dismiss()
        // with the chat closed, a new line is announced, once
        stub.push("teams/T1/chat", mapOf("by" to "bravo", "cs" to "Bravo", "text" to "เคลื่อนที่", "ts" to System.currentTimeMillis() + 2))
        sync(s)
        assertEquals("💬 Bravo: เคลื่อนที่", lastToast())
        // Clearing the toast list means a null lastToast after the next sync proves that sync
        // showed nothing.
        ShadowToast.reset()
        sync(s)
        assertNull(lastToast())
    }

    @Test fun reportStatus() {
        val a = launch().get()
        join(a)
        tapMenu(a.b.fabMore, "แจ้งสถานะให้ ศปก.")
        dialog().pick("พบเป้าหมาย")
        assertEquals("แจ้ง ศปก.: 🎯 พบเป้าหมาย", lastToast())
        // The chosen status reaches Alpha's member record as st = target; polled because the write
        // may land after the toast.
        waitUntil { member("alpha")?.optString("st") == "target" }
        assertTrue(menu(a).any { "สถานะ: 🎯 พบเป้าหมาย" in it })
    }

    @Test fun sosSendCancelAndCommandPostAnswers() {
        val a = launch().get()
        val s = join(a)
        // The SOS button sits in the team chat dialog; pressed again while SOS is active, it asks
        // to cancel instead.
        fun pressSos() { tapMenu(a.b.fabMore, "แชททีม"); dialog().views<Button>().single { "SOS" in it.text }.performClick(); idle() }
        // no GPS fix yet
        pressSos()
        waitUntil { "ส่ง SOS ถึง ศปก. แล้ว" in dialog().text() }
        assertTrue("ยังจับพิกัด GPS ไม่ได้" in dialog().text())
        // SOS is set both on the member record and in prefs as sos_active, even without a
        // position.
        assertTrue(member("alpha")!!.getBoolean("sos") && prefs().getBoolean("sos_active", false))
        // a second press cancels
        pressSos()
        assertTrue("ยกเลิก SOS?" in dialog().text())
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { member("alpha")?.optBoolean("sos") == false }
        // with a fix
        fix(13.75, 100.5)
        pressSos()
        waitUntil { "ศปก. เห็นตำแหน่งคุณแล้ว" in dialog().text() }
        // With a fix the record carries lat as well as sos = true.
        waitUntil { member("alpha")?.optBoolean("sos") == true && member("alpha")?.has("lat") == true }
        // the command post acknowledges, then switches it off
        stub.put("teams/T1/commands/s1", mapOf("type" to "sosack", "target" to "alpha", "by" to "ศปก.1"))
        sync(s)
        assertTrue(dialog().text().let { "ศปก. รับทราบ SOS แล้ว" in it && "(ศปก.1)" in it })
        // sosclear targets alpha and carries targetTs set to the current TeamState.sosTs;
        // afterwards SOS is off in TeamState and in prefs, and the record's sos goes false.
        stub.put("teams/T1/commands/s2", mapOf("type" to "sosclear", "target" to "alpha", "targetTs" to TeamState.sosTs))
        sync(s)
        assertTrue("ศปก. ปิดสัญญาณ SOS ของคุณแล้ว" in dialog().text())
        assertFalse(TeamState.sos || prefs().getBoolean("sos_active", true))
        waitUntil { member("alpha")?.optBoolean("sos") == false }
        // another member's SOS
        stub.put("teams/T1/members/bravo", mapOf("cs" to "Bravo", "lat" to 13.76, "lon" to 100.51, "sos" to true, "ts" to System.currentTimeMillis()))
        // Another member's sos flag, seen on the next sync, raises a toast naming Bravo.
        sync(s)
        assertEquals("🆘 Bravo ส่งสัญญาณขอความช่วยเหลือ!", lastToast())
    }

    @Test fun fieldPhotoToTheCommandPost() {
        val a = launch().get()
        join(a)
        fix(13.75, 100.5)
        fun shoot(note: String) {
            tapMenu(a.b.fabMore, "ถ่ายรูปส่ง ศปก.")
            // The camera request is read back; the test then writes a JPEG to the path saved as
            // pending_photo, as the camera would, and delivers RESULT_OK.
            val cam = shadowOf(a).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.action)
            File(prefs().getString("pending_photo", null)!!).writeBytes(jpeg())
            shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, Intent()); idle()
            dialog().views<EditText>()[0].setText(note)
            dialog().press(AlertDialog.BUTTON_POSITIVE)
        }
        shoot("สะพานขาด")
        waitUntil { lastToast() == "ส่งรูปให้ ศปก.แล้ว ✓" }
        val photos = stub.get("teams/T1/photos") as JSONObject
        // With a single photo the first key is its id, and the same id names its image under
        // photoImg.
        val id = photos.keys().next()
        val p = photos.getJSONObject(id)
        assertEquals(listOf("สะพานขาด", "Alpha", 13.75, 100.5), listOf(p.getString("note"), p.getString("cs"), p.getDouble("lat"), p.getDouble("lon")))
        assertTrue((stub.get("teams/T1/photoImg/$id") as String).startsWith("data:image/jpeg;base64,"))
        // pending_photo is removed once the upload succeeds.
        assertNull(prefs().getString("pending_photo", null))
        // the upload fails: the photo stays for another try
        stub.stop()
        shoot("ลองใหม่")
        waitUntil { lastToast()?.startsWith("ส่งรูปไม่สำเร็จ") == true }
        // After the failed upload pending_photo still names a file that exists on disk.
        assertTrue(File(prefs().getString("pending_photo", null)!!).exists())
    }

    @Test fun pushToTalk() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }   // every clip plays 2 s
        // v0 is on the server before joining; the final null-toast check shows it is never played.
        stub.put("teams/T1/voiceAud/v0", "data:audio/mp4;base64,AAAAGGZ0eXA=")
        stub.put("teams/T1/voice/v0", mapOf("by" to "bravo", "cs" to "Old", "dur" to 2, "mime" to "audio/mp4"))
        val a = launch().get()
        val s = join(a)
        fun ptt(holdMs: Long) {
            a.b.fabPtt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            // pttFile is private, so reflection reads the file MainActivity set up on ACTION_DOWN;
            // the test writes bytes into it as the recording.
            val f = MainActivity::class.java.getDeclaredField("pttFile").apply { isAccessible = true }.get(a) as File
            f.writeBytes(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112))   // what the microphone gave
            // Real time between down and up: 0 ms is refused, while 1100 ms is sent and announced
            // as 1 second.
            Thread.sleep(holdMs)
            a.b.fabPtt.dispatchTouchEvent(MotionEvent.obtain(0, holdMs, MotionEvent.ACTION_UP, 5f, 5f, 0)); idle()
        }
        assertEquals(View.VISIBLE, a.b.fabPtt.visibility)
        ptt(0)
        assertEquals("กดค้างไว้อย่างน้อย 1 วินาทีแล้วพูด", lastToast())
        ptt(1100)
        waitUntil { lastToast() == "ส่งเสียง 1 วินาที" }
        // The own clip is the single key other than v0.
        val mine = (stub.get("teams/T1/voice") as JSONObject).let { v -> v.keys().asSequence().single { it != "v0" } }
        assertEquals("alpha", (stub.get("teams/T1/voice/$mine") as JSONObject).getString("by"))
        assertTrue((stub.get("teams/T1/voiceAud/$mine") as String).startsWith("data:audio/mp4;base64,"))

        // clips from others play one after another; the one there at joining and one's own do not
        for (cs in listOf("Bravo", "Charlie")) {
            // push returns the generated key, and the voice entry reuses it so the metadata and
            // the audio share an id.
            val id = stub.push("teams/T1/voiceAud", "data:audio/mp4;base64,AAAAGGZ0eXA=")
            stub.put("teams/T1/voice/$id", mapOf("by" to cs.lowercase(), "cs" to cs, "dur" to 2, "mime" to "audio/mp4"))
        }
        sync(s)
        waitUntil { lastToast() == "🎙 Bravo (2 วิ)" }
        // Each clip lasts 2 s through the media info provider, so 2100 ms of looper time ends
        // Bravo's clip and lets Charlie's start.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        waitUntil { lastToast() == "🎙 Charlie (2 วิ)" }
        ShadowToast.reset()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        sync(s)
        Thread.sleep(300); idle()
        // After Charlie's clip and one more sync no toast shows: neither v0 nor Alpha's own clip
        // is played.
        assertNull(lastToast())
    }

    @Test fun commandsFromTheCommandPost() {
        val now = System.currentTimeMillis()
        // A pin with one image (imgN 1), a 2×2 grid, a zone of radius 300 and a three-point route.
        val cmds = mapOf(
            "c1" to mapOf("type" to "pin", "name" to "จุดนัด", "note" to "รอที่นี่", "lat" to 13.755, "lon" to 100.505,
                "hasImg" to true, "imgN" to 1, "ts" to now),
            "c2" to mapOf("type" to "grid", "name" to "ตาราง", "alat" to 13.74, "alng" to 100.49, "blat" to 13.73, "blng" to 100.50,
                "bearing" to 90.0, "cols" to 2, "rows" to 2, "cells" to mapOf("A1" to "g")),
            "c3" to mapOf("type" to "zone", "name" to "ดินถล่ม", "lat" to 13.77, "lon" to 100.52, "radius" to 300.0),
            "c4" to mapOf("type" to "route", "name" to "แนว 1", "pts" to JSONArray("[[13.75,100.5],[13.76,100.5],[13.76,100.51]]")))
        for ((k, v) in cmds) stub.put("teams/T1/commands/$k", v)
        val img = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg())
        // Image 0 of c1, the one image imgN announces.
        stub.put("teams/T1/cmdImg/c1/0", img)
        stub.put("teams/T1/drawings", JSONArray("""[{"k":"line","c":"#ff0000","pts":[[13.70,100.40],[13.71,100.41]]}]"""))
        stub.put("teams/T1/labels", JSONObject("""{"c:T1:c1":{"l":[13.756,100.507]}}"""))
        val a = launch(prefs = near).get()
        val s = join(a)

        val ov = a.b.map.overlays
        assertTrue(markers(a).any { it.title == "📌 จุดนัด" })
        assertTrue(markers(a).any { (it.relatedObject as? String)?.startsWith("จุดนัด  ") == true })   // its label
        // A 2×2 grid gives cols × rows = 4 cell polygons, each titled with the ▦ prefix.
        assertEquals(4, ov.filterIsInstance<Polygon>().count { it.title?.startsWith("▦ ") == true })
        assertTrue(ov.filterIsInstance<Polygon>().any { it.title == "⛔ ดินถล่ม" })
        assertTrue(ov.filterIsInstance<Polyline>().any { it.title == "➡ แนว 1" })
        // The drawing is recognised by its first latitude, 13.70, which no command uses.
        assertTrue(ov.filterIsInstance<Polyline>().any { it.actualPoints.firstOrNull()?.latitude == 13.70 })   // the drawing

        // a new command pops up; the list shows them all, newest first
        stub.put("teams/T1/commands/c5", mapOf("type" to "text", "text" to "รวมพล 18:00"))
        sync(s)
        assertTrue("รวมพล 18:00" in dialog().text())
        dialog().dismiss()
        teamMenu(a, "คำสั่ง/หมุดจาก ศปก. (5)")
        // Order c5, c4, c3, c2, c1; the grid entry shows cols×rows.
        assertEquals(listOf("📢 รวมพล 18:00", "➡ แนว 1", "⛔ ดินถล่ม", "▦ ตาราง (2×2)", "📌 จุดนัด"), dialog().items())
        dialog().pick("จุดนัด"); dialog().pick("ดูรูปประกอบ")
        waitUntil { pictures(dialog()) == 1 }
        dialog().dismiss()
        teamMenu(a, "คำสั่ง/หมุดจาก ศปก."); dialog().pick("จุดนัด"); dialog().pick("รับทราบ")
        // Acknowledging writes acks/alpha under c1; after the next sync the list marks the entry
        // with ✅.
        waitUntil { stub.get("teams/T1/commands/c1/acks/alpha") != null }
        sync(s)
        teamMenu(a, "คำสั่ง/หมุดจาก ศปก.")
        assertTrue(dialog().items().contains("✅ 📌 จุดนัด"))
        dialog().dismiss()

        // entering the danger zone alerts once
        fix(13.771, 100.521)
        assertEquals("⛔ เข้าเขตอันตราย: ดินถล่ม", lastToast())
        dialog().dismiss()
        ShadowToast.reset()
        // Still inside, about 77 m from the centre, and no new toast follows.
        fix(13.7705, 100.5205)
        assertNull(lastToast())

        // a roll call asks once
        stub.put("teams/T1/commands/r1", mapOf("type" to "rollcall", "by" to "ศปก.1"))
        sync(s)
        val roll = dialog()
        assertTrue("เช็คชื่อ" in roll.text())
        roll.press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { stub.get("teams/T1/commands/r1/acks/alpha") != null }
        sync(s)
        // The latest dialog is still the roll call and is now closed, so the sync after the ack
        // opened no second prompt.
        assertTrue(dialog() === roll && !roll.isShowing)
    }

    @Test fun sharedPinsAndTeamPhotosOpenOnTap() {
        // The pin and the photo are keyed w7 and p1; their markers carry those ids as
        // relatedObject, which is how the test finds them.
        stub.put("teams/T1/pins/w7", mapOf("name" to "บ่อน้ำ", "note" to "น้ำใช้ได้", "lat" to 13.752, "lon" to 100.502, "cat" to 4, "by" to "Bravo"))
        stub.put("teams/T1/photos/p1", mapOf("cs" to "Bravo", "note" to "สะพานขาด", "lat" to 13.748, "lon" to 100.498, "ts" to 1L))
        stub.put("teams/T1/photoImg/p1", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg()))
        val a = launch(prefs = near).get()
        join(a)
        tap(a, markers(a).single { it.relatedObject == "w7" })
        assertTrue(dialog().text().let { "บ่อน้ำ" in it && "Bravo" in it && "น้ำใช้ได้" in it })
        assertEquals(2, dialog().items().size)
        dialog().dismiss()
        tap(a, markers(a).single { it.relatedObject == "p1" })
        // The photo dialog is polled because its image is fetched from photoImg/p1.
        waitUntil { "📷 Bravo · สะพานขาด" in dialog().text() }
        assertEquals(1, pictures(dialog()))
    }

    @Test fun leaveTheTeamAndEndTheMission() {
        stub.put("teams/T1/members/bravo", mapOf("cs" to "Bravo", "lat" to 13.76, "lon" to 100.51, "ts" to System.currentTimeMillis()))
        stub.put("teams/T1/commands/c3", mapOf("type" to "zone", "name" to "ดินถล่ม", "lat" to 13.77, "lon" to 100.52, "radius" to 300.0))
        val a = launch(prefs = near).get()
        join(a)
        assertTrue(markers(a).any { it.title == "Bravo" })
        tapMenu(a.b.fabMore, "ออกจากทีม")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Confirming makes the app ask to stop TeamService; after the destroy, sharing,
        // team_active, Bravo's marker, the zone and the PTT button are all gone.
        stopService()
        assertFalse(TeamState.sharing || prefs().getBoolean("team_active", true))
        assertFalse(markers(a).any { it.title == "Bravo" })
        assertFalse(a.b.map.overlays.filterIsInstance<Polygon>().any { it.title == "⛔ ดินถล่ม" })
        assertEquals(View.GONE, a.b.fabPtt.visibility)
        assertTrue(menu(a).any { "ทีม — เห็นตำแหน่งกัน" in it })
        waitUntil { member("alpha") == null }
        // Leaving removes only Alpha's node; Bravo's stays.
        assertNotNull(member("bravo"))

        // join again, then end the mission for the whole team
        join(a)
        teamMenu(a, "จบภารกิจ")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        stopService()
        // Ending the mission writes teams/T1/ended and removes Alpha, while commands such as c3
        // remain.
        assertNotNull(stub.get("teams/T1/ended"))
        assertFalse(TeamState.sharing || prefs().getBoolean("team_active", true))
        assertFalse(markers(a).any { it.title == "Bravo" })
        waitUntil { member("alpha") == null }
        assertNotNull(stub.get("teams/T1/commands/c3"))   // what the team did stays
    }

    @Test fun sharingComesBackAfterRestartAndReboot() {
        // Saved prefs of a running team with an SOS started one minute earlier.
        val saved = mapOf("team_active" to true, "team_code" to "T1", "team_callsign" to "Alpha", "team_tel" to "0811",
            "team_id" to "alpha", "sos_active" to true, "sos_ts" to System.currentTimeMillis() - 60_000)
        val a = launch(prefs = saved).get()
        assertEquals("กลับมาแชร์ตำแหน่งกับทีม T1 อัตโนมัติ", lastToast())
        sync(startService())
        assertTrue(member("alpha")!!.let { it.getString("tel") == "0811" && it.getBoolean("sos") })
        assertTrue(menu(a).any { "ทีม: ออนไลน์" in it })
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        // Advancing 1300 ms lets the delayed reminder show; one minute after sos_ts it reports 4
        // minutes remaining.
        assertTrue(dialog().text().let { "ยังอยู่ในสถานะขอความช่วยเหลือ" in it && "เหลือ 4 นาที" in it })
        assertEquals(1, (stub.get("teams") as JSONObject).length())   // nothing written outside the team

        // a reboot: the process starts again with no screen, the boot broadcast brings sharing back
        ctl!!.destroy(); ctl = null
        // Destroying the service alone is enough for Alpha's node to leave the tree.
        waitUntil { member("alpha") == null }
        // The boot broadcast makes the app queue TeamService again from the saved prefs;
        // startService then picks that intent up.
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
        sync(startService())
        assertEquals("Alpha", member("alpha")!!.getString("cs"))
        val b = launch().get()
        // A new activity finds the team online without joining again.
        assertTrue(menu(b).any { "ทีม: ออนไลน์" in it })
    }
}
