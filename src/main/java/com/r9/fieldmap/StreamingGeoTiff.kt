/*
 * Reads a classic TIFF or BigTIFF lazily. openSource parses the header, the first IFD and the geo
 * tags, and rejects layouts the reader cannot handle. It then returns a Src that keeps the file
 * open. Src.readBand maps a requested pixel rectangle onto strips or tiles and decodes only those
 * blocks, keeping decoded blocks in a byte-capped access-order cache. It turns each sample into an
 * opaque ARGB int through pixel. parse builds a downsampled Bitmap by pulling one source row per
 * output row, and closes the Src with use.
 */
package com.r9.fieldmap

import android.graphics.Bitmap
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import kotlin.math.ceil
import kotlin.math.min
import mil.nga.tiff.compression.CompressionDecoder
import mil.nga.tiff.compression.DeflateCompression
import mil.nga.tiff.compression.LZWCompression
import mil.nga.tiff.compression.PackbitsCompression

/**
 * ตัวอ่าน GeoTIFF แบบ streaming — อ่านดิสก์เฉพาะ strip/tile ที่ผู้ใช้แตะ ไม่ decode ทั้งไฟล์เป็น Bitmap
 * รูปแบบที่ไม่รองรับ → UnsupportedTiff
 */
object StreamingGeoTiff {

    /**
     * UnsupportedTiff marks a well-formed file whose layout or encoding is not handled; BadTiff
     * marks missing or inconsistent structure.
     */
    class UnsupportedTiff(msg: String) : Exception(msg)
    class BadTiff(msg: String) : Exception(msg)

    /**
     * Applies to the compressed byte count of one strip or tile; a larger count throws
     * UnsupportedTiff before any buffer is allocated.
     */
    private const val MAX_BLOCK = 96 * 1024 * 1024    // กัน strip/tile ที่บีบอัดมาใหญ่ผิดปกติ
    /**
     * Total size of decoded blocks kept in Src's cache; eviction always keeps the newest block,
     * even if that one block alone is over the cap.
     */
    private const val LRU_CAP = 48L * 1024 * 1024      // เพดาน cache block ที่ถอดแล้ว

    /**
     * scale is the smallest whole factor that brings the longer side to maxDim or below. For
     * example, 6000x4000 with maxDim 2600 gives ceil(2.31) = 3, so the output is 2000x1334. Each
     * output pixel copies the source pixel at (ox*scale, oy*scale), with no averaging.
     */
    fun parse(file: File, maxDim: Int = 2600, progress: (String) -> Unit): GeoTiffImporter.Result {
        return openSource(file).use { src ->
            val scale = ceil(maxOf(src.w, src.h) / maxDim.toDouble()).toInt().coerceAtLeast(1)
            val outW = ((src.w + scale - 1) / scale).coerceAtLeast(1)
            val outH = ((src.h + scale - 1) / scale).coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            val lineOut = IntArray(outW)
            val band = IntArray(src.w)
            for (oy in 0 until outH) {
                val sy = oy * scale
                if (sy >= src.h) break
                // Reads one full-width source row; band has src.w cells, which matches the width
                // readBand expects for columns 0..w-1.
                src.readBand(sy, sy, 0, src.w - 1, band)
                for (ox in 0 until outW) lineOut[ox] = band[min(ox * scale, src.w - 1)]
                bmp.setPixels(lineOut, 0, outW, 0, oy, outW, 1)
                // Progress is reported every 256 output rows, not on every row.
                if (oy % 256 == 0) progress("อ่านแถว $oy/$outH")
            }
            progress("เสร็จ")
            GeoTiffImporter.Result(bmp, src.corners[0], src.corners[1], src.corners[2], src.corners[3])
        }
    }

