package com.r9.fieldmap

import java.util.Locale
import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * เส้นทางเดินเท้าตามภูมิประเทศ (offline): A* หาเส้นทางที่ใช้เวลาน้อยที่สุดบนกริด ~30 ม.
 * ที่อ่านความสูงจาก elev (ในแอปคือ Dem.elevationAt). เวลาของแต่ละก้าวคิดจากความชัน
 * ด้วย Tobler's hiking function: v = 6·exp(-3.5·|dh/dx + 0.05|) กม./ชม.
 */
object TerrainRouter {
    class RouteException(msg: String) : Exception(msg)
    class TRoute(val points: List<CoordUtil.LL>, val distM: Double, val timeSec: Long, val ascentM: Double)

    private const val CELL_M = 30.0            // about one SRTM 1" sample
    private const val M_PER_DEG = 111_320.0
    /** Grid size limit in nodes; a 0.4° (~44 km) span needs ~4.3 M and is refused. */
    private const val MAX_NODES = 1_000_000
    private const val V_MAX = 6.0 / 3.6        // Tobler's top speed (m/s), on a 5% downhill

    private fun tobler(slope: Double) = V_MAX * exp(-3.5 * abs(slope + 0.05))

    fun route(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double,
              elev: (Double, Double) -> Double?, progress: ((Int) -> Unit)? = null): TRoute? {
        // A whole number of cells lies between the two ends, so both are grid nodes. The margin
        // around them is half the longer span (at least 10 cells), room for detours.
        val mx = M_PER_DEG * cos(Math.toRadians((fromLat + toLat) / 2)); val my = M_PER_DEG
        val kx = (abs(toLon - fromLon) * mx / CELL_M).roundToInt()
        val ky = (abs(toLat - fromLat) * my / CELL_M).roundToInt()
        val dLon = if (kx > 0) abs(toLon - fromLon) / kx else CELL_M / mx
        val dLat = if (ky > 0) abs(toLat - fromLat) / ky else CELL_M / my
        val mg = max(max(kx, ky) / 2, 10)
        val nx = kx + 2 * mg + 1; val ny = ky + 2 * mg + 1
        if (nx.toLong() * ny > MAX_NODES) throw RouteException(String.format(Locale.US,
            "ไกลเกินไปสำหรับโหมดภูมิประเทศ (%.1f กม.) — เลือกจุดหมายที่ใกล้กว่านี้", hypot(kx * CELL_M, ky * CELL_M) / 1000))
        if (elev(fromLat, fromLon) == null || elev(toLat, toLon) == null)
            throw RouteException("ไม่มีข้อมูลความสูง (DEM) ที่จุดเริ่มต้นหรือปลายทาง")

        val lat0 = minOf(fromLat, toLat) - mg * dLat; val lon0 = minOf(fromLon, toLon) - mg * dLon
        fun node(lat: Double, lon: Double) = ((lat - lat0) / dLat).roundToInt() * nx + ((lon - lon0) / dLon).roundToInt()
        fun stepM(a: Int, b: Int) = hypot((b % nx - a % nx) * dLon * mx, (b / nx - a / nx) * dLat * my)
        val n = nx * ny; val start = node(fromLat, fromLon); val goal = node(toLat, toLon)
        // Elevation is read only for nodes the search reaches; NaN marks no data (impassable).
        val ele = DoubleArray(n); val seen = BooleanArray(n)
        fun z(k: Int): Double {
            if (!seen[k]) { seen[k] = true; ele[k] = elev(lat0 + k / nx * dLat, lon0 + k % nx * dLon) ?: Double.NaN }
            return ele[k]
        }
        // Straight-line time at top speed never overestimates, so A* still finds the least time.
        fun h(k: Int) = stepM(k, goal) / V_MAX
        val g = DoubleArray(n) { Double.POSITIVE_INFINITY }; val prev = IntArray(n) { -1 }; val done = BooleanArray(n)
        val open = PriorityQueue<Pair<Double, Int>>(compareBy { it.first })
        g[start] = 0.0; open.add(h(start) to start)
        val h0 = h(start); var pct = 0
        progress?.invoke(0)
        while (open.isNotEmpty()) {
            val k = open.poll().second
            if (done[k]) continue
            done[k] = true
            if (k == goal) break
            // Progress is how near to the goal the search has come so far.
            val p = ((1 - h(k) / h0) * 99).toInt()
            if (p > pct) { pct = p; progress?.invoke(p) }
            val x = k % nx; val y = k / nx; val zk = z(k)
            for (dy in -1..1) for (dx in -1..1) {
                if (dx == 0 && dy == 0 || x + dx !in 0 until nx || y + dy !in 0 until ny) continue
                val m = (y + dy) * nx + x + dx
                if (done[m] || z(m).isNaN()) continue
                val d = stepM(k, m)
                val t = g[k] + d / tobler((ele[m] - zk) / d)
                if (t < g[m]) { g[m] = t; prev[m] = k; open.add(t + h(m) to m) }
            }
        }
        if (g[goal].isInfinite()) return null
        val path = generateSequence(goal) { prev[it].takeIf { p -> p >= 0 } }.toList().asReversed()
        var dist = 0.0; var up = 0.0
        for (i in 1 until path.size) { dist += stepM(path[i - 1], path[i]); up += max(0.0, ele[path[i]] - ele[path[i - 1]]) }
        progress?.invoke(100)
        return TRoute(path.map { CoordUtil.LL(lat0 + it / nx * dLat, lon0 + it % nx * dLon) }, dist, g[goal].roundToLong(), up)
    }
}
