package com.r9.fieldmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Stitch + pyramid generation, run on the device.
 *
 * The georeferenced source is far too large for one in-memory bitmap, so this
 * works from the [StreamingGeoTiff.Src] band-reader:
 *  • [plan]: derive the max zoom from the file's own resolution, the zoom
 *    floor from the tile count, and bail early on oversized sets.
 *  • [buildMaxZoom]: per max-zoom tile, a [GRID]×[GRID] grid of transformed
 *    points, bilinear interpolation between the nodes, source pixel lookup.
 *  • [buildParents]: each lower zoom from its four children by 2×2 averaging.
 *
 * Memory is bounded by the band budget, not by file size. Tiles are 256²
 * ARGB pixel arrays handed to [MbTilesWriter].
 */
object TilePyramidBuilder {

    /** Largest source band read at once, in pixels. */
    private const val BAND_BUDGET = 12L shl 20   // 12 Mi source-band ints
    const val GRID = 17                          // 17×17 grid lines = 16×16 cells
    const val GRID_STEP = 16                     // tile pixels between grid lines

    class TooBig(msg: String) : Exception(msg)

    class Plan(
        val west: Double, val south: Double, val east: Double, val north: Double,
        val minZoom: Int, val maxZoom: Int,
        val tilesAtMax: Long, val tilesTotal: Long,
        val lineArt: Boolean,
        val skew: Double,
        val zNative: Double,
        val warnings: List<String>
    ) { val estBytes: Long get() = tilesTotal * (if (lineArt) 65_536L else 22_528L) }

    /**
     * extraZoom: 0 = balanced map, +1 = high-detail survey.
     * maxZoomCap caps how deep we go.
     */
    @Throws(TooBig::class)
    fun plan(src: StreamingGeoTiff.Src, extraZoom: Int = 0, maxZoomCap: Int = 21): Plan {
        val c = src.corners
        // The bounding box uses the outer extremes of the four corners, so a rotated footprint
        // still fits inside it. The order of c[0..3] is taken to be NW, NE, SE, SW.
        val west = minOf(c[0].lon, c[3].lon)
        val east = maxOf(c[1].lon, c[2].lon)
        val north = maxOf(c[0].lat, c[1].lat)
        val south = minOf(c[2].lat, c[3].lat)
        if (east <= west || north <= south) {
            throw TooBig("กรอบพิกัดของไฟล์ผิดปกติ")
        }
        // Web Mercator tiles stop at ±85.05112878° latitude, and any corner beyond that has no
        // tile row.
        c.forEach { if (it.lat > TileMath.MAX_LAT || it.lat < -TileMath.MAX_LAT)
            throw TooBig("พิกัดอยู่นอกช่วงที่แผนที่ Mercator รองรับ (±85°)") }

        // 1) Native max zoom straight from the file's own resolution.
        val zp = TileMath.maxZoomForSpan(src.w, src.h, c, maxZoomCap)
        var maxZoom = (zp.maxZoom + extraZoom).coerceIn(0, maxZoomCap)
        var tilesAtMax = TileMath.tileCount(west, south, east, north, maxZoom)
        val warnings = mutableListOf<String>()

        // Too many tiles at the balanced setting: fall back to the native zoom
        // and tell the user how to keep full detail.
        if (extraZoom == 0 && tilesAtMax > 120_000L && maxZoom > 0) {
            maxZoom = floor(zp.zNative).toInt().coerceIn(0, maxZoomCap)
            tilesAtMax = TileMath.tileCount(west, south, east, north, maxZoom)
            warnings += "ไฟล์ใหญ่มาก — ลดระดับซูมสูงสุดลง 1 ขั้น (เลือก \"ละเอียดสูง\" เพื่อคงรายละเอียดเต็ม)"
        }
        if (zp.skew > 0.15) {
            warnings += "สัดส่วนพิกเซลไม่เท่ากันในแนวตั้ง/นอน (%.2f) — ระบบพิกัดในไฟล์อาจไม่ตรง".format(zp.skew)
        }
        if (src.compression == 5) {
            warnings += "ไฟล์บีบอัดแบบ LZW — ช้ากว่า Deflate ราว 5 เท่า"
        }

        // 2) Zoom floor: drop levels until the area fits in at most 2 tiles.
        //    minZoom ≤ maxZoom by construction.
        var minZoom = maxZoom
        // Step the floor down while each level still has a tile, and stop at the first level that
        // needs 2 tiles or fewer. With maxZoom = 0 the loop does not run and minZoom = 0.
        while (minZoom > 0 && TileMath.tileCount(west, south, east, north, minZoom - 1) >= 1) {
            minZoom--
            if (TileMath.tileCount(west, south, east, north, minZoom) <= 2) break
        }
        var total = 0L
        for (z in minZoom..maxZoom) total += TileMath.tileCount(west, south, east, north, z)

        // Over 1.5 M tiles for all levels is refused before any work starts.
        if (total > 1_500_000L) {
            throw TooBig(
                "ไฟล์นี้ต้องสร้างไทล์ $total ชิ้น มากเกินกว่าจะทำบนมือถือ — ย่อไฟล์/ตัดเฉพาะพื้นที่ที่ใช้ หรือเลือก \"มาตรฐาน\"\n" +
                "(gdal_translate -outsize 50% 50% -co COMPRESS=DEFLATE in.tif out.tif)"
            )
        }
        if (total > 250_000L) {
            warnings += "ไทล์รวม $total ชิ้น — ใช้เวลานาน ควรเสียบสายชาร์จและเปิดจอค้าง"
        }
        return Plan(west, south, east, north, minZoom, maxZoom, tilesAtMax, total,
            src.lineArt, zp.skew, zp.zNative, warnings)
    }

