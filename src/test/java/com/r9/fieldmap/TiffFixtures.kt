/*
 * Writes TIFF or BigTIFF files in either byte order, striped or tiled, raw or compressed with
 * Deflate or PackBits, from one Spec each. write() first lays down the pixel blocks after an empty
 * header slot, then the single IFD with its out-of-line values. Only then does it seek back and
 * fill the header, because the IFD offset is known only after the data is written. block() turns
 * one strip or tile into bytes: Px samples, optional horizontal differencing, bit or byte packing,
 * then compression.
 */
package com.r9.fieldmap

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Deflater

/**
 * Writes the GeoTIFF files StreamCheck reads, with its pixel patterns (rgb, gray16, bilevel, palIdx)
 * and its sizes; all on UTM 47N (EPSG 32647), 10 m pixels, top-left corner 600000 / 1600000.
 */
object TiffFixtures {
    /**
     * Returns one packed value per pixel, 0xRRGGBB when spp is 3 and a single sample otherwise.
     */
    fun interface Px { fun at(x: Int, y: Int): Int }
    /**
     * Red is the low byte of x, green the low byte of y and blue a mix of both; pixel (1, 2) gives
     * 0x010211.
     */
    private val rgb = Px { x, y -> (x and 0xff shl 16) or (y and 0xff shl 8) or ((x * 3 + y * 7) and 0xff) }
    /**
     * Pixel (1, 2) gives 1·257 + 2 = 259, or 0x0103.
     */
    private val gray16 = Px { x, y -> (x * 257 + y) and 0xffff }

    /**
     * photometric follows TIFF: 0 WhiteIsZero, 1 BlackIsZero, 2 RGB, 3 palette. compression is 1
     * none, 8 Deflate, 32773 PackBits. predictor 2 means horizontal differencing. big selects
     * BigTIFF, and tile > 0 gives square tiles instead of strips of rps rows.
     */
    class Spec(
        val name: String, val w: Int, val h: Int, val bits: Int, val spp: Int, val photometric: Int, val px: Px,
        val little: Boolean = true, val big: Boolean = false, val compression: Int = 1, val predictor: Int = 1,
        val rps: Long = 32, val tile: Int = 0,
    )

    /**
     * big_rgb_le.tif holds 12000·12000·3 = 432 000 000 raw bytes, still within classic TIFF's
     * 32-bit offsets.
     */
    val all = listOf(
        Spec("big_rgb_le.tif", 12000, 12000, 8, 3, 2, rgb),
        Spec("tiled_rgb.tif", 4000, 3000, 8, 3, 2, rgb, tile = 256),
        Spec("bilevel.tif", 2000, 1500, 1, 1, 0, { x, y -> (x + y) and 1 }),
        Spec("palette.tif", 1800, 1200, 8, 1, 3, { x, y -> (x * 5 + y) and 0xff }),
        Spec("gray16.tif", 1600, 1200, 16, 1, 1, gray16),
        Spec("bigtiff_rgb.tif", 2500, 2000, 8, 3, 2, rgb, big = true),
        Spec("be_rgb.tif", 2500, 2000, 8, 3, 2, rgb, little = false),
        Spec("deflate_rgb.tif", 3000, 2400, 8, 3, 2, rgb, compression = 8),
        Spec("deflate_pred_rgb.tif", 2800, 2200, 8, 3, 2, rgb, compression = 8, predictor = 2),
        Spec("packbits_gray.tif", 2000, 1500, 8, 1, 1, { x, y -> (x + y) and 0xff }, compression = 32773),
        Spec("singlestrip_rgb.tif", 9000, 8000, 8, 3, 2, rgb, rps = 8000),
        Spec("gray16_be.tif", 1600, 1200, 16, 1, 1, gray16, little = false),
        Spec("gray16_deflate_pred.tif", 1600, 1200, 16, 1, 1, gray16, compression = 8, predictor = 2),
    )

