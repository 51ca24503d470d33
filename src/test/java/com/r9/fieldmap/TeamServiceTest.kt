/*
 * Runs TeamService under Robolectric against a FireStub whose URL is put in the shared preferences
 * before each service starts, so the service's reads and writes land in the stub's tree. Each test
 * calls sync() on the service itself instead of waiting for a timer, then checks the process-wide
 * TeamState, the preferences and the tree. Writes from the static helpers such as sendChat,
 * setStatus and ackCommand are awaited by polling with until(). Callback calls are awaited with
 * await(). tearDown destroys the service before it stops the stub that the service talks to.
 */
package com.r9.fieldmap

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * TeamService and Fire against the database stand-in. The service plays member "alpha" of team T1; the test plays
 * the other members and the command post (ศปก.) by reading and writing the stand-in's tree.
 */
@RunWith(RobolectricTestRunner::class)
class TeamServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("fieldmap", Context.MODE_PRIVATE)
    private lateinit var stub: FireStub
    /**
     * Nullable so that a test which destroys its own service can clear it and tearDown skips a
     * second destroy; start() overwrites it with the newest controller.
     */
    private var ctl: ServiceController<TeamService>? = null

    @Before fun setUp() {
        stub = FireStub().start()
        // Clearing first drops team_active, sos_active and any saved team left by an earlier test,
        // so only the stub URL remains.
        prefs.edit().clear().putString("fire_url", stub.url).apply()
        // TeamState and lastKnownForSos are global and keep their values between tests in one
        // process, so each is put back to its empty value here.
        TeamState.sos = false; TeamState.sosTs = 0L; TeamState.status = ""; TeamState.statusTs = 0L
        TeamState.lastError = null; TeamState.lastSync = 0L; TeamService.lastKnownForSos = null
        // Without the fine-location grant the service could not take the simulated GPS fix used
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun tearDown() { ctl?.destroy(); stub.stop() }

    /**
     * The default intent joins team T1 as callsign Alpha with id alpha; the boot test passes the
     * intent that BootReceiver produced instead. create() and then startCommand(0, 1) run onCreate
     * and onStartCommand as the system would.
     */
    private fun start(i: Intent = Intent(app, TeamService::class.java).putExtra("team", "T1")
        .putExtra("callsign", "Alpha").putExtra("tel", "0811").putExtra("id", "alpha")): TeamService =
        Robolectric.buildService(TeamService::class.java, i).create().startCommand(0, 1).also { ctl = it }.get()

    /**
     * Polls every 20 ms for up to 5 s and fails with the given label; it is needed where a write
     * finishes on another thread after the call has returned.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) { assertTrue("timed out: $what", System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    /**
     * Turns a callback API into a blocking call: the callback completes a future, and get throws a
     * TimeoutException after 5 s if the callback never runs.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T =
        CompletableFuture<T>().also { f -> call { f.complete(it) } }.get(5, TimeUnit.SECONDS)

    /**
     * Fails with a cast exception if the path is missing or holds something other than an object.
     */
    private fun obj(path: String) = stub.get(path) as JSONObject

    @Test fun membersSeeEachOtherAndShareChatStatusSos() {
        val svc = start()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 13.75; longitude = 100.5; bearing = 90f; speed = 1.5f; time = System.currentTimeMillis() })
        // Idling the main looper delivers the simulated fix to the service before sync runs.
        shadowOf(Looper.getMainLooper()).idle()
        val now = System.currentTimeMillis()
        // Bravo's fix is stamped 30 s in the past and the record has no brg key, so brg must stay
        // null.
        stub.put("teams/T1/members/bravo", mapOf("cs" to "Bravo", "lat" to 13.8, "lon" to 100.6, "ts" to now - 30_000,
            "sos" to true, "st" to "backup", "stTs" to 5L, "tel" to "0822"))
        stub.push("teams/T1/chat", mapOf("by" to "bravo", "cs" to "Bravo", "text" to "ถึงจุดนัด", "ts" to now))
        svc.sync()

        // single() shows that the service leaves its own alpha record out of the member list,
        // although the tree holds that record.
        val b = TeamState.members.single()
        assertEquals(listOf("bravo", "Bravo", "backup", "0822"), listOf(b.id, b.callsign, b.st, b.tel))
        // The range 29..31 around the 30 s age allows for the clock moving while the test runs.
        assertTrue(b.sos && b.ageSec in 29..31 && b.brg == null)
        assertEquals("ถึงจุดนัด", TeamState.chat.single { it.id == "bravo" }.text)
        val a = obj("teams/T1/members/alpha")
        // The fix's bearing of 90 is stored under brg in alpha's own record.
        assertEquals(listOf(13.75, 100.5, 90.0), listOf(a.getDouble("lat"), a.getDouble("lon"), a.getDouble("brg")))
        // The update broadcast must be limited to the app's own package.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.r9.fieldmap.TEAM_UPDATE" && it.`package` == app.packageName })

        // sendChat and setStatus take no callback, so their writes are awaited by polling the
        // tree; chat must then hold bravo's line plus this one.
        TeamService.sendChat(app, "รับทราบ")
        TeamService.setStatus(app, "arrived")
        assertTrue(await { cb -> TeamService.setSos(app, true, cb = cb) })
        until("chat, status and SOS in the tree") {
            (stub.get("teams/T1/chat") as JSONObject).length() == 2 &&
                obj("teams/T1/members/alpha").let { it.optString("st") == "arrived" && it.optBoolean("sos") }
        }
        assertTrue(prefs.getBoolean("sos_active", false))
        // an SOS switches itself off after 5 minutes
        TeamState.sosTs = System.currentTimeMillis() - 300_001
        // Moving the start back by 300 001 ms puts it 1 ms past the limit, so this sync must clear
        // the flag in TeamState, in sos_active and in alpha's record.
        svc.sync()
        assertFalse(TeamState.sos || prefs.getBoolean("sos_active", false) || obj("teams/T1/members/alpha").getBoolean("sos"))
    }

    @Test fun commandFromCommandPostIsListedAndAcked() {
        val svc = start()
        // The command carries three polygon points, a map of cell states and imgN 2. The image is
        // stored apart under cmdImg/c1/<index>, not in the command record.
        stub.put("teams/T1/commands/c1", mapOf("type" to "zone", "name" to "ดินถล่ม", "lat" to 13.7, "lon" to 100.4,
            "shape" to "poly", "pts" to JSONArray("[[13.7,100.4],[13.8,100.4],[13.8,100.5]]"), "cells" to mapOf("A1" to "done"),
            "hasImg" to true, "imgN" to 2, "ts" to 1_700_000_000_000L))
        stub.put("teams/T1/cmdImg/c1/1", "data:image/png;base64,iVBORw0K")
        svc.sync()
        val c = TeamState.commands.single()
        // A zone command comes out with colour #ffd23f. pts become lat/lon pairs, so pts[2] is the
        // third point, 13.8, 100.5.
        assertEquals(listOf("c1", "zone", "ดินถล่ม", "poly", "#ffd23f"), listOf(c.cid, c.type, c.name, c.shape, c.color))
        assertEquals(listOf(13.8 to 100.5, mapOf("A1" to "done"), 2), listOf(c.pts[2], c.cells, c.imgN))
        assertFalse(c.acked)
        assertEquals("data:image/png;base64,iVBORw0K", await<String?> { Fire.getCmdImg(app, "T1", "c1", 1, it) })

        // The ack is written as acks/alpha under the command; acked turns true only after the next
        // sync reads it back.
        TeamService.ackCommand(app, "c1")
        until("ack in the tree") { stub.get("teams/T1/commands/c1/acks/alpha") != null }
        svc.sync()
        assertTrue(TeamState.commands.single().acked)
    }

    @Test fun photoVoiceAndPinsReachTheOthers() {
        val svc = start()
        val img = "data:image/jpeg;base64,/9j/4AAQ"
        // The photo callback must hand back null, while putVoice reports true; the audio travels
        // as its own argument, apart from the record.
        assertNull(await<String?> { cb -> Fire.putPhoto(app, "T1", hashMapOf("by" to "alpha", "cs" to "Alpha",
            "note" to "สะพานขาด", "img" to img, "lat" to 13.7, "lon" to 100.5), cb) })
        assertTrue(await { cb -> Fire.putVoice(app, "T1", hashMapOf("by" to "alpha", "cs" to "Alpha", "dur" to 3L,
            "mime" to "audio/mp4"), "data:audio/mp4;base64,AAAA", cb) })
        // Both pins use key w7, so the second push replaces the first and only the newer name is
        // listed.
        for (name in listOf("จุด 1", "จุด 1 ใหม่"))
            Fire.pushSharedPin(app, "T1", "w7", hashMapOf("name" to name, "lat" to 13.6, "lon" to 100.3, "by" to "Alpha"))
        svc.sync()

        val p = TeamState.photos.single()
        // The listed photo keeps its note and position but has an empty img; the picture is
        // fetched by id through getPhotoImg, as the audio is through getVoiceAud.
        assertEquals(listOf("สะพานขาด", 13.7, ""), listOf(p.note, p.lat, p.img))
        assertEquals(img, await<String?> { Fire.getPhotoImg(app, "T1", p.id, it) })
        val v = TeamState.voice.single()
        assertEquals(listOf("alpha", 3, "audio/mp4"), listOf(v.by, v.dur, v.mime))
        assertEquals("data:audio/mp4;base64,AAAA", await<String?> { Fire.getVoiceAud(app, "T1", v.id, it) })
        assertEquals(listOf("w7", "จุด 1 ใหม่"), TeamState.sharedPins.single().let { listOf(it.key, it.name) })
    }

    @Test fun endMissionStopsEveryMembersSharingAndAJoinAfterItShares() {
        var svc = start()
        // team_active is set here so the test can see endMission clear it.
        prefs.edit().putBoolean("team_active", true).apply()
        svc.sync()
        // The callback's error text also serves as the failure message when ok is false.
        val (ok, err) = await<Pair<Boolean, String?>> { cb -> TeamService.endMission(app) { o, e -> cb(o to e) } }
        assertTrue(err, ok)
        assertNotNull(stub.get("teams/T1/ended"))
        assertFalse(prefs.getBoolean("team_active", true))
        // a member's service sees the mark, stops and leaves the team
        svc.sync()
        assertTrue(shadowOf(svc).isStoppedBySelf)
        // Clearing ctl keeps tearDown from destroying this service a second time.
        ctl!!.destroy(); ctl = null
        assertFalse(TeamState.sharing)
        // Alpha's record is removed asynchronously after destroy, hence the poll.
        until("record removed") { stub.get("teams/T1/members/alpha") == null }
        // joining again after the end shares as usual
        svc = start()
        // The ended mark is still in the tree, yet the fresh service must share and publish
        // alpha's record again.
        svc.sync()
        assertTrue(TeamState.sharing && !shadowOf(svc).isStoppedBySelf)
        assertNotNull(stub.get("teams/T1/members/alpha"))
    }

    @Test fun bootStartPicksUpTheSavedTeamAndSchedulesTheWatchdog() {
        prefs.edit().putBoolean("team_active", true).putString("team_code", "T9").putString("team_callsign", "Charlie")
            .putString("team_tel", "0833").putString("team_id", "charlie").apply()
        // The receiver is called directly, and Robolectric records the service start that it
        // requests.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val i = shadowOf(app).nextStartedService
        assertEquals(TeamService::class.java.name, i.component!!.className)
        // The recorded intent is passed to start(), so the service gets only what the receiver put
        // in it; the values must match the saved preferences.
        start(i).sync()
        assertEquals(listOf("T9", "Charlie", "0833", "charlie"), listOf(TeamState.team, TeamState.callsign, TeamState.tel, TeamState.selfId))
        assertTrue(TeamState.sharing)
        assertEquals("Charlie", obj("teams/T9/members/charlie").getString("cs"))
        // the watchdog alarm goes to BootReceiver, which starts the service again
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Exactly one alarm must be scheduled. Firing it and idling the looper must start
        // TeamService again.
        am.fireAlarm(am.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TeamService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun standInDownSetsLastErrorUntilItIsBack() {
        val svc = start()
        // With the stub stopped, sync must record lastError rather than throw. After start() the
        // next sync clears the error and stamps lastSync.
        stub.stop()
        svc.sync()
        assertNotNull(TeamState.lastError)
        stub.start()
        svc.sync()
        assertNull(TeamState.lastError)
        assertTrue(TeamState.lastSync > 0)
    }
}
