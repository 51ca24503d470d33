package com.r9.fieldmap

import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.atanh
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt

/**
 * พิกัด: UTM / MGRS บน WGS84 และ Indian 1975 (Everest 1830, แผนที่ทหาร L7017), การแปลงดาตัม และตัวอ่านพิกัดจากข้อความ.
 * UTM uses the Krüger series (3rd order in n, about 1 mm inside a zone); the datum shift is the 3-parameter
 * geocentric translation Indian 1975 -> WGS84 for Thailand.
 */
object CoordUtil {
    data class LL(val lat: Double, val lon: Double)
    data class Utm(val zone: Int, val north: Boolean, val e: Double, val n: Double)
    /** Parsed free text: WGS84 lat/lon and the name of the format recognised. */
    data class Parsed(val lat: Double, val lon: Double, val format: String)

    /** An ellipsoid with its Krüger series terms: rectifying radius A, alpha (forward), beta and delta (inverse). */
    class Ellipsoid(val a: Double, invF: Double) {
        val f = 1 / invF
        val e2 = f * (2 - f)
        internal val n = f / (2 - f)
        internal val A = a / (1 + n) * (1 + n * n / 4 + n * n * n * n / 64)
        internal val alpha = doubleArrayOf(n / 2 - 2 * n * n / 3 + 5 * n * n * n / 16, 13 * n * n / 48 - 3 * n * n * n / 5, 61 * n * n * n / 240)
        internal val beta = doubleArrayOf(n / 2 - 2 * n * n / 3 + 37 * n * n * n / 96, n * n / 48 + n * n * n / 15, 17 * n * n * n / 480)
        internal val delta = doubleArrayOf(2 * n - 2 * n * n / 3 - 2 * n * n * n, 7 * n * n / 3 - 8 * n * n * n / 5, 56 * n * n * n / 15)
        internal val c = 2 * sqrt(n) / (1 + n)
    }
    val WGS84 = Ellipsoid(6378137.0, 298.257223563)
    /** Everest 1830 (1937 adjustment), the ellipsoid of Indian 1975. */
    val EVEREST = Ellipsoid(6377276.345, 300.8017)

    /** Indian 1975 -> WGS84 geocentric translation (m), Thailand. */
    private const val DX = 210.0
    private const val DY = 814.0
    private const val DZ = 289.0

    private const val K0 = 0.9996

    private fun zoneOf(lon: Double) = (floor((lon + 180) / 6).toInt() + 1).coerceIn(1, 60)

    /** lat/lon -> UTM; forceZone > 0 projects into that zone instead of the point's own. */
    fun toUtm(lat: Double, lon: Double, ell: Ellipsoid = WGS84, forceZone: Int = 0): Utm {
        val zone = if (forceZone > 0) forceZone else zoneOf(lon)
        val phi = Math.toRadians(lat)
        val dl = Math.toRadians(lon - (zone * 6 - 183))
        val tt = sinh(atanh(sin(phi)) - ell.c * atanh(ell.c * sin(phi)))
        val xi0 = atan(tt / cos(dl))
        val eta0 = atanh(sin(dl) / sqrt(1 + tt * tt))
        var xi = xi0; var eta = eta0
        for (j in 1..3) {
            xi += ell.alpha[j - 1] * sin(2 * j * xi0) * cosh(2 * j * eta0)
            eta += ell.alpha[j - 1] * cos(2 * j * xi0) * sinh(2 * j * eta0)
        }
        val north = lat >= 0
        return Utm(zone, north, 500000.0 + K0 * ell.A * eta, (if (north) 0.0 else 10000000.0) + K0 * ell.A * xi)
    }

    fun fromUtm(u: Utm, ell: Ellipsoid = WGS84): LL {
        val xi = (u.n - if (u.north) 0.0 else 10000000.0) / (K0 * ell.A)
        val eta = (u.e - 500000.0) / (K0 * ell.A)
        var xi0 = xi; var eta0 = eta
        for (j in 1..3) {
            xi0 -= ell.beta[j - 1] * sin(2 * j * xi) * cosh(2 * j * eta)
            eta0 -= ell.beta[j - 1] * cos(2 * j * xi) * sinh(2 * j * eta)
        }
        val chi = asin(sin(xi0) / cosh(eta0))
        var phi = chi
        for (j in 1..3) phi += ell.delta[j - 1] * sin(2 * j * chi)
        val lon = (u.zone * 6 - 183) + Math.toDegrees(atan2(sinh(eta0), cos(xi0)))
        return LL(Math.toDegrees(phi), lon)
    }

