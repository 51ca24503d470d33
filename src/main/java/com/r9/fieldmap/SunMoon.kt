/*
 * Converts calendar dates and epoch milliseconds to Julian days, then derives sun event times and
 * moon phase from them. sunTimes gets a Julian day, evaluates solar declination and equation of
 * time near local solar noon, then turns hour angles for two zenith angles into local minutes of
 * the day. moon works from a Julian day alone, deriving age, illumination, a waxing flag and a
 * Thai lunar-day label from the mean elongation. No mutable state is shared, so calls may come in
 * any order.
 */
package com.r9.fieldmap

import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

object SunMoon {
    /**
     * Mean synodic month in days, used to scale elongation into moon age.
     */
    private const val SYNODIC = 29.530588853

    fun julianDay(y: Int, m: Int, d: Int): Double {
        var yy = y; var mm = m
        // January and February count as months 13 and 14 of the previous year; b is the Gregorian
        // century correction.
        if (mm <= 2) { yy -= 1; mm += 12 }
        val a = yy / 100; val b = 2 - a + a / 4
        return floor(365.25 * (yy + 4716)) + floor(30.6001 * (mm + 1)) + d + b - 1524.5
    }

    /**
     * Epoch 0 ms maps to JD 2440587.5, which is midnight 1970-01-01 UTC, and each day adds
     * 86,400,000 ms.
     */
    fun jdFromMillis(ms: Long): Double = ms / 86_400_000.0 + 2_440_587.5

    // Solar declination (degrees) and equation of time (minutes) for a Julian day
    private fun sunDeclEqTime(jd: Double): DoubleArray {
        // t counts Julian centuries from J2000.0; the sun's mean longitude, mean anomaly and
        // orbital eccentricity below are polynomials in t.
        val t = (jd - 2451545.0) / 36525.0
        val l0 = (280.46646 + t * (36000.76983 + t * 0.0003032)).mod(360.0)
        val m = 357.52911 + t * (35999.05029 - 0.0001537 * t)
        val ec = 0.016708634 - t * (0.000042037 + 0.0000001267 * t)
        val c = sin(Math.toRadians(m)) * (1.914602 - t * (0.004817 + 0.000014 * t)) +
            sin(Math.toRadians(2 * m)) * (0.019993 - 0.000101 * t) +
            sin(Math.toRadians(3 * m)) * 0.000289
        val comb = l0 + c - 0.00569 - 0.00478 * sin(Math.toRadians(125.04 - 1934.136 * t))
        val ep0 = 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60
        val es = ep0 + 0.00256 * cos(Math.toRadians(125.04 - 1934.136 * t))
        val dec = Math.toDegrees(asin(sin(Math.toRadians(es)) * sin(Math.toRadians(comb))))
        val y2 = tan(Math.toRadians(es / 2)).pow(2)
        val eqt = 4 * Math.toDegrees(
            y2 * sin(2 * Math.toRadians(l0)) - 2 * ec * sin(Math.toRadians(m)) +
                4 * ec * y2 * sin(Math.toRadians(m)) * cos(2 * Math.toRadians(l0)) -
                0.5 * y2 * y2 * sin(4 * Math.toRadians(l0)) -
                1.25 * ec * ec * sin(2 * Math.toRadians(m)))
        return doubleArrayOf(dec, eqt)
    }

    // Hour angle (degrees) of the sun at the given zenith, null when it never reaches it
    private fun hourAngle(lat: Double, dec: Double, zenith: Double): Double? {
        val latR = Math.toRadians(lat); val decR = Math.toRadians(dec)
        val zenR = Math.toRadians(zenith)
        // cosH outside [-1, 1] means the sun stays above or below this zenith all day, as in polar
        // day or night, so no hour angle exists.
        val cosH = (cos(zenR) - sin(latR) * sin(decR)) / (cos(latR) * cos(decR))
        if (cosH < -1 || cosH > 1) return null
        return Math.toDegrees(acos(cosH))
    }

    // Sun event times as minutes of the local day; tzOffsetMin is the UTC offset in minutes
    fun sunTimes(y: Int, mo: Int, d: Int, lat: Double, lon: Double, tzOffsetMin: Int): SunTimes {
        val jd = julianDay(y, mo, d)
        // Samples the sun near local solar noon, with east longitude positive.
        val (dec, eq) = sunDeclEqTime(jd + 0.5 - lon / 360.0)
        // Each degree of longitude shifts noon by 4 minutes; for lon 100 and eq 0 this gives 720 -
        // 400 = 320, which is 05:20 UTC.
        val noonUtc = 720.0 - 4.0 * lon - eq
        fun local(mUtc: Double?): Int =
            if (mUtc == null) -1 else ((mUtc + tzOffsetMin + 1440.0) % 1440.0).roundToInt()
        // 90.833 degrees allows for refraction and the solar radius, and each hour-angle degree
        // equals 4 minutes either side of noon.
        val ha = hourAngle(lat, dec, 90.833)      // sunrise/set
        val haCivil = hourAngle(lat, dec, 96.0)   // civil twilight (dawn/dusk)
        return SunTimes(
            dawn = local(haCivil?.let { noonUtc - 4 * it }),
            rise = local(ha?.let { noonUtc - 4 * it }),
            noon = local(noonUtc),
            set = local(ha?.let { noonUtc + 4 * it }),
            dusk = local(haCivil?.let { noonUtc + 4 * it }),
        )
    }

    data class SunTimes(val dawn: Int, val rise: Int, val noon: Int, val set: Int, val dusk: Int) // minutes of day, -1 = none

    data class MoonInfo(val ageDays: Double, val illum: Double, val waxing: Boolean, val thaiPhase: String)

    fun moon(jdNow: Double): MoonInfo {
        val t = (jdNow - 2451545.0) / 36525.0
        val rad = { deg: Double -> Math.toRadians(deg) }
        /**
         * d is mean elongation, m is the sun's mean anomaly and mp is the moon's mean anomaly,
         * each reduced to [0, 360) before conversion.
         */
        val d = rad((297.8501921 + 445267.1114034 * t).mod(360.0))
        val m = rad((357.5291092 + 35999.0502909 * t).mod(360.0))
        val mp = rad((134.9633964 + 477198.8675055 * t).mod(360.0))
        val phaseAngle = 180 - Math.toDegrees(d) - 6.289 * sin(mp) + 2.1 * sin(m) -
            1.274 * sin(2 * d - mp) - 0.658 * sin(2 * d) -
            0.214 * sin(2 * mp) - 0.11 * sin(d)
        /**
         * A phase angle of 180 gives illumination 0, and 0 gives 1.
         */
        val illum = ((1 + cos(rad(phaseAngle))) / 2).coerceIn(0.0, 1.0)
        val elong = Math.toDegrees(d).mod(360.0)
        val age = elong / 360.0 * SYNODIC
        val waxing = elong < 180
        /**
         * SYNODIC / 2 is one waxing or waning half; frac is the share of the current half.
         */
        val frac = if (waxing) age / (SYNODIC / 2) else (age - SYNODIC / 2) / (SYNODIC / 2)
        /**
         * Elongation 90 gives age 7.38 and frac 0.5, which becomes 7.5 and rounds to 8. A frac
         * near 0 is raised to 1.
         */
        val kham = (frac * 15).roundToInt().coerceIn(1, 15)
        val thai = if (waxing) "ขึ้น $kham ค่ำ (โดยประมาณ)" else "แรม $kham ค่ำ (โดยประมาณ)"
        return MoonInfo(age, illum, waxing, thai)
    }
}
