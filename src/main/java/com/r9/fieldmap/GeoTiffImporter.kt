package com.r9.fieldmap

import android.graphics.Bitmap
import java.io.File
import kotlin.math.ceil
import mil.nga.tiff.FieldTagType
import mil.nga.tiff.FileDirectory
import mil.nga.tiff.FileDirectoryEntry
import mil.nga.tiff.ImageWindow
import mil.nga.tiff.TiffReader

/**
 * GeoTIFF reader: decodes the raster into a downsampled bitmap and hands the
 * georeferencing tags (pixel scale, tiepoint, model transformation, GeoKeys)
 * to GeoRef, which computes the corner coordinates.
 */
object GeoTiffImporter {
    class Result(val bitmap: Bitmap, val tl: CoordUtil.LL, val tr: CoordUtil.LL, val br: CoordUtil.LL, val bl: CoordUtil.LL)
    class ImportException(msg: String) : Exception(msg)

    private fun nums(dir: FileDirectory, tag: FieldTagType): DoubleArray? {
        /**
         * Returns null both for a missing tag and for values with no numbers, so callers treat an
         * empty tag as absent.
         */
        val e: FileDirectoryEntry = dir.get(tag) ?: return null
        val v = e.values
        return when (v) {
            is Number -> doubleArrayOf(v.toDouble())
            is List<*> -> v.mapNotNull { (it as? Number)?.toDouble() }.toDoubleArray()
            else -> null
        }.let { if (it == null || it.isEmpty()) null else it }
    }

    private fun ints(dir: FileDirectory, tag: FieldTagType): List<Int>? =
        nums(dir, tag)?.map { it.toInt() }

    fun parse(file: File, progress: (String) -> Unit): Result {
        // Reject files above ~220 MB up front instead of failing during decode.
        val sizeMb = file.length() / (1024 * 1024)
        if (sizeMb > 220) throw ImportException(
            "ไฟล์ใหญ่เกิน ($sizeMb MB) — มือถือรองรับได้ราว 220 MB\n\n" +
            "วิธีย่อไฟล์บนคอม (QGIS/GDAL):\n" +
            "gdal_translate -outsize 50% 50% -co COMPRESS=LZW in.tif out.tif\n" +
            "หรือตัดเฉพาะบริเวณที่ใช้ก่อนนำเข้า",
        )
        progress("กำลังอ่านไฟล์ ($sizeMb MB)…")
        val tiff = try {
            TiffReader.readTiff(file)
        } catch (e: OutOfMemoryError) {
            throw ImportException(
                "หน่วยความจำไม่พอสำหรับไฟล์นี้ ($sizeMb MB) — ปิดแอปอื่นแล้วลองใหม่ " +
                "หรือย่อไฟล์ก่อน (gdal_translate -outsize 50% 50%)",
            )
        } catch (e: Exception) {
            throw ImportException("อ่านไฟล์ TIFF ไม่ได้: ${e.message}")
        }
        // Only the first image directory is decoded; any further directories, such as overviews,
        // are ignored.
        val dir = tiff.fileDirectories?.firstOrNull() ?: throw ImportException("ไฟล์ TIFF ว่างเปล่า")

        val w = dir.imageWidth?.toInt() ?: throw ImportException("ไม่ทราบขนาดภาพ")
        val h = dir.imageHeight?.toInt() ?: throw ImportException("ไม่ทราบขนาดภาพ")
        if (w <= 0 || h <= 0) throw ImportException("ขนาดภาพไม่ถูกต้อง ($w x $h)")

        // Read the georeferencing metadata raw; the corner math (pixel-scale
        // vs tiepoint vs model transformation + CRS) lives in GeoRef.
        val scale = nums(dir, FieldTagType.ModelPixelScale)
        val tie = nums(dir, FieldTagType.ModelTiepoint)
        val transform = nums(dir, FieldTagType.ModelTransformation)
        val geoKeys = ints(dir, FieldTagType.GeoKeyDirectory)
        val corners = try {
            GeoRef.corners(
                w, h,
                scale,
                tie,
                transform,
                geoKeys,
            )
        } catch (e: GeoRef.UnsupportedCrs) {
            // An unsupported CRS becomes a user-facing import error.
            throw ImportException(e.message ?: "ระบบพิกัดไม่รองรับ")
        } ?: throw ImportException("ไฟล์นี้ไม่มีพิกัดฝังอยู่ (ไม่ใช่ GeoTIFF)")

        val tlW = corners[0]; val trW = corners[1]; val brW = corners[2]; val blW = corners[3]

        // Downsampled streaming decode: every step-th source pixel is sampled
        // (step = ceil(max(w, h) / MAX_DIM)), and source rows are read in
        // blocks of at most BLOCK rows, so the full-resolution raster is never
        // held in memory at once.
        val MAX_DIM = 2600
        // Example: a 9000 x 4000 raster gives step = ceil(9000/2600) = 4, so the bitmap is 2250 x
        // 1000.
        val step = ceil(maxOf(w, h).toDouble() / MAX_DIM).toInt().coerceAtLeast(1)
        val outW = ((w + step - 1) / step).coerceAtLeast(1)
        val outH = ((h + step - 1) / step).coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)