    /** เปิดไฟล์เป็น [Src] อ่านเฉพาะ header + IFD + tag geo; pixel ดึงทีหลังตาม band ที่ขอ */
    fun openSource(file: File): Src {
        // The file stays open on success and is owned by the returned Src; on any failure the
        // catch below closes it before rethrowing.
        val raf = RandomAccessFile(file, "r")
        try {
            // --- header ---
            val b0 = raf.read()
            val b1 = raf.read()
            // The first two bytes, "II" or "MM", fix the byte order that every later multi-byte
            // read uses.
            val order: ByteOrder = when {
                b0 == 'I'.code && b1 == 'I'.code -> ByteOrder.LITTLE_ENDIAN
                b0 == 'M'.code && b1 == 'M'.code -> ByteOrder.BIG_ENDIAN
                else -> throw BadTiff("ไม่ใช่ไฟล์ TIFF")
            }
            val little = order == ByteOrder.LITTLE_ENDIAN
            val ver = u16(raf, order)
            // Version 42 is classic TIFF, with 4-byte offsets and counts. Version 43 is BigTIFF,
            // whose header then holds an offset size that must be 8, two reserved bytes and an
            // 8-byte offset.
            val big = ver == 43
            if (ver != 42 && ver != 43) throw BadTiff("TIFF version ไม่รู้จัก ($ver)")
            val ifdOffset = if (big) {
                val os = u16(raf, order); u16(raf, order); if (os != 8) throw BadTiff("BigTIFF offset size ผิด")
                readLong8(raf, order)
            } else u32(raf, order)

            // --- IFD ---
            class Tag(val type: Int, val count: Long, val valueOffset: Long, val inline: ByteArray?)
            // Maps tag id to entry; if an id appears twice, the later entry replaces the earlier
            // one.
            val tags = HashMap<Int, Tag>()
            raf.seek(ifdOffset)
            // Only this one IFD is read. Each entry is tag, type and count, followed by a 4-byte
            // field (8 bytes in BigTIFF) that holds either the value itself or an offset to it.
            val n = if (big) readLong8(raf, order) else u16(raf, order).toLong()
            for (i in 0 until n) {
                val tag = u16(raf, order)
                val type = u16(raf, order)
                val count = if (big) readLong8(raf, order) else u32(raf, order)
                val valBytes = typeSize(type) * count
                val field = if (big) 8 else 4
                // Values that fit in the field are kept as the raw field bytes. For example, two
                // SHORTs (4 bytes) in classic TIFF are stored inline; three SHORTs go through the
                // offset.
                if (valBytes <= field) {
                    val buf = ByteArray(field)
                    raf.readFully(buf)
                    tags[tag] = Tag(type, count, 0L, buf)
                } else {
                    val off = if (big) readLong8(raf, order) else u32(raf, order)
                    tags[tag] = Tag(type, count, off, null)
                }
            }
            val fileLen = raf.length()
            // Rejects counts that cannot fit in the bytes actually available, meaning the inline
            // field or the rest of the file. For example, SHORT values at offset 900 in a
            // 1000-byte file allow at most 50. The second bound keeps tsize*count within Int for
            // buffer allocation.
            fun countOf(t: Tag): Int {
                val tsize = typeSize(t.type)
                val limit = t.inline?.size?.toLong() ?: (fileLen - t.valueOffset)
                if (t.count < 0 || t.valueOffset < 0 || t.count > limit / tsize || t.count > Int.MAX_VALUE / tsize)
                    throw BadTiff("ค่า tag ผิดปกติ")
                return t.count.toInt()
            }
            // Returns null when the tag is absent; otherwise it reads every value as a Long,
            // through the inline bytes or a single read at the offset.
            fun longsOf(tagId: Int): LongArray? {
                val t = tags[tagId] ?: return null
                val n2 = countOf(t)
                val res = LongArray(n2)
                val tsize = typeSize(t.type)
                val inline = t.inline
                val rd: (Int) -> Long
                if (inline != null) {
                    rd = { idx -> readIntType(inline, tsize * idx, t.type, little) }
                } else {
                    val buf = ByteArray(tsize * n2)
                    raf.seek(t.valueOffset); raf.readFully(buf)
                    rd = { idx -> readIntType(buf, tsize * idx, t.type, little) }
                }
                for (i2 in 0 until n2) res[i2] = rd(i2)
                return res
            }
            // Like longsOf, but it decodes RATIONAL, FLOAT and DOUBLE values, and falls back to
            // integer reads for other types.
            fun doublesOf(tagId: Int): DoubleArray? {
                val t = tags[tagId] ?: return null
                val n2 = countOf(t)
                val tsize = typeSize(t.type)
                val buf = t.inline ?: run {
                    val b = ByteArray(tsize * n2); raf.seek(t.valueOffset); raf.readFully(b); b
                }
                return DoubleArray(n2) { i2 -> readFloatType(buf, i2 * tsize, t.type, little) }
            }
            // Falls back to def both when the tag is missing and when it has zero values.
            fun firstLongOf(tagId: Int, def: Long): Long = longsOf(tagId)?.firstOrNull() ?: def

            // Tags 256 and 257 are mandatory; each side must be between 1 and 200000 pixels.
            val w = longsOf(256)?.firstOrNull()?.toInt() ?: throw BadTiff("ไม่มี ImageWidth")
            val h = longsOf(257)?.firstOrNull()?.toInt() ?: throw BadTiff("ไม่มี ImageHeight")
            if (w <= 0 || h <= 0 || w > 200000 || h > 200000) throw BadTiff("ขนาดภาพผิดปกติ ($w x $h)")
            // Only the first BitsPerSample value is used, so all samples are treated as having
            // that depth.
            val bps = longsOf(258)?.map { it.toInt() }?.firstOrNull() ?: 1
            val spp = firstLongOf(277, 1L).toInt().coerceAtLeast(1)
            val compression = firstLongOf(259, 1L).toInt()
            // The Photometric default depends on depth: WhiteIsZero (0) for 1-bit images,
            // BlackIsZero (1) otherwise.
            val photometric = firstLongOf(262, if (bps == 1) 0L else 1L).toInt()
            val planar = firstLongOf(284, 1L).toInt()
            val predictor = firstLongOf(317, 1L).toInt()
            val colorMap = longsOf(320)?.map { it.toInt() }   // R[..],G[..],B[..] แต่ละ 16-bit

            // Only chunky storage (PlanarConfiguration 1) is accepted; pixel() expects a pixel's
            // samples to be next to each other.
            if (planar != 1) throw UnsupportedTiff("รูปแบบ planar (แยกชั้นสี) ยังไม่รองรับ")
            // These compression codes get a specific message that suggests re-exporting; other
            // unknown codes fail in the decoder switch below.
            when (compression) {
                6, 7, 34712, 33003, 33005 -> throw UnsupportedTiff("ไฟล์บีบอัดแบบ JPEG/JP2 ยังไม่รองรับ — export ใหม่ด้วย -co COMPRESS=DEFLATE")
            }
            if (bps != 1 && bps != 8 && bps != 16)
                throw UnsupportedTiff("ความลึกสี ${bps}-bit ยังไม่รองรับ (รองรับ 1/8/16)")
            // A null decoder means uncompressed data. It also sends readBand down the direct
            // row-read path for stripped files.
            val decoder: CompressionDecoder? = when (compression) {
                1 -> null
                5 -> LZWCompression()
                8, 32946 -> DeflateCompression()
                32773 -> PackbitsCompression()
                else -> throw UnsupportedTiff("การบีบอัด code $compression ยังไม่รองรับ")
            }
            // geo reference + คำนวณ affine pixel->map (อ่านเฉพาะ tag ไม่กี่ตัว ไม่แตะ pixel)
            val scale = doublesOf(33550)
            val tie = doublesOf(33922)
            val gtMatrix = doublesOf(34264)
            val geoKeys = longsOf(34735)?.map { it.toInt() }
            val corners = GeoRef.corners(w, h, scale, tie, gtMatrix, geoKeys)
                ?: throw BadTiff("ไฟล์นี้ไม่มีพิกัดฝัง (ไม่ใช่ GeoTIFF) หรือระบบพิกัดไม่รองรับ")
            // If GeoRef.transform returns null, the !! throws and the catch closes the file.
            val georef = GeoRef.transform(scale, tie, gtMatrix, geoKeys)!!

            // การจัดเก็บ: tiled หรือ stripped
            val tiled = tags.containsKey(322)
            // When RowsPerStrip is missing, the whole image is one strip. The value is clamped to
            // 1..h, so h=1000 with rps 5000 becomes 1000.
            val rps = (longsOf(278)?.firstOrNull() ?: h.toLong()).coerceIn(1L, h.toLong()).toInt()
            val tw = firstLongOf(322, 0L).toInt()
            val th = firstLongOf(323, 0L).toInt()
            if (tiled && (tw <= 0 || th <= 0)) throw BadTiff("ขนาด tile ผิดปกติ")
            val offsets = (if (tiled) longsOf(324) else longsOf(273))
                ?: throw BadTiff("ไม่มี StripOffsets/TileOffsets")
            // Missing byte counts become zeros, which readBlock turns into all-zero blocks.
            val counts = (if (tiled) longsOf(325) else longsOf(279)) ?: LongArray(offsets.size)

            return Src(
                raf, order, little, w, h, bps, spp, photometric, predictor,
                colorMap, decoder, tiled, rps, tw, th, offsets, counts, corners, georef,
                lineArt = bps == 1 || photometric == 3 || colorMap != null,
                compression = compression
            )
        } catch (e: Throwable) {
            // A failure while closing is ignored so that the original exception propagates.
            try { raf.close() } catch (e1: Exception) {}
            throw e
        }
    }