    // ---- per-tile piecewise-linear WGS84→source-pixel mapping ----

    /** Inclusive source band [r0..r1, c0..c1] covering tiles txFrom..txTo of
     *  row `ty` at z, probed at 9 longitudes along the top and bottom edges,
     *  plus `pad` pixels of margin. Null = off the image. */
    class Band(val r0: Int, val r1: Int, val c0: Int, val c1: Int) {
        val rows get() = r1 - r0 + 1
        val cols get() = c1 - c0 + 1
        val size: Long get() = rows.toLong() * cols
    }

    fun bandFor(tf: GeoRef.Transform, z: Int, ty: Int, txFrom: Int, txTo: Int,
                srcW: Int, srcH: Int, pad: Int = 2): Band? {
        val latN = TileMath.pyToLat(ty * 256.0, z)
        val latS = TileMath.pyToLat((ty + 1) * 256.0, z)
        val lonWest = TileMath.pxToLon(txFrom * 256.0, z)
        val lonEast = TileMath.pxToLon((txTo + 1) * 256.0, z)
        var minR = Double.MAX_VALUE; var maxR = -Double.MAX_VALUE
        var minC = Double.MAX_VALUE; var maxC = -Double.MAX_VALUE
        val n = 9
        for (k in 0 until n) {
            val lon = lonWest + (lonEast - lonWest) * k / (n - 1)
            for (lat in doubleArrayOf(latN, latS)) {
                // A point the transform rejects or maps to NaN is skipped. If every probe fails,
                // the band is null.
                val p = try { tf.wgsToPixel(lat, lon) } catch (e: Exception) { continue }
                if (p[0].isNaN() || p[1].isNaN()) continue
                minC = minOf(minC, p[0]); maxC = maxOf(maxC, p[0])
                minR = minOf(minR, p[1]); maxR = maxOf(maxR, p[1])
            }
        }
        if (minC == Double.MAX_VALUE) return null
        // Round outward and add pad pixels, then clip to the image below. A band wholly outside
        // the image returns null.
        val r0 = floor(minR).toInt() - pad; val r1 = ceil(maxR).toInt() + pad
        val c0 = floor(minC).toInt() - pad; val c1 = ceil(maxC).toInt() + pad
        if (r1 < 0 || c1 < 0 || r0 > srcH - 1 || c0 > srcW - 1) return null
        return Band(r0.coerceAtLeast(0), r1.coerceAtMost(srcH - 1),
            c0.coerceAtLeast(0), c1.coerceAtMost(srcW - 1))
    }

    /** Source (x, y) per grid node for tile (tx,ty): 16px pixel steps
     *  with the true WGS84→pixel transform at each lat/lon node; NaN where it
     *  fails. One reusable buffer pair — 289 transform calls per tile. */
    fun buildGrid(tf: GeoRef.Transform, z: Int, tx: Int, ty: Int,
                  gx: DoubleArray, gy: DoubleArray) {
        for (kj in 0 until GRID) {
            // Nodes sit every 16 tile pixels, 0..256, so the last line lies on the next tile's
            // edge, with 17 lines per axis.
            val lat = TileMath.pixelCentreLat(z, ty, kj * GRID_STEP)
            for (ki in 0 until GRID) {
                val lon = TileMath.pixelCentreLon(z, tx, ki * GRID_STEP)
                val i = kj * GRID + ki
                try {
                    val p = tf.wgsToPixel(lat, lon)
                    gx[i] = p[0]; gy[i] = p[1]
                } catch (e: Exception) { gx[i] = Double.NaN; gy[i] = Double.NaN }
            }
        }
    }

