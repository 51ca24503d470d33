/*
 * Runs a standalone pass/fail self-test of tile maths and the tile pyramid builder, with no test
 * framework. Each check builds a UTM transform through GeoRef, compares TileMath or
 * TilePyramidBuilder results with a direct calculation, and reports through ok(). ok() adds to the
 * shared fails counter, and main prints the total at the end.
 */
package com.r9.fieldmap

/** ตรวจคณิตทิลและตัวสร้างพีระมิดทิลด้วย JVM ธรรมดา พิมพ์ PASS/FAIL ทีละข้อ */
object PyramidCheck {
    /**
     * Counts failed checks across every run block; it is read only by the final summary line.
     */
    private var fails = 0
    private fun ok(label: String, cond: Boolean) {
        println((if (cond) "PASS " else "FAIL ") + label)
        if (!cond) fails++
    }

    /** แถวแบบ osmdroid: 2^z - y - 1 เป็นข้อความ */
    private fun osmdroidRowArg(z: Int, yXyz: Int): String =
        (Math.pow(2.0, z.toDouble()) - yXyz - 1.0).toString()

    // helper: สร้าง transform แบบ UTM (WGS84 / UTM north ผ่าน GeoRef จริง)
    private fun utmTransform(zone: Int, scaleM: Double, tieE: Double, tieN: Double): GeoRef.Transform {
        // Adds the zone to 32600 to get the WGS 84 / UTM north EPSG code, so zone 47 gives 32647.
        val epsg = 32600 + zone
        // Holds a GeoTIFF key directory: a header of four values, then three four-value entries,
        // with the last entry carrying the EPSG code.
        val keys = listOf(1, 1, 0, 3, 1024, 0, 1, 1,
            1025, 0, 1, 1, 3072, 0, 1, epsg)
        // map CS: scale + tiepoint ที่ pixel (0,0)
        val scale = doubleArrayOf(scaleM, scaleM, 0.0)
        val tie = doubleArrayOf(0.0, 0.0, 0.0, tieE, tieN, 0.0)
        // The !! turns a null transform into an exception, which fails the whole run instead of a
        // single check.
        return GeoRef.transform(scale, tie, null, keys)!!
    }

