/*
 * Runs team sharing as a foreground service. onStartCommand resolves team and id from extras or
 * preferences and fills TeamState. On the first start only, it registers GPS, sets the watchdog
 * alarm and starts a self-rescheduling tick on a single-thread executor. Each tick runs sync: it
 * reads ten subtrees, stops if the mission was ended, writes this member's record, replaces the
 * TeamState lists and broadcasts ACTION_UPDATE. onDestroy stops the loop, deletes the record and
 * clears TeamState. The companion helpers let the UI write status, SOS, chat and acks on
 * background threads; all share TeamState and lastKnownForSos.
 */
package com.r9.fieldmap

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * Team sharing in the foreground: follows the GPS and, every few seconds, writes this member's record to the
 * team's tree (see [Fire]) and reads the tree into [TeamState], then broadcasts TEAM_UPDATE.
 * Started with extras team/callsign/tel/id, or with none (BootReceiver, restart): then from the "fieldmap" preferences.
 */
class TeamService : Service() {
    /**
     * A single thread means rounds never overlap. After shutdownNow, a later schedule throws
     * RejectedExecutionException, which tick catches, and that ends the loop.
     */
    private val exec = Executors.newSingleThreadScheduledExecutor()
    private var lm: LocationManager? = null
    /**
     * Only stores the latest fix. Position reaches the database at the next writeSelf, not on each
     * fix.
     */
    private val gps = LocationListener { lastKnownForSos = it }
    /**
     * Set on the first start and cleared in onDestroy. It is read on the executor thread, which is
     * why it is volatile. sync checks it before and after network calls so that a round already
     * running when the service stops does not refill the cleared TeamState.
     */
    @Volatile private var alive = false
    private var since = 0L   // this member's first record time in this run: an `ended` mark after it ends the mission

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * This can run again while the service is alive. TeamState and the notification are refreshed
     * each time, but GPS, the alarm and the loop are set up only once, guarded by alive.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val p = prefs(this)
        // An extra that is present wins, even when blank. A missing extra falls back to the
        // preference, then to "".
        fun pick(extra: String, key: String) = intent?.getStringExtra(extra) ?: p.getString(key, "") ?: ""
        val team = pick("team", "team_code")
        val id = pick("id", "team_id")
        // Without a team or an id there is no record path, so the service ends and asks not to be
        // recreated.
        if (team.isBlank() || id.isBlank()) { stopSelf(); return START_NOT_STICKY }
        p.edit().putString("team_id", id).apply()   // a start without extras comes back under the same id
        TeamState.team = team; TeamState.selfId = id
        TeamState.callsign = pick("callsign", "team_callsign"); TeamState.tel = pick("tel", "team_tel")
        TeamState.sharing = true
        val sosTs = p.getLong("sos_ts", 0L)   // an SOS still inside its 5 minutes goes on after a restart
        // For example, an SOS pressed 4 minutes before the restart is restored with its original
        // sosTs, so it still switches off at the 5-minute mark.
        if (p.getBoolean("sos_active", false) && System.currentTimeMillis() - sosTs < SOS_MS) { TeamState.sos = true; TeamState.sosTs = sosTs }

        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("team", NotificationManagerCompat.IMPORTANCE_LOW).setName("ทีม").build())
        val n = NotificationCompat.Builder(this, "team").setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("แชร์ตำแหน่งกับทีม $team").setContentText(TeamState.callsign).setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(1, n)

        if (!alive) {
            alive = true
            lm = getSystemService(LOCATION_SERVICE) as LocationManager
            // Asks for a fix every 3 s with no minimum distance, delivered on the main looper. A
            // refusal such as a missing permission is swallowed, so syncing goes on without a
            // position.
            try { lm?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000L, 0f, gps, Looper.getMainLooper()) } catch (_: Exception) {}
            // the watchdog brings a killed service back while the team is active (BootReceiver checks team_active)
            (getSystemService(ALARM_SERVICE) as AlarmManager).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, watchdog(this))
            // The first round runs at once; later rounds are scheduled by tick itself.
            exec.execute { tick() }
        }
        // A recreated sticky service gets a null intent. pick then reads everything from
        // preferences, which is why the id is saved above.
        return START_STICKY
    }

    private fun tick() {
        sync()
        // Scheduling after sync returns makes the interval count from the end of a round.
        // foreground is read anew each time, so a screen change takes effect at the next schedule.
        try { exec.schedule(Runnable { tick() }, if (foreground) 5L else 15L, TimeUnit.SECONDS) } catch (_: RejectedExecutionException) {}
    }

    /** One round: reads the team's tree, writes this member's record, fills TeamState, broadcasts TEAM_UPDATE. */
    internal fun sync() { synchronized(TeamState) {
        // The lock keeps a call of this internal method from outside the loop from interleaving
        // with a running round.
        if (!alive) return
        val base = "teams/${TeamState.team}"
        val me = TeamState.selfId
        try {
            // One GET per subtree. Any failure throws to the catch, which leaves the previous
            // round's TeamState and sets only lastError.
            val t = listOf("members", "commands", "chat", "pins", "photos", "voice", "drawings", "labels", "mission", "ended")
                .associateWith { Fire.get(this, "$base/$it") }
            val members = t["members"] as? JSONObject ?: JSONObject()
            // Set once per run. For example, with no own record yet, since becomes now = 2000:
            // ended = 1000 is ignored, while a later ended = 2500 stops the service.
            if (since == 0L) since = members.optJSONObject(me)?.optLong("ts") ?: System.currentTimeMillis()
            // A missing or non-numeric ended value counts as 0, which is below any since, so the
            // mission is never treated as ended.
            if (((t["ended"] as? Number)?.toLong() ?: 0L) >= since) {   // mission ended for the whole team
                // With team_active false, onDestroy also cancels the watchdog alarm.
                prefs(this).edit().putBoolean("team_active", false).apply()
                stopSelf(); return
            }
            // An SOS pressed at T clears itself at the first round at or after T + 300000 ms.
            if (TeamState.sos && System.currentTimeMillis() - TeamState.sosTs >= SOS_MS) sosOff(this)
            // If this write throws, the round goes to the catch and none of the lists below are
            // replaced.
            writeSelf(this)
            if (!alive) return
            val now = System.currentTimeMillis()
            // Skips this member and any record without a position. Age is in seconds and floored
            // at 0, so a sender whose clock runs ahead shows 0 rather than a negative age.
            TeamState.members = kids(members).filter { (id, o) -> id != me && o.has("lat") && o.has("lon") }.map { (id, o) ->
                TeamMember(id, o.optString("cs"), o.optDouble("lat"), o.optDouble("lon"), num(o, "brg"), num(o, "spd"),
                    ((now - o.optLong("ts")) / 1000).coerceAtLeast(0).toInt(), o.optBoolean("sos"),
                    o.optString("st"), o.optLong("stTs"), o.optString("tel"))
            }
            // acked is true only when acks holds this member's id. Each pts entry that is an array
            // becomes a lat/lon pair, and other entries are dropped.
            TeamState.commands = kids(t["commands"]).map { (cid, o) ->
                val pts = o.optJSONArray("pts")
                val cells = o.optJSONObject("cells")
                TeamCommand(cid, o.optString("type"), o.optString("name"), o.optString("note"), o.optString("text"),
                    o.optDouble("lat", 0.0), o.optDouble("lon", 0.0), o.optJSONObject("acks")?.has(me) == true,
                    o.optDouble("alat", 0.0), o.optDouble("alng", 0.0), o.optDouble("blat", 0.0), o.optDouble("blng", 0.0),
                    o.optDouble("bearing", 0.0), o.optInt("cols"), o.optInt("rows"), o.optString("color", "#ffd23f"),
                    o.optString("target"), o.optString("by"), o.optLong("targetTs"), o.optString("ic"), o.optString("shape"),
                    o.optDouble("radius", 0.0),
                    (0 until (pts?.length() ?: 0)).mapNotNull { i -> pts!!.optJSONArray(i)?.let { it.optDouble(0) to it.optDouble(1) } },
                    o.optLong("ts"), o.optLong("etm"),
                    cells?.keys()?.asSequence()?.associateWith { cells.optString(it) } ?: emptyMap(),
                    o.optBoolean("hasImg"), o.optString("tel"), o.optInt("imgN"))
            }
            // kids sorts by key, and push ids sort in push order, so chat comes out oldest first.
            TeamState.chat = kids(t["chat"]).map { (_, o) -> ChatMsg(o.optString("by"), o.optString("cs"), o.optString("text"), o.optLong("ts")) }
            TeamState.sharedPins = kids(t["pins"]).map { (k, o) ->
                SharedPin(k, o.optString("name"), o.optString("note"), o.optDouble("lat"), o.optDouble("lon"),
                    o.optInt("cat"), o.optInt("color"), o.optString("by"))
            }
            TeamState.photos = kids(t["photos"]).map { (id, o) ->
                TeamPhoto(id, o.optString("cs"), o.optString("note"), num(o, "lat"), num(o, "lon"), o.optString("img"), o.optLong("ts"))
            }
            TeamState.voice = kids(t["voice"]).map { (id, o) ->
                TeamVoice(id, o.optString("by"), o.optString("cs"), o.optInt("dur"), o.optString("mime"), o.optLong("ts"))
            }
            // An array or object is kept as its JSON text and a string as it stands; a missing
            // node gives "".
            TeamState.drawings = t["drawings"]?.toString() ?: ""
            TeamState.labels = t["labels"]?.toString() ?: ""
            TeamState.missionName = t["mission"]?.toString() ?: ""
            // Set only when a round completes; a failed round keeps the old lastSync.
            TeamState.lastSync = now; TeamState.lastError = null
        } catch (e: Exception) {
            if (!alive) return
            TeamState.lastError = e.message ?: e.toString()
        }
        // Sent after both success and failure. setPackage limits delivery to this app.
        sendBroadcast(Intent(ACTION_UPDATE).setPackage(packageName))
    } }

    override fun onDestroy() {
        // Cleared first so that a round in flight quits at its next alive check.
        alive = false
        exec.shutdownNow()
        try { lm?.removeUpdates(gps) } catch (_: Exception) {}
        val ctx = applicationContext
        // Built before TeamState.team is cleared below. The delete runs on its own thread because
        // onDestroy runs on the main thread, where Android forbids network calls.
        val rec = "teams/${TeamState.team}/members/${TeamState.selfId}"
        Thread { try { Fire.delete(ctx, rec) } catch (_: Exception) {} }.start()
        // While the team is still active, the alarm is kept so the watchdog can bring a killed
        // service back.
        if (!prefs(this).getBoolean("team_active", false))
            (getSystemService(ALARM_SERVICE) as AlarmManager).cancel(watchdog(this))
        // what the tree gave goes with the team
        TeamState.sharing = false; TeamState.team = ""
        TeamState.members = emptyList(); TeamState.commands = emptyList(); TeamState.chat = emptyList()
        TeamState.sharedPins = emptyList(); TeamState.photos = emptyList(); TeamState.voice = emptyList()
        TeamState.drawings = ""; TeamState.labels = ""; TeamState.missionName = ""
        sendBroadcast(Intent(ACTION_UPDATE).setPackage(packageName))
        super.onDestroy()
    }

    companion object {
        const val ACTION_UPDATE = "com.r9.fieldmap.TEAM_UPDATE"
        private const val SOS_MS = 300_000L   // an SOS switches itself off after 5 minutes

        /** The app's screen is showing (MainActivity onResume/onPause): sync every 5 s, else every 15 s. */
        @Volatile var foreground = false
        @Volatile var lastKnownForSos: Location? = null

        private fun prefs(ctx: Context) = ctx.getSharedPreferences("fieldmap", Context.MODE_PRIVATE)
        private fun bg(job: () -> Unit) = Thread(job).start()
        /**
         * The same request code, intent and flag give an equal PendingIntent each time, so the
         * cancel in onDestroy matches the alarm set in onStartCommand.
         */
        private fun watchdog(ctx: Context) = PendingIntent.getBroadcast(ctx, 0,
            Intent(ctx, BootReceiver::class.java).setAction(BootReceiver.ACTION_WATCHDOG), PendingIntent.FLAG_IMMUTABLE)

        /** The children of a JSON object in key (push) order. */
        private fun kids(v: Any?): List<Pair<String, JSONObject>> = (v as? JSONObject)?.let { o ->
            o.keys().asSequence().sorted().mapNotNull { k -> o.optJSONObject(k)?.let { k to it } }.toList()
        } ?: emptyList()

        /**
         * JSONObject.isNull is true for a missing key as well as for JSON null, so both give null.
         * A non-numeric value gives NaN.
         */
        private fun num(o: JSONObject, k: String): Double? = if (o.isNull(k)) null else o.optDouble(k)

        /** Writes this member's record: position, heading, speed, time, SOS, status, phone. */
        @Synchronized private fun writeSelf(ctx: Context) {
            // The IllegalStateException thrown here is caught by every caller shown.
            check(TeamState.team.isNotBlank()) { "no team" }   // not started yet, or stopped: the sync writes it
            val r = hashMapOf<String, Any>("cs" to TeamState.callsign, "tel" to TeamState.tel, "ts" to System.currentTimeMillis(),
                "sos" to TeamState.sos, "sosTs" to TeamState.sosTs, "st" to TeamState.status, "stTs" to TeamState.statusTs)
            // PUT replaces the whole record, so a write without a fix drops lat and lon. Other
            // members' syncs then leave this member off their lists.
            lastKnownForSos?.let { l ->
                r["lat"] = l.latitude; r["lon"] = l.longitude
                if (l.hasBearing()) r["brg"] = l.bearing.toDouble()
                if (l.hasSpeed()) r["spd"] = l.speed.toDouble()
            }
            Fire.put(ctx, "teams/${TeamState.team}/members/${TeamState.selfId}", r)
        }

        /**
         * Clears the preferences too, so a restart does not bring the SOS back.
         */
        private fun sosOff(ctx: Context) {
            TeamState.sos = false; TeamState.sosTs = 0L
            prefs(ctx).edit().putBoolean("sos_active", false).remove("sos_ts").apply()
        }

        /**
         * Failures are dropped. The message shows up in TeamState.chat only after the next sync
         * reads it back.
         */
        fun sendChat(ctx: Context, text: String) = bg {
            try {
                Fire.post(ctx, "teams/${TeamState.team}/chat", hashMapOf("by" to TeamState.selfId,
                    "cs" to TeamState.callsign, "text" to text, "ts" to System.currentTimeMillis()))
            } catch (_: Exception) {}
        }

        fun setStatus(ctx: Context, code: String) {
            TeamState.status = code; TeamState.statusTs = System.currentTimeMillis()
            // The new status stays in TeamState, so every later writeSelf carries it.
            bg { try { writeSelf(ctx) } catch (_: Exception) {} }   // a failed write goes again with the next sync
        }

        /** Switches this member's SOS; [cb] says whether the record reached the database (the sync re-sends it). */
        fun setSos(ctx: Context, on: Boolean, pressedAt: Long = System.currentTimeMillis(), cb: (sent: Boolean) -> Unit) {
            // State and preferences are set before the network write, so the sync sends them again
            // even when this write fails. cb runs on the background thread.
            if (on) {
                TeamState.sos = true; TeamState.sosTs = pressedAt
                prefs(ctx).edit().putBoolean("sos_active", true).putLong("sos_ts", pressedAt).apply()
            } else sosOff(ctx)
            bg { cb(try { writeSelf(ctx); true } catch (_: Exception) { false }) }
        }

        /** Marks the mission ended for the whole team (every member's service stops sharing; records stay). */
        fun endMission(ctx: Context, cb: (ok: Boolean, err: String?) -> Unit) = bg {
            try {
                // Every running member's since is below this time, so each one's next sync sees
                // the mark and stops.
                Fire.put(ctx, "teams/${TeamState.team}/ended", System.currentTimeMillis())
                // team_active is cleared before stopService, so onDestroy cancels the watchdog
                // rather than keeping it.
                prefs(ctx).edit().putBoolean("team_active", false).apply()
                ctx.stopService(Intent(ctx, TeamService::class.java))
                cb(true, null)
            } catch (e: Exception) { cb(false, e.message ?: e.toString()) }
        }

        fun ackCommand(ctx: Context, cid: String) {
            // The local copy is marked at once so the UI shows the ack. The next sync rebuilds
            // acked from the database, so a failed PUT turns it back to false.
            TeamState.commands = TeamState.commands.map { if (it.cid == cid) it.copy(acked = true) else it }
            bg {
                try { Fire.put(ctx, "teams/${TeamState.team}/commands/$cid/acks/${TeamState.selfId}", System.currentTimeMillis()) }
                catch (_: Exception) {}
            }
        }
    }
}