    /** Bilinear position for tile pixel (i, j) → (srcX,srcY) written to `out`.
     *  out[0] = srcX, out[1] = srcY. */
    fun gridSample(gx: DoubleArray, gy: DoubleArray, i: Int, j: Int, out: DoubleArray) {
        // Grid cell of the pixel, plus its fractional place in that cell; e.g. i=37 → ki=2,
        // fi=5/16=0.3125. i=255 → ki=15, so ki+1 = 16 stays within the 17 grid lines.
        val ki = i / GRID_STEP; val kj = j / GRID_STEP
        val fi = (i % GRID_STEP) / GRID_STEP.toDouble(); val fj = (j % GRID_STEP) / GRID_STEP.toDouble()
        // Corner indices in the row-major GRID×GRID node arrays: i10 is one node to the right, i01
        // one grid row down.
        val i00 = kj * GRID + ki; val i10 = i00 + 1; val i01 = i00 + GRID; val i11 = i01 + 1
        // A NaN from a failed node spreads through the blend; the caller leaves such pixels transparent.
        out[0] = (gx[i00] * (1 - fi) + gx[i10] * fi) * (1 - fj) +
                 (gx[i01] * (1 - fi) + gx[i11] * fi) * fj
        out[1] = (gy[i00] * (1 - fi) + gy[i10] * fi) * (1 - fj) +
                 (gy[i01] * (1 - fi) + gy[i11] * fi) * fj
    }

    // ---- max zoom, sampled from the source ----

    @Throws(StreamingGeoTiff.UnsupportedTiff::class, TooBig::class, IOException::class)
    fun buildMaxZoom(
        src: StreamingGeoTiff.Src, plan: Plan, writer: MbTilesWriter,
        startTileRow: Int,
        progress: (done: Long, total: Long, phase: String) -> Unit,
        cancel: () -> Boolean
    ): Boolean {
        val z = plan.maxZoom
        val tf = src.georef
        val range = TileMath.tileRange(plan.west, plan.south, plan.east, plan.north, z)
        val x0 = range[0]; val y0 = range[1]; val x1 = range[2]; val y1 = range[3]
        val gx = DoubleArray(GRID * GRID); val gy = DoubleArray(GRID * GRID)
        val px = IntArray(256 * 256)
        val bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        val buf = ByteArrayOutputStream(65_536) // reused across tiles
        val sample = DoubleArray(2)
        var done = 0L
        var band: IntArray? = null
        val total = plan.tilesTotal

        // startTileRow lets a run resume at a later row; done then counts only tiles from that row
        // onward.
        var ty = maxOf(y0, startTileRow)
        while (ty <= y1) {
            if (cancel()) return false
            var tx = x0
            while (tx <= x1) {
                // Block of up to 8 tiles of this row served by ONE band read;
                // halve the block until its source band fits the budget.
                var blk = 8
                var runBand: Band? = null
                // Halve the block (8→4→2→1) until the band fits. If even one tile is too big, blk
                // ends at 0, txTo becomes tx-1 and the check below throws.
                while (blk >= 1) {
                    val blockEnd = minOf(tx + blk - 1, x1)
                    runBand = bandFor(tf, z, ty, tx, blockEnd, src.w, src.h)
                    // A null band means the whole block misses the image, so there is no need to
                    // try smaller blocks.
                    if (runBand == null || runBand.size <= BAND_BUDGET) break
                    blk /= 2
                }
                val txTo = minOf(tx + blk - 1, x1)
                val rb = runBand
                if (rb == null) {
                    // Entire block off the footprint → transparent, not written.
                    done += (txTo - tx + 1).toLong(); tx = txTo + 1; continue
                }
                if (rb.size > BAND_BUDGET) {
                    throw TooBig("ภาพเอียงมากเกินไป — export ใหม่แบบ north-up ก่อนนำเข้า")
                }
                // The band buffer only grows and is reused across blocks, so it may be longer than
                // rb.size. Indexing uses bw from this band.
                if (band == null || band.size < rb.size.toInt()) band = IntArray(rb.size.toInt())
                val band0 = band
                src.readBand(rb.r0, rb.r1, rb.c0, rb.c1, band0)
                val bc0 = rb.c0; val bc1 = rb.c1; val br0 = rb.r0; val br1 = rb.r1
                val bw = rb.cols
                var t = tx
                while (t <= txTo) {
                    // Grid of transformed points per tile (289 transform
                    // calls), bilinear in between.
                    buildGrid(tf, z, t, ty, gx, gy)
                    px.fill(0)
                    for (j in 0..255) for (i in 0..255) {
                        gridSample(gx, gy, i, j, sample)
                        if (sample[0].isNaN() || sample[1].isNaN()) continue
                        val sxi = floor(sample[0]).toInt()
                        val syi = floor(sample[1]).toInt()
                        // Samples outside the band read are left transparent. The band comes from
                        // edge probes only, so it may not cover every sample.
                        if (sxi < bc0 || sxi > bc1 || syi < br0 || syi > br1) continue
                        if (sxi < 0 || syi < 0 || sxi >= src.w || syi >= src.h) continue
                        // source pixel containing the sample point
                        px[j * 256 + i] = band0[(syi - br0) * bw + (sxi - bc0)]
                    }
                    writer.putBitmap(z, t, ty, px, bmp, plan.lineArt, buf)
                    done++
                    t++
                }
                tx = txTo + 1
            }
            // Flushing once per row with a "z/nextRow" marker ties what is committed to the row
            // where a resumed run starts.
            writer.flush("$z/${ty + 1}")
            progress(done, total, "สร้างไทล์ระดับ $z — แถว ${ty - y0 + 1}/${y1 - y0 + 1}")
            ty++
        }
        // The bitmap is recycled only on the normal path. An early return on cancel leaves
        // recycling to GC.
        bmp.recycle()
        return true
    }

