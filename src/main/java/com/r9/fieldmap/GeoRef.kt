/*
 * Turns GeoTIFF georeferencing tags into a Transform that maps pixel positions to WGS84 lat/lon
 * and back. transform() reads model type, geographic code and projected code from the geokey
 * directory, and returns null when there is neither a scale/tie pair nor a 16-value matrix.
 * Transform goes pixel→model through the matrix or tie/scale, then model→WGS84 according to the
 * CRS codes; the reverse path mirrors this. corners() sends the four image corners through
 * pixelToWgs and throws UnsupportedCrs when any result falls outside ±85 latitude or ±180
 * longitude.
 */
package com.r9.fieldmap

/**
 * อ่าน geo-reference จาก GeoTIFF (model pixel scale, tie point, model transformation, geokey directory)
 * แล้วแปลงพิกัดพิกเซล↔lat/lon รองรับ UTM (WGS84 + Indian 1975/Everest) และระบบพิกัด Indian 1975 geographic
 * → แปลงเป็น WGS84
 */
object GeoRef {

    /**
     * The matrix is used when it has at least 16 values; otherwise tie and scale must both be
     * non-null, or the !! calls throw.
     */
    class Transform(
        private val trans: DoubleArray?, private val tie: DoubleArray?, private val scale: DoubleArray?,
        val projCode: Int, val geogCode: Int, val modelType: Int,
    ) {
        private val hasTrans = trans != null && trans.size >= 16
        /**
         * Examples: 32647 gives zone 47 north, 32747 gives zone 47 south, and 24047 gives zone 47
         * on Everest.
         */
        val utmZone = when {
            projCode in 32601..32660 -> projCode - 32600
            projCode in 32701..32760 -> projCode - 32700
            projCode in 24046..24048 -> projCode - 24000
            else -> 0
        }
        /**
         * This is true for every code outside 327xx, including the Everest codes and 0.
         */
        private val utmNorth = projCode !in 32701..32760
        private val everest = projCode in 24046..24048
        private val indianGeographic = projCode == 0 && geogCode == 4240  // Indian 1975 geographic → WGS84

        fun pixToModel(px: Double, py: Double): DoubleArray = if (hasTrans) {
            val t = trans!!
            // Reads the row-major 4x4 matrix elements 0,1,3 and 4,5,7 and ignores z.
            doubleArrayOf(t[0] * px + t[1] * py + t[3], t[4] * px + t[5] * py + t[7])
        } else {
            val tp = tie!!; val sc = scale!!
            // Subtracts for y because pixel rows grow downward while northing grows upward; tie
            // (0,0,0,500000,1600000) with scale 30 maps pixel (10,10) to (500300, 1599700).
            doubleArrayOf(tp[3] + (px - tp[0]) * sc[0], tp[4] - (py - tp[1]) * sc[1])
        }
        @Throws(UnsupportedCrs::class)
        fun modelToPix(mx: Double, my: Double): DoubleArray {
            if (hasTrans) {
                val t = trans!!
                val a = t[0]; val b = t[1]; val tx = t[3]; val c = t[4]; val d = t[5]; val ty = t[7]
                // Inverts only the 2x2 linear part; a zero determinant has no inverse.
                val det = a * d - b * c
                if (det == 0.0) throw UnsupportedCrs("เมทริกซ์พิกัดของไฟล์ผิดปกติ (det=0)")
                val dx = mx - tx; val dy = my - ty
                return doubleArrayOf((d * dx - b * dy) / det, (-c * dx + a * dy) / det)
            }
            val tp = tie!!; val sc = scale!!
            return doubleArrayOf(tp[0] + (mx - tp[3]) / sc[0], tp[1] + (tp[4] - my) / sc[1])
        }
        @Throws(UnsupportedCrs::class)
        fun modelToWgs(x: Double, y: Double): CoordUtil.LL = when {
            utmZone > 0 && !everest -> CoordUtil.fromUtm(CoordUtil.Utm(utmZone, utmNorth, x, y))
            // Always treats the zone as northern, then shifts the Indian 1975 result to WGS84.
            utmZone > 0 && everest -> { val w = CoordUtil.fromUtm(CoordUtil.Utm(utmZone, true, x, y), CoordUtil.EVEREST); CoordUtil.indianToWgs(w.lat, w.lon) }
            // Geographic model x holds longitude and y holds latitude, so the arguments are
            // swapped into lat,lon order.
            indianGeographic -> CoordUtil.indianToWgs(y, x)
            // In GeoTIFF, model type 1 means projected; with no projected code, any other type is
            // read as plain degrees.
            projCode == 0 && modelType != 1 -> CoordUtil.LL(y, x)
            else -> throw UnsupportedCrs("ระบบพิกัดของไฟล์ (EPSG:$projCode) ยังไม่รองรับ — รองรับ UTM WGS84 (326xx/327xx), Indian 1975 (2404x), lat/lon (4326/4240)")
        }
        @Throws(UnsupportedCrs::class)
        fun wgsToModel(lat: Double, lon: Double): DoubleArray = when {
            utmZone > 0 && !everest -> { val u = CoordUtil.toUtm(lat, lon, CoordUtil.WGS84, utmZone); doubleArrayOf(u.e, u.n) }
            utmZone > 0 && everest -> { val ind = CoordUtil.wgsToIndian(lat, lon); val u = CoordUtil.toUtm(ind.lat, ind.lon, CoordUtil.EVEREST, utmZone); doubleArrayOf(u.e, u.n) }
            indianGeographic -> { val ind = CoordUtil.wgsToIndian(lat, lon); doubleArrayOf(ind.lon, ind.lat) }
            projCode == 0 && modelType != 1 -> doubleArrayOf(lon, lat)
            else -> throw UnsupportedCrs("ระบบพิกัดของไฟล์ (EPSG:$projCode) ยังไม่รองรับ")
        }
        @Throws(UnsupportedCrs::class)
        fun pixelToWgs(px: Double, py: Double): CoordUtil.LL { val m = pixToModel(px, py); return modelToWgs(m[0], m[1]) }
        @Throws(UnsupportedCrs::class)
        fun wgsToPixel(lat: Double, lon: Double): DoubleArray { val m = wgsToModel(lat, lon); return modelToPix(m[0], m[1]) }
    }