    // ── Datum shift (geocentric translation, heights taken as 0) ──
    private fun shift(lat: Double, lon: Double, from: Ellipsoid, to: Ellipsoid, sign: Double): LL {
        val p = Math.toRadians(lat); val l = Math.toRadians(lon)
        val nu = from.a / sqrt(1 - from.e2 * sin(p) * sin(p))
        val x = nu * cos(p) * cos(l) + sign * DX
        val y = nu * cos(p) * sin(l) + sign * DY
        val z = nu * (1 - from.e2) * sin(p) + sign * DZ
        val r = hypot(x, y)
        var phi = atan2(z, r * (1 - to.e2))
        repeat(5) {
            val n2 = to.a / sqrt(1 - to.e2 * sin(phi) * sin(phi))
            phi = atan2(z + to.e2 * n2 * sin(phi), r)
        }
        return LL(Math.toDegrees(phi), Math.toDegrees(atan2(y, x)))
    }
    fun wgsToIndian(lat: Double, lon: Double): LL = shift(lat, lon, WGS84, EVEREST, -1.0)
    fun indianToWgs(lat: Double, lon: Double): LL = shift(lat, lon, EVEREST, WGS84, 1.0)

    // ── MGRS (100 km square letters, AA scheme) ──
    private const val BANDS = "CDEFGHJKLMNPQRSTUVWX"
    private val COLS = arrayOf("ABCDEFGH", "JKLMNPQR", "STUVWXYZ")
    private const val ROWS = "ABCDEFGHJKLMNPQRSTUV"

    private fun band(lat: Double) = BANDS[floor((lat + 80) / 8).toInt().coerceIn(0, 19)]

    /** Spaced MGRS to 1 m, e.g. "47N PH 63349 75046". */
    fun toMgrs(lat: Double, lon: Double, ell: Ellipsoid = WGS84): String {
        val u = toUtm(lat, lon, ell)
        val col = COLS[(u.zone - 1) % 3][floor(u.e / 100000).toInt() - 1]
        val row = ROWS[(floor(u.n / 100000).toInt() + if (u.zone % 2 == 0) 5 else 0) % 20]
        return String.format(Locale.US, "%d%c %c%c %05d %05d", u.zone, band(lat), col, row,
            floor(u.e % 100000).toInt(), floor(u.n % 100000).toInt())
    }

    private val mgrsRe = Regex("^(\\d{1,2})([C-HJ-NP-X])([A-HJ-NP-Z])([A-HJ-NP-V])(\\d{0,10})$")

    /** MGRS, compact or spaced, at any precision; gives the centre of the square it names, or null. */
    fun fromMgrs(s: String, ell: Ellipsoid = WGS84): LL? {
        val m = mgrsRe.find(s.uppercase(Locale.US).replace(Regex("\\s"), "")) ?: return null
        val (zs, bs, cs, rs, digits) = m.destructured
        val zone = zs.toInt()
        if (zone !in 1..60 || digits.length % 2 != 0) return null
        val col = COLS[(zone - 1) % 3].indexOf(cs[0])
        if (col < 0) return null
        val k = digits.length / 2
        val unit = if (k == 0) 100000.0 else Math.pow(10.0, 5.0 - k)
        val e = (col + 1) * 100000.0 + (if (k == 0) 0.0 else digits.substring(0, k).toDouble() * unit) + unit / 2
        var n = ((ROWS.indexOf(rs[0]) - (if (zone % 2 == 0) 5 else 0) + 20) % 20) * 100000.0 +
            (if (k == 0) 0.0 else digits.substring(k).toDouble() * unit) + unit / 2
        // The band fixes which 2000 km cycle of row letters is meant: start from its southern edge on the
        // central meridian (a band is under 1400 km tall).
        val bandLat = -80.0 + 8 * BANDS.indexOf(bs[0])
        val north = bandLat >= 0
        val minN = toUtm(bandLat, zone * 6 - 183.0, ell, zone).n - 500000.0
        while (n < minN) n += 2000000.0
        return fromUtm(Utm(zone, north, e, n), ell)
    }

    // ── Free-text parser ──
    private val utmRe = Regex("^(\\d{1,2})\\s*([C-HJ-NP-X])?[\\s,]+(\\d{6}(?:\\.\\d+)?)[\\s,]+(\\d{1,8}(?:\\.\\d+)?)$")
    private val llChars = Regex("^[0-9NSEW°º'\"\\u2032\\u2033\\s.,;:+-]+$")
    private val llToken = Regex("[NSEW]|[-+]?\\d+(?:\\.\\d+)?")

    private fun parseUtm(t: String, ell: Ellipsoid): LL? {
        val m = utmRe.find(t) ?: return null
        val zone = m.groupValues[1].toInt()
        if (zone !in 1..60) return null
        // N/S as the coordinate bar writes them (hemisphere); any other letter is a latitude band.
        val letter = m.groupValues[2].firstOrNull()
        val north = letter == null || (letter >= 'N' && letter != 'S')
        return fromUtm(Utm(zone, north, m.groupValues[3].toDouble(), m.groupValues[4].toDouble()), ell)
    }