    // ---- parent zooms, bottom-up from the max zoom ----

    fun buildParents(
        plan: Plan, writer: MbTilesWriter, doneStart: Long,
        progress: (done: Long, total: Long, phase: String) -> Unit,
        cancel: () -> Boolean
    ): Boolean {
        var done = doneStart
        val px = IntArray(256 * 256)
        val child = IntArray(256 * 256)
        val bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        val buf = ByteArrayOutputStream(65_536)
        var z = plan.maxZoom - 1
        while (z >= plan.minZoom) {
            if (cancel()) return false
            val r = TileMath.tileRange(plan.west, plan.south, plan.east, plan.north, z)
            var ty = r[1]
            while (ty <= r[3]) {
                if (cancel()) return false
                var tx = r[0]
                while (tx <= r[2]) {
                    px.fill(0)
                    var any = false
                    for (q in 0..3) {
                        val dx = q and 1; val dy = (q shr 1) and 1
                        // Children are at (2tx+dx, 2ty+dy) one zoom deeper. A missing child leaves
                        // its quadrant transparent.
                        val blob = writer.getTile(z + 1, tx * 2 + dx, ty * 2 + dy) ?: continue
                        // Decode the child; undecodable or odd-sized ones are skipped.
                        val cb = try { BitmapFactory.decodeByteArray(blob, 0, blob.size) }
                                 catch (e: Exception) { null } ?: continue
                        // Only 256² children fit the fixed 128×128 quadrant loop. Any other size
                        // is skipped.
                        if (cb.width != 256 || cb.height != 256) { cb.recycle(); continue }
                        cb.getPixels(child, 0, 256, 0, 0, 256, 256)
                        cb.recycle()
                        any = true
                        // 2×2 alpha-weighted average, so transparent pixels
                        // don't darken the edges.
                        for (j in 0 until 128) for (i in 0 until 128) {
                            var sa = 0; var sr = 0; var sg = 0; var sb = 0
                            for (n in 0..3) {
                                // n picks the 2×2 source cell in order: bit 0 is the x offset, bit
                                // 1 is the y offset.
                                val cx = i * 2 + (n and 1); val cy = j * 2 + ((n shr 1) and 1)
                                val c = child[cy * 256 + cx]
                                val a = c ushr 24
                                if (a == 0) continue
                                sa += a
                                sr += ((c shr 16) and 0xFF) * a
                                sg += ((c shr 8) and 0xFF) * a
                                sb += (c and 0xFF) * a
                            }
                            if (sa == 0) continue
                            // Each of the four child pixels counts as 0 when transparent, so the
                            // alpha is their sum over 4, rounded; e.g. alphas 255,255,0,0 →
                            // (510+2)/4 = 128. The colour is divided by the alpha sum instead, so
                            // it stays at the opaque pixels' colour.
                            val oa = (sa + 2) / 4; val orr = sr / sa; val og = sg / sa; val ob = sb / sa
                            // Child q lands in the parent quadrant at (dx·128, dy·128), so four
                            // 256² children fill one 256² parent at half size.
                            px[(dy * 128 + j) * 256 + (dx * 128 + i)] =
                                (oa shl 24) or (orr shl 16) or (og shl 8) or ob
                        }
                    }
                    // A parent with no decodable child is not written, but it still counts toward
                    // progress, so done keeps pace with tilesTotal.
                    if (any) writer.putBitmap(z, tx, ty, px, bmp, plan.lineArt, buf)
                    done++
                    tx++
                }
                writer.flush("$z/${ty + 1}")
                ty++
            }
            progress(done, plan.tilesTotal, "ย่อระดับซูม $z")
            z--
        }
        bmp.recycle()
        return true
    }
}