    /**
     * Holds the open file, the decoded layout and the block cache. readBand moves the shared file
     * pointer and changes the cache, and close ends all further reads.
     */
    class Src(
        private val raf: RandomAccessFile,
        private val order: ByteOrder,
        private val little: Boolean,
        val w: Int,
        val h: Int,
        private val bits: Int,
        private val spp: Int,
        private val photometric: Int,
        private val predictor: Int,
        private val colorMap: List<Int>?,
        private val decoder: CompressionDecoder?,
        private val tiled: Boolean,
        private val rps: Int,
        private val tw: Int,
        private val th: Int,
        private val offsets: LongArray,
        private val counts: LongArray,
        val corners: Array<CoordUtil.LL>,
        val georef: GeoRef.Transform,
        /** true = ภาพ 1-bit หรือ palette */
        val lineArt: Boolean,
        /** รหัสการบีบอัดดิบจาก tag 259 */
        val compression: Int
    ) : Closeable {
        /**
         * Access-ordered map, so iteration starts at the least recently used entry. Keys are strip
         * or tile indices.
         */
        private val lru = LinkedHashMap<Int, ByteArray>(16, 0.75f, true)
        private var lruBytes = 0L

        /**
         * On a cache miss it reads and decodes the block, and adds it to the cache. rows and
         * widthPx give the expected decoded size, which is used for empty blocks and for undoing
         * the predictor.
         */
        private fun block(idx: Int, rows: Int, widthPx: Int): ByteArray {
            lru[idx]?.let { return it }
            // When counts is shorter than offsets, the missing counts are taken as 0.
            val data = readBlock(raf, offsets[idx], counts.getOrElse(idx) { 0L }, decoder, order, little, widthPx, rows, bits, spp, predictor)
            lru[idx] = data; lruBytes += data.size
            // Evicts the oldest blocks until the total is under the cap. With 20 MB blocks and a
            // 48 MB cap, the third insert reaches 60 MB and evicts the first, leaving 40 MB.
            while (lruBytes > LRU_CAP && lru.size > 1) {
                val eldest = lru.entries.iterator(); val e = eldest.next(); eldest.remove()
                lruBytes -= e.value.size
            }
            return data
        }

        /** อ่านกรอบพิกเซล (inclusive) ลง out (แถวละ c1i - c0i + 1 ช่อง) ช่องนอกภาพ = โปร่งใส */
        fun readBand(r0i: Int, r1i: Int, c0i: Int, c1i: Int, out: IntArray) {
            // Cells that are never written stay 0, which is fully transparent ARGB; this covers
            // the area outside the image and skipped blocks or rows.
            java.util.Arrays.fill(out, 0)
            // A rectangle completely outside the image returns the cleared buffer.
            if (r1i < 0 || c1i < 0 || r0i > h - 1 || c0i > w - 1) return
            val r0 = r0i.coerceIn(0, h - 1); val r1 = r1i.coerceIn(0, h - 1)
            val c0 = c0i.coerceIn(0, w - 1); val c1 = c1i.coerceIn(0, w - 1)
            // The output stride comes from the requested width, not the clamped one. rowOff and
            // colOff shift clamped pixels into place: c0i=-5 gives colOff 5, so image column 0
            // lands at out[5].
            val bw = c1i - c0i + 1
            val rowOff = r0 - r0i; val colOff = c0 - c0i
            if (tiled) {
                // Tiles are numbered row by row; w=1000 with tw=256 gives 4 tiles across.
                val tilesAcross = (w + tw - 1) / tw
                // Edge tiles are stored padded to the full tile width, so every tile row has the
                // same byte length.
                val rbTile = rowBytes(tw, bits, spp)
                for (ty in (r0 / th)..(r1 / th)) {
                    for (tx in (c0 / tw)..(c1 / tw)) {
                        val idx = ty * tilesAcross + tx
                        // Tile indices with no offset entry are skipped, and their cells stay
                        // transparent.
                        if (idx !in offsets.indices) continue
                        val data = block(idx, th, tw)
                        val tYo = ty * th; val tXo = tx * tw
                        // Intersection of the clamped rectangle and this tile, in image
                        // coordinates.
                        val yA = maxOf(r0, tYo); val yB = minOf(r1, tYo + th - 1)
                        val xA = maxOf(c0, tXo); val xB = minOf(c1, tXo + tw - 1)
                        for (y in yA..yB) {
                            // y - r0 + rowOff equals y - r0i, the row within out; adding x - c0
                            // after colOff gives x - c0i.
                            val oRow = (y - r0 + rowOff) * bw + colOff
                            val bRow = (y - tYo).toLong() * rbTile
                            for (x in xA..xB) out[oRow + (x - c0)] = pixel(data, bRow, x - tXo, bits, spp, photometric, colorMap, little)
                        }
                    }
                }
            } else {
                val rb = rowBytes(w, bits, spp)
                // ไม่บีบอัด: อ่านเฉพาะแถวที่ต้องใช้ตรงจากไฟล์ ไม่ผ่าน LRU
                if (decoder == null) {
                    val rowBuf = ByteArray(rb)
                    val fileLen = raf.length()
                    for (y in r0..r1) {
                        val si = y / rps
                        if (si !in offsets.indices) continue
                        val off = offsets[si] + (y - si * rps).toLong() * rb
                        // A row whose bytes would fall outside the file is left transparent
                        // instead of failing the read.
                        if (off < 0 || off + rb > fileLen) continue   // offset อยู่นอกไฟล์ — ข้ามแถวนี้
                        raf.seek(off); raf.readFully(rowBuf)
                        // The predictor is undone on this single row, using rows = 1.
                        if (predictor == 2 && (bits == 8 || bits == 16)) undoPredictor(rowBuf, w, 1, spp, bits, little)
                        val oRow = (y - r0 + rowOff) * bw + colOff
                        for (x in c0..c1) out[oRow + (x - c0)] = pixel(rowBuf, 0L, x, bits, spp, photometric, colorMap, little)
                    }
                } else
                for (y in r0..r1) {
                    val si = y / rps
                    if (si !in offsets.indices) continue
                    // The last strip can be shorter: h=1000 with rps 64 makes strip 15 start at
                    // row 960 with 40 rows.
                    val rowsInStrip = minOf(rps, h - si * rps)
                    val data = block(si, rowsInStrip, w)
                    val oRow = (y - r0 + rowOff) * bw + colOff
                    val bRow = (y - si * rps).toLong() * rb
                    for (x in c0..c1) out[oRow + (x - c0)] = pixel(data, bRow, x, bits, spp, photometric, colorMap, little)
                }
            }
        }

        /**
         * The cache is emptied and the file closed; readBand must not be called afterwards.
         */
        override fun close() {
            lru.clear(); lruBytes = 0
            try { raf.close() } catch (e: Exception) {}
        }
    }