    /** One strip or tile: samples (differenced for predictor 2), packed, then compressed. */
    private fun block(s: Spec, order: ByteOrder, x0: Int, y0: Int, bw: Int, rows: Int): ByteArray {
        // One-bit rows round up to whole bytes, so width 2000 gives 250 bytes and width 13 gives
        // 2.
        val rowBytes = if (s.bits == 1) (bw + 7) / 8 else bw * s.spp * s.bits / 8
        val buf = ByteBuffer.allocate(rowBytes * rows).order(order)
        val smp = IntArray(bw * s.spp)
        for (r in 0 until rows) {
            val y = y0 + r
            for (c in 0 until bw) {
                // Pixels past the right or bottom edge, which only partial tiles reach, are
                // written as zero.
                val v = if (x0 + c < s.w && y < s.h) s.px.at(x0 + c, y) else 0
                // For RGB, k = 0, 1, 2 takes bits 23–16, 15–8 and 7–0, so 0x123456 yields 0x12,
                // 0x34, 0x56.
                for (k in 0 until s.spp) smp[c * s.spp + k] = if (s.spp == 3) v shr (16 - 8 * k) and 0xff else v
            }
            // Runs from the last sample down so that each difference uses the still-unchanged
            // sample spp places to the left; the first pixel's samples stay as they are. The mask
            // wraps negatives: 10 then 5 at 8 bits stores 251.
            if (s.predictor == 2) for (i in smp.size - 1 downTo s.spp) smp[i] = (smp[i] - smp[i - s.spp]) and ((1 shl s.bits) - 1)
            val base = r * rowBytes
            for (i in smp.indices) when (s.bits) {
                // Bits are packed most significant first, so sample i sets bit 7 − i%8 of byte
                // i/8. The buffer starts zeroed, so only ones need writing.
                1 -> if (smp[i] != 0) buf.put(base + i / 8, (buf.get(base + i / 8).toInt() or (0x80 ushr (i % 8))).toByte())
                // Sixteen-bit samples take the file's byte order from the buffer's order.
                8 -> buf.put(base + i, smp[i].toByte())
                else -> buf.putShort(base + 2 * i, smp[i].toShort())
            }
        }
        val raw = buf.array()
        return when (s.compression) {
            // Drains the deflater 64 KiB at a time until it reports finished; end() releases its
            // native state.
            8 -> Deflater().run { setInput(raw); finish(); val o = ByteArrayOutputStream(); val b = ByteArray(65536)
                while (!finished()) o.write(b, 0, deflate(b)); end(); o.toByteArray() }
            // Each header byte n−1 (0 to 127) is followed by n literal bytes, so a 300-byte block
            // becomes runs of 128, 128 and 44.
            32773 -> ByteArrayOutputStream().also { o ->  // PackBits, literal runs only
                for (i in raw.indices step 128) { val n = minOf(128, raw.size - i); o.write(n - 1); o.write(raw, i, n) } }.toByteArray()
            else -> raw
        }
    }

