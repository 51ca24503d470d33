package com.r9.fieldmap.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.net.InetSocketAddress

/**
 * Stand-in for the Firebase Realtime Database that the team features use (see Fire and TeamService), for tests
 * and for trying the app by hand: an HTTP server on 127.0.0.1 holding one JSON tree in memory and answering its
 * REST calls on any `<path>.json`: GET, PUT, PATCH, POST (a push id that sorts in push order, answered as
 * `{"name": id}`) and DELETE. Point the app at it with the "fieldmap" preference `fire_url` = [url].
 * Tests read and write the tree with [get], [put] and [push] (to play the command post or another member).
 * Other stand-in routes go in [route].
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
        val (code, body) = try {
            route(x.requestMethod, x.requestURI.path, x.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (e: Exception) { 400 to JSONObject().put("error", e.toString()).toString() }
        val bytes = body.toByteArray()
        x.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(code, bytes.size.toLong())
        x.responseBody.write(bytes)
    }

    /** Answers (status, JSON body) for one request. */
    private fun route(method: String, path: String, body: String): Pair<Int, String> {
        // (other stand-in routes go here, before the database's)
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
        /** Firebase's push-id alphabet, in ASCII order, so ids compare as their times and counters do. */
        private const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    }
}

fun main(args: Array<String>) {
    val s = FireStub(args.firstOrNull()?.toInt() ?: 0).start()
    println("FireStub (Firebase Realtime Database stand-in) at ${s.url} — set the app's fire_url to it")
    Thread.currentThread().join()
}