    // ---------- pixel decode ----------

    private fun readBlock(
        raf: RandomAccessFile, offset: Long, count: Long, decoder: CompressionDecoder?,
        order: ByteOrder, little: Boolean, widthPx: Int, rows: Int, bits: Int, spp: Int, predictor: Int
    ): ByteArray {
        // A zero or missing byte count yields a zero-filled block of the expected decoded size.
        if (count <= 0) return ByteArray(rowBytes(widthPx, bits, spp) * rows)
        if (count > MAX_BLOCK) throw UnsupportedTiff("แถบ/ไทล์ที่บีบอัดใหญ่เกิน (${count / (1024 * 1024)} MB) — export ไฟล์ใหม่เป็นแบบ tiled หรือ RowsPerStrip เล็กลง")
        // count is at most MAX_BLOCK here, so it fits in Int.
        val raw = ByteArray(count.toInt())
        raf.seek(offset); raf.readFully(raw)
        var out = if (decoder == null) raw else decoder.decode(raw, order)
        // The predictor is undone after decompression, in place on the decoded bytes.
        if (predictor == 2 && (bits == 8 || bits == 16)) out = undoPredictor(out!!, widthPx, rows, spp, bits, little)
        return out!!
    }

    // predictor 2 = horizontal differencing: บวกค่าพิกเซลซ้ายสะสมจากซ้ายไปขวา mod 256/65536
    private fun undoPredictor(data: ByteArray, widthPx: Int, rows: Int, spp: Int, bits: Int, little: Boolean): ByteArray {
        val rb = rowBytes(widthPx, bits, spp)
        // In 8-bit data, each sample adds the same channel of the previous pixel, and toByte wraps
        // the result mod 256. Deltas 10, 5, 250 decode to 10, 15, 9.
        if (bits == 8) {
            for (y in 0 until rows) {
                val base = y * rb
                for (x in 1 until widthPx) {
                    val cur = x * spp + base
                    // Stops the row early if the decoded buffer is shorter than the expected size.
                    if (cur + spp > data.size) break
                    for (s in 0 until spp) data[cur + s] = (data[cur + s] + data[cur + s - spp]).toByte()
                }
            }
        } else { // 16-bit little/big
            for (y in 0 until rows) {
                val base = y * rb
                for (x in 1 until widthPx) {
                    for (s in 0 until spp) {
                        // In 16-bit data, each sample is rebuilt in the file's byte order, summed
                        // mod 65536 and written back. Little-endian prev 0xFFFF plus delta 2 gives
                        // 0x0001.
                        val cur = (x * spp + s) * 2 + base
                        val prev = ((x - 1) * spp + s) * 2 + base
                        // This break only leaves the channel loop; the next pixel is still
                        // attempted.
                        if (cur + 2 > data.size || prev < 0) break
                        val c = if (little) (data[cur].toInt() and 255) or ((data[cur + 1].toInt() and 255) shl 8) else ((data[cur].toInt() and 255) shl 8) or (data[cur + 1].toInt() and 255)
                        val p = if (little) (data[prev].toInt() and 255) or ((data[prev + 1].toInt() and 255) shl 8) else ((data[prev].toInt() and 255) shl 8) or (data[prev + 1].toInt() and 255)
                        val sum = (c + p) and 0xFFFF
                        if (little) { data[cur] = (sum and 255).toByte(); data[cur + 1] = ((sum shr 8) and 255).toByte() }
                        else { data[cur] = ((sum shr 8) and 255).toByte(); data[cur + 1] = (sum and 255).toByte() }
                    }
                }
            }
        }
        return data
    }