    fun write(dir: File, s: Spec) = RandomAccessFile(File(dir, s.name), "rw").use { f ->
        val order = if (s.little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
        // Strips span the full width, and the last one gets only the rows left (min(bh, h − y0));
        // tiles are always full size and padded.
        val bw = if (s.tile > 0) s.tile else s.w
        // rps is a Long so that 0xFFFFFFFF can be stored in the tag, while the block height is
        // clamped to h.
        val bh = if (s.tile > 0) s.tile else minOf(s.rps, s.h.toLong()).toInt()
        val offsets = ArrayList<Long>(); val counts = ArrayList<Long>()
        // Truncates any old file and leaves room for the 8- or 16-byte header, which is written
        // last.
        f.setLength(0); f.seek(if (s.big) 16L else 8L)
        // Blocks go row by row, left to right, which is also the order of the offset and count
        // lists.
        for (y0 in 0 until s.h step bh) for (x0 in 0 until s.w step bw) {
            val data = block(s, order, x0, y0, bw, if (s.tile > 0) bh else minOf(bh, s.h - y0))
            offsets += f.filePointer; counts += data.size.toLong(); f.write(data)
        }
        // Pads to an even offset so the IFD starts on a word boundary.
        if (f.filePointer % 2 == 1L) f.write(0)

        fun bytes(n: Int, fill: ByteBuffer.() -> Unit) = ByteBuffer.allocate(n).order(order).apply(fill).array()
        // Each helper pairs a TIFF field type with its encoded bytes: 3 SHORT, 4 LONG, 16 the
        // BigTIFF LONG8, 12 DOUBLE.
        fun shorts(vararg v: Int) = 3 to bytes(2 * v.size) { v.forEach { putShort(it.toShort()) } }
        fun longs(v: List<Long>) = if (s.big) 16 to bytes(8 * v.size) { v.forEach { putLong(it) } }
            else 4 to bytes(4 * v.size) { v.forEach { putInt(it.toInt()) } }
        fun doubles(vararg v: Double) = 12 to bytes(8 * v.size) { v.forEach { putDouble(it) } }
        // sortedMapOf keeps the tags ascending, as TIFF requires, including those added below.
        // 33550 and 33922 set 10 m pixels and tie the raster origin to 600000, 1600000. 34735 is
        // the GeoKey directory, whose last key sets the projected system.
        val tags = sortedMapOf(
            256 to longs(listOf(s.w.toLong())), 257 to longs(listOf(s.h.toLong())),
            258 to shorts(*IntArray(s.spp) { s.bits }), 259 to shorts(s.compression), 262 to shorts(s.photometric),
            277 to shorts(s.spp), 317 to shorts(s.predictor),
            33550 to doubles(10.0, 10.0, 0.0), 33922 to doubles(0.0, 0.0, 0.0, 600000.0, 1600000.0, 0.0),
            34735 to shorts(1, 1, 0, 3, 1024, 0, 1, 1, 1025, 0, 1, 1, 3072, 0, 1, 32647),
        )
        if (s.tile > 0) tags += mapOf(322 to shorts(s.tile), 323 to shorts(s.tile), 324 to longs(offsets), 325 to longs(counts))
        else tags += mapOf(273 to longs(offsets), 278 to longs(listOf(s.rps)), 279 to longs(counts))
        // The colour map holds 3×256 16-bit entries, red then green then blue, each 8-bit level
        // shifted into the high byte.
        if (s.photometric == 3) tags[320] = shorts(*IntArray(768) { i -> val k = i % 256
            (when (i / 256) { 0 -> k; 1 -> 255 - k; else -> k * 2 and 0xff }) shl 8 })

        val field = if (s.big) 8 else 4
        val ifdPos = f.filePointer
        // The IFD holds the entry count (2 or 8 bytes), entries of 12 or 20 bytes and a next-IFD
        // offset left at zero, so its size is 6 + 12n, or 16 + 20n for BigTIFF.
        val ifd = ByteBuffer.allocate((if (s.big) 16 else 6) + tags.size * (4 + 2 * field)).order(order)
        val ext = ByteArrayOutputStream()
        if (s.big) ifd.putLong(tags.size.toLong()) else ifd.putShort(tags.size.toShort())
        for ((tag, tv) in tags) {
            val (type, v) = tv
            // A SHORT takes 2 bytes, a LONG 4, and a DOUBLE or LONG8 8.
            val count = v.size / (if (type == 3) 2 else if (type == 4) 4 else 8)
            ifd.putShort(tag.toShort()); ifd.putShort(type.toShort())
            if (s.big) ifd.putLong(count.toLong()) else ifd.putInt(count)
            // Values that fit the entry's value field are stored inline and padded. Larger values
            // go to ext, placed right after the IFD, and the entry holds that file offset.
            if (v.size <= field) { ifd.put(v); repeat(field - v.size) { ifd.put(0) } }
            else { val at = ifdPos + ifd.capacity() + ext.size(); if (s.big) ifd.putLong(at) else ifd.putInt(at.toInt()); ext.write(v) }
        }
        f.write(ifd.array()); f.write(ext.toByteArray())
        f.seek(0)
        f.write(bytes(if (s.big) 16 else 8) {
            // put(get(0)) repeats the byte-order letter to give II or MM. Classic TIFF follows
            // with 42 and a 32-bit IFD offset, BigTIFF with 43, offset size 8, a zero and a 64-bit
            // offset.
            put(if (s.little) 'I'.code.toByte() else 'M'.code.toByte()); put(get(0))
            if (s.big) { putShort(43); putShort(8); putShort(0); putLong(ifdPos) } else { putShort(42); putInt(ifdPos.toInt()) }
        })
    }
}