    /** parse จาก GeoTIFF tags; คืน null ถ้าไฟล์ไม่มี geo-reference */
    fun transform(scale: DoubleArray?, tie: DoubleArray?, trans: DoubleArray?, geoKeys: List<Int>?): Transform? {
        val hasGeo = (scale != null && scale.size >= 2 && tie != null && tie.size >= 6) || (trans != null && trans.size >= 16)
        if (!hasGeo) return null
        var projCode = 0; var geogCode = 0; var modelType = 0
        if (geoKeys != null && geoKeys.size >= 4) {
            // header: 4 ค่าแรก (ค่าที่ index 3 = จำนวน key) ตามด้วย key ละ 4 ค่า
            val n = geoKeys[3]
            for (d in 0 until n) {
                val o = 4 + 4 * d
                // Stops early if the directory holds fewer entries than its declared count.
                if (o + 3 >= geoKeys.size) break
                val id = geoKeys[o]; val loc = geoKeys[o + 1]; val v = geoKeys[o + 3]
                // A nonzero location means the value lives in another tag, so only inline values
                // are read.
                if (loc != 0) continue
                when (id) {
                    // 1024, 2048 and 3072 are the GeoTIFF model-type, geographic-type and
                    // projected-CS-type keys.
                    1024 -> modelType = v
                    2048 -> geogCode = v
                    3072 -> projCode = v
                }
            }
        }
        return Transform(trans, tie, scale, projCode, geogCode, modelType)
    }

    /** มุมภาพทั้ง 4 (ลำดับ NW NE SE SW) เป็น LL — กัน NaN/พิกัดเพี้ยนตก */
    @Throws(UnsupportedCrs::class)
    fun corners(w: Int, h: Int, scale: DoubleArray?, tie: DoubleArray?, trans: DoubleArray?, geoKeys: List<Int>?): Array<CoordUtil.LL>? {
        val t = transform(scale, tie, trans, geoKeys) ?: return null
        // Uses w and h rather than w-1 and h-1, so the outer edges of the last pixels are
        // included.
        val out = arrayOf(
            t.pixelToWgs(0.0, 0.0), t.pixelToWgs(w.toDouble(), 0.0),
            t.pixelToWgs(w.toDouble(), h.toDouble()), t.pixelToWgs(0.0, h.toDouble()),
        )
        for (p in out) {
            if (p.lat !in -85.0..85.0 || p.lon !in -180.0..180.0) {
                throw UnsupportedCrs("พิกัดที่คำนวณได้อยู่นอกช่วงปกติ — ระบบพิกัดอาจไม่ตรงกับที่ระบุ")
            }
        }
        return out
    }

    class UnsupportedCrs(msg: String) : Exception(msg)
}