    /** Decimal degrees, DMS or DDM, with hemisphere letters before or after each part, or signs. */
    private fun parseLatLon(t: String): Parsed? {
        if (!llChars.matches(t)) return null
        val tokens = t.parseTokens(llToken).toList()
        val comps = mutableListOf<Comp>()
        val letters = tokens.count { it[0].isLetter() }
        if (letters == 0) {
            val nums = tokens.map { it.toDouble() }
            if (nums.size !in listOf(2, 4, 6)) return null
            for (half in nums.chunked(nums.size / 2)) comps.add(Comp().apply { this.nums.addAll(half) })
        } else {
            if (letters != 2) return null
            val prefix = tokens[0][0].isLetter()
            var cur = Comp()
            for (tok in tokens) {
                if (tok[0].isLetter()) {
                    if (prefix) { cur = Comp().also { comps.add(it) }; cur.letter = tok[0] }
                    else { cur.letter = tok[0]; comps.add(cur); cur = Comp() }
                } else cur.nums.add(tok.toDouble())
            }
            if (!prefix && cur.nums.isNotEmpty()) return null
        }
        if (comps.size != 2 || comps.any { it.nums.size !in 1..3 } || comps[0].nums.size != comps[1].nums.size) return null
        val v = comps.map { c ->
            val d = c.nums[0]; val rest = c.nums.drop(1)
            if (rest.any { it < 0 || it >= 60 }) return null
            val mag = abs(d) + rest.getOrElse(0) { 0.0 } / 60 + rest.getOrElse(1) { 0.0 } / 3600
            // 1 / d is negative for -0 too ("-0 30.5")
            if (1 / d < 0 || c.letter == 'S' || c.letter == 'W') -mag else mag
        }
        val l0 = comps[0].letter; val l1 = comps[1].letter
        val swap = l0 == 'E' || l0 == 'W'
        if (l0 != null && (swap == (l1 == 'E' || l1 == 'W'))) return null
        val lat = if (swap) v[1] else v[0]
        val lon = if (swap) v[0] else v[1]
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        val format = when (comps[0].nums.size) {
            1 -> "องศาทศนิยม (lat, lon)"
            2 -> "องศา ลิปดาทศนิยม (DDM)"
            else -> "องศา ลิปดา ฟิลิปดา (DMS)"
        }
        return Parsed(lat, lon, format)
    }

    /** Any supported coordinate text -> WGS84 lat/lon and its format; null when it is no coordinate. */
    fun parse(s: String): Parsed? {
        val t = s.trim().uppercase(Locale.US)
        if (t.startsWith("IND")) {
            val r = t.removePrefix("IND").trim()
            parseUtm(r, EVEREST)?.let { val w = indianToWgs(it.lat, it.lon); return Parsed(w.lat, w.lon, "UTM (Indian 1975 / L7017)") }
            fromMgrs(r, EVEREST)?.let { val w = indianToWgs(it.lat, it.lon); return Parsed(w.lat, w.lon, "MGRS (Indian 1975 / L7017)") }
            return null
        }
        parseUtm(t, WGS84)?.let { return Parsed(it.lat, it.lon, "UTM (WGS84)") }
        fromMgrs(t)?.let { return Parsed(it.lat, it.lon, "MGRS (WGS84)") }
        return parseLatLon(t)
    }

    private fun dms(v: Double, pos: Char, neg: Char): String {
        val cs = Math.round(abs(v) * 360000)  // hundredths of a second
        return String.format(Locale.US, "%d°%02d'%05.2f\"%c", cs / 360000, cs / 6000 % 60, cs % 6000 / 100.0, if (v < 0) neg else pos)
    }
    private fun ddm(v: Double, pos: Char, neg: Char): String {
        val mm = Math.round(abs(v) * 60000)  // thousandths of a minute
        return String.format(Locale.US, "%d°%06.3f'%c", mm / 60000, mm % 60000 / 1000.0, if (v < 0) neg else pos)
    }
    private fun utmText(u: Utm) = String.format(Locale.US, "%d%s %.0f %.0f", u.zone, if (u.north) "N" else "S", u.e, u.n)

    /** The coordinate converter's multi-line result: one point in every format. */
    fun summary(lat: Double, lon: Double): String {
        val ind = wgsToIndian(lat, lon)
        return String.format(Locale.US, "องศาทศนิยม: %.6f, %.6f\n", lat, lon) +
            "DMS: ${dms(lat, 'N', 'S')} ${dms(lon, 'E', 'W')}\n" +
            "DDM: ${ddm(lat, 'N', 'S')} ${ddm(lon, 'E', 'W')}\n" +
            "UTM (WGS84): ${utmText(toUtm(lat, lon))}\n" +
            "MGRS (WGS84): ${toMgrs(lat, lon)}\n" +
            "UTM (Indian 1975): ${utmText(toUtm(ind.lat, ind.lon, EVEREST))}\n" +
            "MGRS (Indian 1975): ${toMgrs(ind.lat, ind.lon, EVEREST)}"
    }
}

/**
 * Lazy sequence of each match's text. Non-matching characters between tokens are dropped, so
 * separators never reach the caller.
 */
private fun String.parseTokens(re: Regex) = re.findAll(this).map { it.value }

/** One coordinate component gathered by the parser: an optional letter and its numbers. */
internal class Comp { var letter: Char? = null; val nums = mutableListOf<Double>() }