    // 1-bit: 8 sample ต่อ byte ปัดขึ้น; 8/16-bit: (bits / 8) byte ต่อ sample
    private fun rowBytes(widthPx: Int, bits: Int, spp: Int): Int =
        if (bits == 1) (widthPx * spp + 7) / 8 else widthPx * spp * (bits / 8)

    /**
     * Returns opaque ARGB. 1-bit data is read most significant bit first. A position past the data
     * gives opaque black. With WhiteIsZero, a 0 bit is white.
     */
    private fun pixel(
        data: ByteArray, rowByteOffset: Long, col: Int, bits: Int, spp: Int, photometric: Int,
        colorMap: List<Int>?, little: Boolean
    ): Int {
        if (bits == 1) {
            val pos = (rowByteOffset + col / 8).toInt()
            if (pos >= data.size || pos < 0) return 0xFF000000.toInt()
            val bit = (7 - col % 8)
            val v = (data[pos].toInt() shr bit) and 1
            val lum = if (photometric == 0) (if (v == 0) 255 else 0) else (if (v == 0) 0 else 255)
            return (0xFF shl 24) or (lum shl 16) or (lum shl 8) or lum
        }
        val bytesPer = bits / 8
        val base = (rowByteOffset + col.toLong() * spp * bytesPer).toInt()
        // For a palette image, the first sample is the index, clamped to the table. The map holds
        // all reds, then all greens, then all blues, each 16-bit, with the top byte kept. A
        // 768-entry map gives n=256, so the red for idx 5 is map[5]>>8.
        if (photometric == 3 && colorMap != null && colorMap.size >= 3) {
            val n = colorMap.size / 3
            val idx = sampleAt(base, bytesPer, data, bits, little, 0).coerceIn(0, n - 1)
            val r = (colorMap[idx] shr 8) and 255; val g = (colorMap[n + idx] shr 8) and 255; val bl = (colorMap[2 * n + idx] shr 8) and 255
            return (0xFF shl 24) or (r shl 16) or (g shl 8) or bl
        }
        // The first three samples are taken as R, G and B; any extra samples such as alpha are
        // ignored.
        if (spp >= 3) {
            fun s(ch: Int) = sampleScaled(bits, base, bytesPer, data, little, ch)
            return (0xFF shl 24) or (s(0) shl 16) or (s(1) shl 8) or s(2)
        }
        // Grayscale uses one sample, inverted for WhiteIsZero.
        val v = sampleScaled(bits, base, bytesPer, data, little, 0)
        val lum = if (photometric == 0) 255 - v else v
        return (0xFF shl 24) or (lum shl 16) or (lum shl 8) or lum
    }