        // Without the tag, samples are read as RGB when three or more are present, otherwise as
        // grey.
        val photometric = dir.photometricInterpretation?.toInt() ?: 2
        val colorMap = ints(dir, FieldTagType.ColorMap)
        // A missing BitsPerSample is taken as 1 bit per sample, the TIFF default.
        val bits = ints(dir, FieldTagType.BitsPerSample)?.firstOrNull() ?: 1
        val rowOut = IntArray(outW)      // reused per output row — no 2D alloc
        // Rows per block: about 2,000,000 samples' worth of the full width, capped at 512 and at
        // least step, so each block holds at least one sampled row. For w = 10000: 2,000,000/10000
        // = 200 rows.
        val BLOCK = maxOf(step, minOf(512, maxOf(1, 2_000_000 / maxOf(w, 1))))
        var outY = 0
        var blockStart = 0
        while (blockStart < h && outY < outH) {
            val blockEnd = minOf(blockStart + BLOCK, h)
            val rasters = try {
                dir.readRasters(ImageWindow(0, blockStart, w, blockEnd))
            } catch (e: OutOfMemoryError) {
                throw ImportException(
                    "หน่วยความจำไม่พอขณะถอดรหัสภาพ ($w" +
                    "px กว้าง) — ย่อไฟล์ก่อนนำเข้า",
                )
            } catch (e: Exception) {
                // Corrupt or unsupported TIFFs can throw from the TIFF reader;
                // keep the failure a recoverable ImportException.
                throw ImportException("ถอดรหัสภาพไม่ได้ (การบีบอัดของไฟล์อาจไม่รองรับ): ${e.message}")
            }
            while (outY < outH) {
                val y = outY * step
                // A sampled row past this block waits for the next block; outY is kept, so no
                // output row is skipped or written twice.
                if (y >= blockEnd) break
                for (ox in 0 until outW) {
                    // Clamped to the last column; since ox < outW this never exceeds w - 1, but
                    // the clamp guards the last sample anyway.
                    val x = minOf(ox * step, w - 1)
                    // Raster rows are relative to the block window, so the absolute row is shifted
                    // by blockStart.
                    val s = rasters.getPixel(x, y - blockStart)
                    rowOut[ox] = toColor(s, photometric, colorMap, bits)
                }
                // One output row at a time, reusing rowOut, so the only full-size allocation is
                // the bitmap itself.
                bmp.setPixels(rowOut, 0 /*offset*/, outW, 0, outY, outW, 1)
                outY++
            }
            blockStart = blockEnd
            progress("ประมวลผลภาพ $blockStart/$h แถว")
        }

        return Result(bmp, tlW, trW, brW, blW)
    }

    private fun toColor(s: Array<Number>, photometric: Int, colorMap: List<Int>?, bits: Int): Int {
        val a = 0xFF shl 24
        if (photometric == 3 && colorMap != null && colorMap.size >= 3) { // palette
            val n = colorMap.size / 3
            // The index is clamped into the palette, so out-of-range sample values take the first
            // or last entry instead of throwing.
            val idx = s[0].toInt().coerceIn(0, n - 1)
            // TIFF palette entries are 16-bit; the high byte gives the 8-bit channel. The map
            // holds all reds, then all greens, then all blues.
            val r = (colorMap[idx] shr 8) and 0xFF
            val g = (colorMap[n + idx] shr 8) and 0xFF
            val b = (colorMap[2 * n + idx] shr 8) and 0xFF
            return a or (r shl 16) or (g shl 8) or b
        }
        // scale to 0..255 by bit depth
        val maxV = if (bits in 1..30) (1 shl bits) - 1 else 255
        // Scales to 0..255 by the depth maximum; for 16-bit, 65535 maps to 255. The Long product
        // avoids overflow for deep samples.
        fun ch(n: Number) = (n.toLong() * 255 / maxOf(1, maxV)).toInt().coerceIn(0, 255)
        if (s.size >= 3) {
            return a or (ch(s[0]) shl 16) or (ch(s[1]) shl 8) or ch(s[2])
        }
        var v = ch(s[0])
        if (photometric == 0) v = 255 - v // min-is-white
        return a or (v shl 16) or (v shl 8) or v
    }
}
