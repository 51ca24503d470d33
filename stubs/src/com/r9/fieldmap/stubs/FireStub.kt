package com.r9.fieldmap.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import kotlin.math.roundToInt

/**
 * Stand-in for the Firebase Realtime Database that the team features use (see Fire and TeamService), for tests
 * and for trying the app by hand: an HTTP server on 127.0.0.1 holding one JSON tree in memory and answering its
 * REST calls on any `<path>.json`: GET, PUT, PATCH, POST (a push id that sorts in push order, answered as
 * `{"name": id}`) and DELETE. Point the app at it with the "fieldmap" preference `fire_url` = [url].
 * Tests read and write the tree with [get], [put] and [push] (to play the command post or another member).
 * The tree also answers the app's update check: `update_url` = `[url]/version.json` reads the value at `version`.
 *
 * Other stand-ins, in [files]: a map tile server, `/tile/{z}/{x}/{y}.png` draws each tile as a 256 px PNG filled with
 * [tileRgb] (a custom source's URL template), and SRTM elevation tiles, `<any root>/N13/N13E100.hgt.gz` is a
 * gzipped 1201×1201 HGT of [height] (the app's `dem_url` = `[url]/dem`).
 *
 * Start by hand: `FireStub(port).start()`, or main with the port as its argument (none or 0: a free port).
 */
class FireStub(private var port: Int = 0) {
    private var root: Any? = null
    private var seq = 0L
    private var server: HttpServer? = null

    val url get() = "http://127.0.0.1:$port"

    fun start(): FireStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { x -> try { serve(x) } finally { x.close() } }
            start()
        }
        port = server!!.address.port
        return this
    }

    /** Stops answering; the tree stays, and [start] serves it again on the same port. */
    fun stop() { server?.stop(0); server = null }

    private fun serve(x: HttpExchange) {
        val file = files(x.requestURI.path)
        val (code, body) = if (file != null) 200 to file.second else try {
            route(x.requestMethod, x.requestURI.path, x.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (e: Exception) { 400 to JSONObject().put("error", e.toString()).toString() }
        val bytes = body as? ByteArray ?: body.toString().toByteArray()
        x.responseHeaders.add("Content-Type", file?.first ?: "application/json; charset=utf-8")
        x.sendResponseHeaders(code, bytes.size.toLong())
        x.responseBody.write(bytes)
    }

    /** (content type, bytes) of a map tile or an elevation tile, or null for other paths. */
    private fun files(path: String): Pair<String, ByteArray>? {
        TILE.find(path)?.destructured?.let { (z, x, y) ->
            val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
            img.setRGB(0, 0, 256, 256, IntArray(256 * 256) { tileRgb(z.toInt(), x.toInt(), y.toInt()) }, 0, 256)
            return "image/png" to ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
        HGT.find(path)?.destructured?.let { (ns, la, ew, lo) ->
            val lat0 = la.toInt() * (if (ns == "S") -1 else 1); val lon0 = lo.toInt() * (if (ew == "W") -1 else 1)
            val buf = ByteBuffer.allocate(1201 * 1201 * 2)   // big-endian, rows from the north edge
            for (r in 0 until 1201) for (c in 0 until 1201) buf.putShort(height(lat0 + 1 - r / 1200.0, lon0 + c / 1200.0).toShort())
            return "application/gzip" to ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(buf.array()) } }.toByteArray()
        }
        return null
    }

    /** Answers (status, JSON body) for one request. */
    private fun route(method: String, path: String, body: String): Pair<Int, String> {
        if (!path.endsWith(".json")) return 404 to JSONObject().put("error", "not found").toString()
        val p = path.removeSuffix(".json")
        return 200 to when (method) {
            "GET" -> enc(get(p))
            "PUT" -> parse(body).also { put(p, it) }.let(::enc)
            "PATCH" -> (parse(body) as JSONObject).also { o -> o.keys().forEach { put("$p/$it", o.get(it)) } }.toString()
            "POST" -> JSONObject().put("name", push(p, parse(body))).toString()
            "DELETE" -> { put(p, null); "null" }
            else -> return 405 to JSONObject().put("error", "method").toString()
        }
    }

    private fun segs(path: String) = path.split('/').filter { it.isNotEmpty() }

    /** The value at [path] (JSONObject, JSONArray, String, Number, Boolean) or null. */
    @Synchronized fun get(path: String): Any? = segs(path).fold(root) { n, k ->
        when (n) { is JSONObject -> n.opt(k); is JSONArray -> k.toIntOrNull()?.let { n.opt(it) }; else -> null }
    }

    /** Sets the value at [path] (a Map becomes a JSON object); null removes it. */
    @Synchronized fun put(path: String, value: Any?) {
        val v = if (value is Map<*, *>) JSONObject(value) else value.takeIf { it != JSONObject.NULL }
        val s = segs(path)
        if (s.isEmpty()) { root = v; return }
        if (root !is JSONObject) root = JSONObject()
        var n = root as JSONObject
        for (k in s.dropLast(1)) {
            n = when (val c = n.opt(k)) {
                is JSONObject -> c
                is JSONArray -> JSONObject().also { o -> for (i in 0 until c.length()) o.put("$i", c.get(i)) }.also { n.put(k, it) }
                else -> JSONObject().also { n.put(k, it) }
            }
        }
        if (v == null) n.remove(s.last()) else n.put(s.last(), v)
    }

    /** Adds [value] under a new push id at [path] and answers the id. */
    @Synchronized fun push(path: String, value: Any?): String {
        val id = code(System.currentTimeMillis(), 8) + code(++seq, 12)
        put("$path/$id", value)
        return id
    }

    private fun code(n0: Long, len: Int): String {
        var n = n0
        val c = CharArray(len)
        for (i in len - 1 downTo 0) { c[i] = PUSH_CHARS[(n % 64).toInt()]; n /= 64 }
        return String(c)
    }

    private fun parse(body: String): Any? = JSONTokener(body).nextValue().takeIf { it != JSONObject.NULL }

    private fun enc(v: Any?): String = when (v) {
        null -> "null"
        is String -> JSONObject.quote(v)
        else -> v.toString()
    }

    companion object {
        private val TILE = Regex("""/tile/(\d+)/(\d+)/(\d+)\.png$""")
        private val HGT = Regex("""/([NS])(\d\d)([EW])(\d{3})\.hgt\.gz$""")

        /** The colour the tile server fills tile z/x/y with. */
        fun tileRgb(z: Int, x: Int, y: Int) = ((x * 53 + z * 17) and 0xFF shl 16) or ((y * 71) and 0xFF shl 8) or (z * 13 and 0xFF)

        /** Elevation (m) of the generated SRTM tiles: a plane rising north and east. */
        fun height(lat: Double, lon: Double) = (lat * 100 + lon * 10).roundToInt()

        /** Firebase's push-id alphabet, in ASCII order, so ids compare as their times and counters do. */
        private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    }
}

fun main(args: Array<String>) {
    val s = FireStub(args.firstOrNull()?.toInt() ?: 0).start()
    println("FireStub (Firebase Realtime Database stand-in) at ${s.url} — set the app's fire_url to it")
    Thread.currentThread().join()
}