    /**
     * Reads one 8-bit or 16-bit sample for channel ch of the pixel at base, returning 0 if it
     * would run past the buffer.
     */
    private fun sampleAt(base: Int, bytesPer: Int, data: ByteArray, bits: Int, little: Boolean, ch: Int): Int {
        val o = base + ch * bytesPer
        if (o < 0 || o + bytesPer > data.size) return 0
        return if (bits == 8) data[o].toInt() and 255
        else if (little) (data[o].toInt() and 255) or ((data[o + 1].toInt() and 255) shl 8)
        else ((data[o].toInt() and 255) shl 8) or (data[o + 1].toInt() and 255)
    }

    /** 8-bit = ตรงๆ, 16-bit = >>8 */
    private fun sampleScaled(bits: Int, base: Int, bytesPer: Int, data: ByteArray, little: Boolean, ch: Int): Int {
        val v = sampleAt(base, bytesPer, data, bits, little, ch)
        // A 16-bit sample keeps its high byte, so 0xABCD becomes 0xAB.
        return if (bits == 16) v ushr 8 else v
    }

    // ---------- low-level IO ----------

    private fun u16(raf: RandomAccessFile, order: ByteOrder): Int {
        val b1 = raf.read(); val b2 = raf.read()
        // Puts the two bytes together according to the file's byte order.
        return if (order == ByteOrder.LITTLE_ENDIAN) (b2 shl 8) or b1 else (b1 shl 8) or b2
    }
    private fun u32(raf: RandomAccessFile, order: ByteOrder): Long {
        val b = ByteArray(4); raf.readFully(b)
        // The mask keeps the 4-byte value unsigned.
        return readIntType(b, 0, TYPE_LONG, order == ByteOrder.LITTLE_ENDIAN) and 0xFFFFFFFFL
    }
    /**
     * Builds a signed Long from 8 bytes, so values of 2^63 or more come out negative.
     */
    private fun readLong8(raf: RandomAccessFile, order: ByteOrder): Long {
        val b = ByteArray(8); raf.readFully(b)
        var v = 0L
        if (order == ByteOrder.LITTLE_ENDIAN) for (i in 7 downTo 0) v = (v shl 8) or (b[i].toLong() and 0xFF)
        else for (i in 0..7) v = (v shl 8) or (b[i].toLong() and 0xFF)
        return v
    }

