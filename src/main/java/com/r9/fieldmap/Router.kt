/*
 * Loads a prebuilt GraphHopper graph from the app's external files directory once, keeps it in a
 * shared singleton, and answers point-to-point route queries for the car or foot profile.
 * ensureLoaded must succeed before route is called, because route returns null while no graph is
 * held. close drops the instance, so the next ensureLoaded reloads it from disk. Failures from
 * loading or routing are stored in loadError instead of being thrown. Each route is flattened into
 * coordinate points plus turn entries whose text is built in Thai from the instruction sign.
 */
package com.r9.fieldmap

import android.content.Context
import com.graphhopper.GHRequest
import com.graphhopper.GraphHopper
import com.graphhopper.config.Profile
import com.graphhopper.util.CustomModel
import java.io.File
import java.util.Locale

/**
 * GraphHopper offline router (เส้นทางตาม profile — รถยนต์/เดิน).
 * กราฟเก็บใน external files dir
 */
object Router {
    // graph ประมวลแล้ว → ไดเรกทอรีเดียว
    fun graphDir(ctx: Context) = File(ctx.getExternalFilesDir(null), "graph")
    /**
     * A graph counts as present only when its properties file exists in graphDir; no other files
     * are checked.
     */
    fun isAvailable(ctx: Context) = File(graphDir(ctx), "properties").exists()

    @Volatile private var hopper: GraphHopper? = null
    @Volatile var loadError: String? = null

    @Synchronized
    fun ensureLoaded(ctx: Context): Boolean {
        if (hopper != null) return true
        if (!isAvailable(ctx)) { loadError = "ยังไม่ได้นำเข้ากราฟถนน"; return false }
        return try {
            val gh = GraphHopper()
            gh.setGraphHopperLocation(graphDir(ctx).absolutePath)
            // weighting แบบ custom — ใส่ CustomModel เปล่า
            gh.setProfiles(
                Profile("car").setVehicle("car").setWeighting("custom")
                    .setCustomModel(CustomModel()),
                Profile("foot").setVehicle("foot").setWeighting("custom")
                    .setCustomModel(CustomModel()),
            )
            // The profile argument given to route has to match one of the names set above, car or
            // foot.
            gh.load()
            hopper = gh; loadError = null; true
        } catch (e: Throwable) { loadError = e.message ?: e.toString(); hopper = null; false }
    }

    @Synchronized
    fun close() { try { hopper?.close() } catch (_: Exception) {}; hopper = null }

    data class RPoint(val lat: Double, val lon: Double)
    data class Turn(val lat: Double, val lon: Double, val text: String, val sign: Int, val distToNext: Double)
    data class Result(val points: List<RPoint>, val turns: List<Turn>, val distanceM: Double, val timeSec: Long)

    /** คำนวณเส้นทางฝั่ง offline → เส้น + ตาเลี้ยว (ตาม profile = "car"/"foot") */
    fun route(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double, profile: String): Result? {
        val gh = hopper ?: return null
        return try {
            val rsp = gh.route(GHRequest(fromLat, fromLon, toLat, toLon)
                .setProfile(profile).setLocale(Locale("th")))
            // Only the first error's message is kept, and the caller gets null, the same as when
            // no graph is loaded.
            if (rsp.hasErrors()) { loadError = rsp.errors.firstOrNull()?.message; null } else {
                val best = rsp.best
                val pl = best.points
                val pts = ArrayList<RPoint>(pl.size())
                for (i in 0 until pl.size()) pts.add(RPoint(pl.getLat(i), pl.getLon(i)))
                val turns = ArrayList<Turn>()
                for (ins in best.instructions) {
                    // Instructions without points are skipped, so turns can be shorter than the
                    // instruction list.
                    if (ins.points.size() == 0) continue
                    turns.add(Turn(ins.points.getLat(0), ins.points.getLon(0),
                        thaiTurn(ins.sign, ins.name), ins.sign, ins.distance))
                }
                // GraphHopper time is in milliseconds, and integer division truncates, so 2999 ms
                // becomes 2 s.
                Result(pts, turns, best.distance, best.time / 1000)
            }
        } catch (e: Throwable) { loadError = e.message ?: e.toString(); null }
    }

    /**
     * ประโยคบอกเลี้ยวภาษาไทย — map ค่า sign ของ Instruction เอง
     */
    private fun thaiTurn(sign: Int, name: String): String {
        val base = when (sign) {
            -3 -> "เลี้ยวซ้ายหักศอก"
            -2 -> "เลี้ยวซ้าย"
            -7 -> "ชิดซ้าย"
            -6 -> "ออกจากวงเวียน"
            -1 -> "เบี่ยงซ้าย"
            -98, -8, 8 -> "กลับรถ"
            0 -> "ตรงไป"
            1 -> "เบี่ยงขวา"
            2 -> "เลี้ยวขวา"
            3 -> "เลี้ยวขวาหักศอก"
            6 -> "เข้าวงเวียน"
            7 -> "ชิดขวา"
            4 -> "ถึงจุดหมาย"
            5 -> "ผ่านจุดพัก"
            else -> "ไปต่อ"
        }
        // Arrival, sign 4, never gets a street name; for example, sign 2 with name X gives the
        // right-turn text followed by the connector and X.
        return if (name.isBlank() || sign == 4) base else "$base เข้าสู่ $name"
    }
}
