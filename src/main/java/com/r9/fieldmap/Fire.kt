package com.r9.fieldmap

import android.content.Context
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client for the team's Firebase Realtime Database, over its REST interface: GET/PUT/POST/DELETE on
 * `<root>/<path>.json` with JSON bodies (POST answers `{"name": "<push id>"}`, push ids sort in push order).
 * The root is the "fieldmap" preference `fire_url`, else the `firebase_database_url` string.
 * The plain calls throw on failure; the ones with a callback run on a thread of their own and call back there.
 *
 * One tree per team code:
 * ```
 * teams/<code>/
 *   members/<memberId>  {cs, tel, lat, lon, brg, spd, ts, sos, sosTs, st, stTs}  each member's TeamService, every
 *                       sync (lat/lon/brg/spd only once there is a fix); removed when its service stops
 *   commands/<cid>      {type, name, note, text, lat, lon, alat, alng, blat, blng, bearing, cols, rows, color,
 *                        target, by, targetTs, ic, shape, radius, pts: [[lat, lon], ...], ts, etm,
 *                        cells: {<cell>: <state>}, hasImg, tel, imgN}  from the command post (ศปก.)
 *   commands/<cid>/acks/<memberId>  ms time the member acknowledged
 *   cmdImg/<cid>/<i>    "data:image/...;base64,..."  picture i of a command
 *   chat/<push id>      {by, cs, text, ts}
 *   pins/<key>          {name, note, lat, lon, cat, folder, color, by, ts}  key "w"+waypoint id: a re-share overwrites
 *   photos/<id>         {by, cs, note, lat?, lon?, w, h, ts}
 *   photoImg/<id>       "data:image/jpeg;base64,..."  the picture of photos/<id>, written first (its push id is the id)
 *   voice/<id>          {by, cs, dur, mime, ts}
 *   voiceAud/<id>       "data:audio/mp4;base64,..."  the clip of voice/<id>, written first likewise
 *   drawings            shared drawings, a JSON array (or its text)
 *   labels              label positions, a JSON object (or its text)
 *   mission             mission name
 *   ended               ms time the mission was ended: a member whose record is older stops sharing
 * ```
 * All times are ms since 1970.
 */
object Fire {
    private fun root(ctx: Context): String =
        (ctx.getSharedPreferences("fieldmap", Context.MODE_PRIVATE).getString("fire_url", null)?.ifBlank { null }
            ?: ctx.getString(R.string.firebase_database_url)).trimEnd('/')

    /** One REST call; answers the parsed JSON (JSONObject, JSONArray, String, Number, Boolean) or null. */
    private fun call(ctx: Context, method: String, path: String, body: Any? = null): Any? {
        val p = path.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        val c = URL("${root(ctx)}/$p.json").openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 10_000; c.readTimeout = 20_000
            if (method == "PUT" || method == "POST") {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val json = when (body) {
                    is Map<*, *> -> JSONObject(body).toString()
                    is String -> JSONObject.quote(body)
                    else -> body.toString()
                }
                c.outputStream.use { it.write(json.toByteArray()) }
            }
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode} $path")
            val text = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            return if (text.isBlank()) null else JSONTokener(text).nextValue().takeIf { it != JSONObject.NULL }
        } finally { c.disconnect() }
    }

    fun get(ctx: Context, path: String): Any? = call(ctx, "GET", path)
    fun put(ctx: Context, path: String, value: Any) { call(ctx, "PUT", path, value) }
    /** Adds [value] under a new push id and answers that id. */
    fun post(ctx: Context, path: String, value: Any): String =
        (call(ctx, "POST", path, value) as JSONObject).getString("name")
    fun delete(ctx: Context, path: String) { call(ctx, "DELETE", path) }

    private fun bg(job: () -> Unit) = Thread(job).start()

    /** Sends a field photo: `data["img"]` goes to photoImg, the rest (with ts) to photos under the same id. */
    fun putPhoto(ctx: Context, team: String, data: HashMap<String, Any?>, cb: (err: String?) -> Unit) = bg {
        cb(try {
            val meta = HashMap(data)
            val id = post(ctx, "teams/$team/photoImg", meta.remove("img") as String)
            meta["ts"] = System.currentTimeMillis()
            put(ctx, "teams/$team/photos/$id", meta)
            null
        } catch (e: Exception) { e.message ?: e.toString() })
    }

    /** Sends a voice clip: [dataUrl] to voiceAud, [meta] (with ts) to voice under the same id. */
    fun putVoice(ctx: Context, team: String, meta: HashMap<String, Any>, dataUrl: String, cb: (ok: Boolean) -> Unit) = bg {
        cb(try {
            val id = post(ctx, "teams/$team/voiceAud", dataUrl)
            put(ctx, "teams/$team/voice/$id", HashMap(meta).apply { put("ts", System.currentTimeMillis()) })
            true
        } catch (_: Exception) { false })
    }

    private fun getText(ctx: Context, path: String, cb: (String?) -> Unit) = bg {
        cb(try { get(ctx, path) as? String } catch (_: Exception) { null })
    }

    fun getVoiceAud(ctx: Context, team: String, id: String, cb: (String?) -> Unit) =
        getText(ctx, "teams/$team/voiceAud/$id", cb)

    fun getPhotoImg(ctx: Context, team: String, id: String, cb: (String?) -> Unit) =
        getText(ctx, "teams/$team/photoImg/$id", cb)

    fun getCmdImg(ctx: Context, team: String, cid: String, index: Int, cb: (String?) -> Unit) =
        getText(ctx, "teams/$team/cmdImg/$cid/$index", cb)

    /** Writes a shared pin under its own key (so sharing it again overwrites it); throws on failure. */
    fun pushSharedPin(ctx: Context, team: String, key: String, data: HashMap<String, Any>) =
        put(ctx, "teams/$team/pins/$key", data)
}