    /**
     * Exposes main as a real static method, so a plain JVM launcher can start it.
     */
    @JvmStatic
    @Throws(GeoRef.UnsupportedCrs::class)
    fun main(args: Array<String>) {
        // (1) TMS กลับแถว == แถวแบบ osmdroid (z18 y=100 → row=262043)
        ok("osmdroid row z18 y100 = 262043.0", osmdroidRowArg(18, 100) == "262043.0")
        ok("TileMath.xyzYToTms ตรงกับ osmdroid", TileMath.xyzYToTms(100, 18) == 262043)
        // ทุกซูม/แถว: สูตร TMS เดียวกันและ roundtrip
        var allGood = true
        for (z in 0..20) {
            // Tests the first row, the second row and the last row (2^z − 1); at z = 0 all three
            // are row 0.
            for (y in intArrayOf(0, 1, (1 shl z) - 1)) {
                // Truncating the double to an int is exact here, because the formula gives whole
                // numbers.
                if (osmdroidRowArg(z, y).toDouble().toInt() != TileMath.xyzYToTms(y, z)) allGood = false
                // Converting to TMS and back must return the original XYZ row.
                if (TileMath.tmsYToXyz(TileMath.xyzYToTms(y, z), z) != y) allGood = false
            }
        }
        ok("TMS ตรงกับ osmdroid ทุกซูม + สมมาตร", allGood)

        // (2) pixel-centre round-trip: lon/lat ของกลางพิกเซลกลับมาเป็นพิกเซลเดิม (+0.5)
        run {
            val z = 16; val tx = 12345; val ty = 6789; val i = 137; val j = 42
            val lon = TileMath.pixelCentreLon(z, tx, i)
            val lat = TileMath.pixelCentreLat(z, ty, j)
            val px = TileMath.lonToPx(lon, z); val py = TileMath.latToPy(lat, z)
            // Expected centre for column 137 of tile 12345: 12345·256 + 137 + 0.5 = 3160457.5.
            ok("pixel centre round-trip (+0.5)",
                Math.abs(px - (tx * 256.0 + i + 0.5)) < 1e-6 &&
                    Math.abs(py - (ty * 256.0 + j + 0.5)) < 1e-6)
        }

        // (3) control grid 17×17 ≈ transform ตรง < 0.02 px
        run {
            val tf = utmTransform(47, 1.0, 663000.0, 900000.0)
            val z = 18
            val ref = tf.pixelToWgs(2000.0, 2000.0)
            val tx = (TileMath.lonToPx(ref.lon, z) / 256.0).toInt()
            val ty = (TileMath.latToPy(ref.lat, z) / 256.0).toInt()
            val gx = DoubleArray(TilePyramidBuilder.GRID * TilePyramidBuilder.GRID)
            val gy = DoubleArray(gx.size)
            // Fills gx/gy with image-pixel positions at control points for tile (tx, ty), which
            // gridSample later interpolates.
            TilePyramidBuilder.buildGrid(tf, z, tx, ty, gx, gy)
            val sp = DoubleArray(2)
            var maxErr = 0.0
            // Samples 36 pixels, covering both tile edges (0 and 255) and scattered interior
            // points.
            for (j in intArrayOf(0, 7, 63, 128, 200, 255)) for (i in intArrayOf(0, 3, 61, 130, 199, 255)) {
                TilePyramidBuilder.gridSample(gx, gy, i, j, sp)
                val exact = tf.wgsToPixel(TileMath.pixelCentreLat(z, ty, j), TileMath.pixelCentreLon(z, tx, i))
                // Keeps the largest Euclidean distance between the interpolated image pixel and
                // the exact one.
                maxErr = Math.max(maxErr, Math.hypot(exact[0] - sp[0], exact[1] - sp[1]))
            }
            ok("control grid แม่น < 0.02 px (err=${"%.5f".format(maxErr)})", maxErr < 0.02)
        }

        // (4) แถบที่ต้องอ่านสำหรับแถวทิลหนึ่งแถว: ครอบทุกมุมทิล
        run {
            val tf = utmTransform(47, 1.0, 780000.0, 1660000.0) // 1 ม./px
            val z = TileMath.maxZoomFor(1.0, 15.0)
            // ทิลที่มีจุดอ้างอิงอยู่
            val ref = tf.pixelToWgs(2000.0, 2000.0)
            val tyC = (TileMath.latToPy(ref.lat, z) / 256.0).toInt()
            val txC = (TileMath.lonToPx(ref.lon, z) / 256.0).toInt()
            // Requests the band for one tile row that spans 16 tiles, txC through txC + 15.
            val band = TilePyramidBuilder.bandFor(tf, z, tyC, txC, txC + 15,
                100_000, 100_000, 2)
            ok("bandFor คืนค่าได้", band != null)
            if (band != null) {
                // ความสูงพิกเซลของแถวทิลหนึ่งแถวเมื่อคิดจากละติจูดอย่างเดียว (ที่ลองจิจูดจุดอ้างอิง)
                val topLat = TileMath.pyToLat(tyC * 256.0, z)
                val botLat = TileMath.pyToLat((tyC + 1) * 256.0, z)
                // Takes the image-row distance between the row's top and bottom latitudes,
                // measured only at the reference longitude.
                val rowSpanTrue = Math.abs(
                    tf.wgsToPixel(topLat, ref.lon)[1] - tf.wgsToPixel(botLat, ref.lon)[1])
                ok("แถบกว้างกว่าคิดจากละติจูดอย่างเดียว (${band.rows} > ${rowSpanTrue.toInt()})",
                    band.rows > rowSpanTrue)
                // มุมพิกเซลของทิลซ้ายสุด/ขวาสุดต้องอยู่ในขอบแถบ (เผื่อ 2 px)
                var inside = true
                // Checks 8 corner pixel centres: 2 edge tiles × top/bottom × left/right.
                for (tx in listOf(txC, txC + 15)) for (jj in listOf(0, 255)) for (ii in listOf(0, 255)) {
                    val lat = TileMath.pixelCentreLat(z, tyC, jj)
                    val lon = TileMath.pixelCentreLon(z, tx, ii)
                    val o = tf.wgsToPixel(lat, lon)
                    // Index 1 is the image row, checked against r0/r1; index 0 is the column,
                    // checked against c0/c1; both allow a 2-pixel slack.
                    if (o[1] < band.r0 - 2 || o[1] > band.r1 + 2 || o[0] < band.c0 - 2 || o[0] > band.c1 + 2)
                        inside = false
                }
                ok("ทุกมุมไทล์อยู่ในแถบที่อ่าน", inside)
            }
        }

        // (5) บล็อกทิลนอกภาพคืน null
        run {
            val tf = utmTransform(47, 1.0, 663000.0, 900000.0)
            // Tile row 0 at zoom 10 lies at the top of the map, far north of an image with
            // northing 900000, so no band should exist.
            val band = TilePyramidBuilder.bandFor(tf, 10, 0, 0, 3, 5000, 5000, 2)
            ok("บล็อกนอกภาพคืน null", band == null)
        }

        // (6) maxZoom จากขนาดภาพ 8000×6000 ที่ 2 ม./px: ไม่หยาบกว่าภาพ, ใกล้แบบเมตร, skew ต่ำ
        run {
            val tf = utmTransform(47, 2.0, 663000.0, 775000.0)
            val w = 8000; val h = 6000
            // Corners are given in the order top-left, top-right, bottom-right, bottom-left.
            val c = arrayOf(tf.pixelToWgs(0.0, 0.0), tf.pixelToWgs(w.toDouble(), 0.0),
                tf.pixelToWgs(w.toDouble(), h.toDouble()), tf.pixelToWgs(0.0, h.toDouble()))
            val zoomed = TileMath.maxZoomForSpan(w, h, c)
            val latC = c[0].lat
            // Measures the output resolution at the top-left corner's latitude.
            val outRes = TileMath.resolution(zoomed.maxZoom, latC)
            ok("maxZoom เป็นการขยาย (res ${"%.3f".format(outRes)} <= 2.0)",
                outRes <= 2.0 + 1e-9)
            val zMetric = TileMath.maxZoomFor(2.0, latC)
            ok("zoom แบบ span ตรงกับแบบเมตร (${zoomed.maxZoom} vs $zMetric)",
                Math.abs(zoomed.maxZoom - zMetric) <= 1)
            ok("skew ต่ำ (พิกเซลจัตุรัส) = " + "%.4f".format(zoomed.skew), zoomed.skew < 0.05)
        }

        // Prints the count of failed checks, or ALL PASS when the count is zero.
        println(if (fails == 0) "ALL PASS" else "${fails} FAILURES")
    }
}