    private const val TYPE_LONG = 4
    /**
     * Byte width per TIFF field type; any type not listed counts as 1 byte.
     */
    private fun typeSize(type: Int): Int = when (type) {
        3, 8 -> 2          // SHORT, SSHORT
        4, 9, 11 -> 4      // LONG, SLONG, FLOAT
        5, 10, 12, 16, 17, 18 -> 8  // RATIONAL, SRATIONAL, DOUBLE, LONG8, SLONG8, IFD8
        else -> 1          // BYTE, ASCII, UNDEFINED
    }
    /**
     * Returns 0 if off is outside buf. Signed types are read as unsigned bytes with no sign
     * extension, and unlisted types read up to 4 bytes.
     */
    private fun readIntType(buf: ByteArray, off: Int, type: Int, little: Boolean): Long {
        if (off < 0 || off >= buf.size) return 0L
        return when (type) {
            1, 2, 6, 7 -> buf[off].toLong() and 0xFF    // BYTE, ASCII, SBYTE, UNDEFINED
            3, 8 -> rd(buf, off, 2, little)              // SHORT, SSHORT
            4, 9 -> rd(buf, off, 4, little)              // LONG, SLONG
            16, 17, 18 -> rd(buf, off, 8, little)        // LONG8, SLONG8, IFD8
            else -> rd(buf, off, minOf(4, buf.size - off), little)
        }
    }
    private fun readFloatType(buf: ByteArray, off: Int, type: Int, little: Boolean): Double = when (type) {
        // A rational is a 4-byte numerator followed by a 4-byte denominator, so 300/1 gives 300.0.
        // A zero denominator gives 0.0 instead of dividing.
        5, 10 -> { val n = rd(buf, off, 4, little); val d = rd(buf, off + 4, 4, little); if (d == 0L) 0.0 else n.toDouble() / d }
        11 -> java.lang.Float.intBitsToFloat(rd(buf, off, 4, little).toInt()).toDouble()
        12 -> java.lang.Double.longBitsToDouble(rd(buf, off, 8, little))
        else -> readIntType(buf, off, type, little).toDouble()
    }
    /**
     * Puts n bytes together in the given order; bytes past the end of buf are skipped rather than
     * read.
     */
    private fun rd(buf: ByteArray, off: Int, n: Int, little: Boolean): Long {
        var v = 0L
        if (little) for (i in n - 1 downTo 0) { if (off + i < buf.size) v = (v shl 8) or (buf[off + i].toLong() and 0xFF) }
        else for (i in 0 until n) { if (off + i < buf.size) v = (v shl 8) or (buf[off + i].toLong() and 0xFF) }
        return v
    }
}
