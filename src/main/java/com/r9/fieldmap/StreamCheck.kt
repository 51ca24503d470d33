/*
 * Decodes a set of TIFF test images from a directory through StreamingGeoTiff.parse with a
 * 2600-pixel limit, then checks sampled output pixels against formulas that rebuild the source
 * values. Each case uses stepOf to find the nearest-neighbour step. It maps an output pixel back
 * to a source coordinate by multiplying by that step, and compares the low 24 bits of the bitmap
 * colour. Every result goes through ok, which prints PASS or FAIL and adds to the shared fails
 * counter that main reports last. Cases cover strip and tiled layouts, bilevel, palette, 16-bit
 * gray, BigTIFF, byte order and compression variants.
 */
package com.r9.fieldmap

import java.io.File

object StreamCheck {
  /**
   * Counts failed checks across all cases; it is never reset, so a second call to main in the same
   * process adds to it.
   */
  private var fails = 0

  private fun ok(label: String, cond: Boolean) {
    println((if (cond) "PASS " else "FAIL ") + label)
    if (!cond) fails++
  }

  /**
   * Infix calls run left to right, so each term is masked before shifting: red is x mod 256, green
   * is y mod 256, blue is (3x+7y) mod 256; e.g. rgb(100,200) = 0x64c8a4.
   */
  private fun rgb(x: Int, y: Int) =
      (x and 0xff shl 16) or (y and 0xff shl 8) or ((x * 3 + y * 7) and 0xff)

  /**
   * The tests keep only the high byte; e.g. at (300,200): 77300 and 0xffff = 11764, ushr 8 = 45,
   * expected colour 0x2d2d2d.
   */
  private fun gray16(x: Int, y: Int) = (x * 257 + y) and 0xffff

  private fun bilevel(x: Int, y: Int) = (x + y) and 1

  private fun palIdx(x: Int, y: Int) = (x * 5 + y) and 0xff

  /**
   * Smallest whole step that brings the longer side to at most maxDim, never below 1: 12000 gives
   * 5, 9000 gives 4, 4000 and 2800 give 2, and 2500 or less gives 1.
   */
  private fun stepOf(w: Int, h: Int, maxDim: Int = 2600) =
      maxOf(1, kotlin.math.ceil(maxOf(w, h).toDouble() / maxDim).toInt())

  @JvmStatic
  fun main(args: Array<String>) {
    // The first argument names the folder holding the test files; without one the current
    // directory is used.
    val dir = args.getOrElse(0) { "." }
    // Progress callback that ignores every update.
    val prog: (String) -> Unit = { }

    // ---- 1) 12000×12000 RGB streamed to ~2400 ----
    val big = StreamingGeoTiff.parse(File(dir, "big_rgb_le.tif"), 2600, prog)
    // Step 5 makes 12000 / 5 = 2400 output pixels per side, inside the accepted 2390..2401 band.
    val step = stepOf(12000, 12000)
    ok("big: out size ~2400", big.bitmap.width in 2390..2401 && big.bitmap.height in 2390..2401)
    var pxOk = true
    for (c in listOf(Pair(0, 0), Pair(100, 200), Pair(2399, 2399), Pair(1000, 1))) {
      val (ox, oy) = c
      // Only x is clamped to the last source column; with step 5 the sample 2399 maps to 11995,
      // which is in range anyway.
      val srcX = minOf(ox * step, 11999)
      val srcY = oy * step
      // Masking drops the alpha byte so only RGB is compared.
      val got = big.bitmap.getPixel(ox, oy) and 0xffffff
      if (got != rgb(srcX, srcY)) {
        pxOk = false
        println("  big px($ox,$oy) src($srcX,$srcY) got=${got.toString(16)} exp=${rgb(srcX, srcY).toString(16)}")
      }
    }
    ok("big: pixels correct (downsample nearest)", pxOk)

    // corners vs coordinates converted directly from UTM
    val expTl = CoordUtil.fromUtm(CoordUtil.Utm(47, true, 600000.0, 1600000.0))
    // The expected corners are the UTM zone 47 north points (600000, 1600000) and (720000,
    // 1480000), converted with CoordUtil and matched within 1e-6 degrees.
    ok("big: TL corner", kotlin.math.abs(big.tl.lat - expTl.lat) < 1e-6 && kotlin.math.abs(big.tl.lon - expTl.lon) < 1e-6)
    val expBr = CoordUtil.fromUtm(CoordUtil.Utm(47, true, 720000.0, 1480000.0))
    ok("big: BR corner", kotlin.math.abs(big.br.lat - expBr.lat) < 1e-6 && kotlin.math.abs(big.br.lon - expBr.lon) < 1e-6)

    val rt = Runtime.getRuntime()
    // Heap use is printed for information only and does not count as a check.
    println("  big heap used ~${(rt.totalMemory() - rt.freeMemory()) / (1 shl 20)}MB (max ${rt.maxMemory() / (1 shl 20)}MB)")

    // ---- 2) tiled 4000×3000 RGB ----
    val tiled = StreamingGeoTiff.parse(File(dir, "tiled_rgb.tif"), 2600, prog)
    // Step 2 gives a 2000×1500 output, so (1999,1499) is its last pixel and maps to source
    // (3998,2998).
    val stepT = stepOf(4000, 3000)
    var tOk = true
    for (c in listOf(Pair(0, 0), Pair(500, 300), Pair(1999, 1499), Pair(300, 100))) {
      val (ox, oy) = c
      // Samples outside the output bitmap are skipped rather than failed.
      if (ox >= tiled.bitmap.width || oy >= tiled.bitmap.height) continue
      val srcX = minOf(ox * stepT, 3999); val srcY = minOf(oy * stepT, 2999)
      val got = tiled.bitmap.getPixel(ox, oy) and 0xffffff
      if (got != rgb(srcX, srcY)) {
        tOk = false
        println("  tiled px($ox,$oy) src($srcX,$srcY) got=${got.toString(16)} exp=${rgb(srcX, srcY).toString(16)}")
      }
    }
    ok("tiled: pixels correct", tOk)

    // ---- 3) 1-bit bilevel ----
    val bilevel = StreamingGeoTiff.parse(File(dir, "bilevel.tif"), 2600, prog)
    val stepB = stepOf(2000, 1500)
    var bOk = true
    for (c in listOf(Pair(0, 0), Pair(1, 0), Pair(500, 300), Pair(999, 749))) {
      val (ox, oy) = c
      if (ox >= bilevel.bitmap.width || oy >= bilevel.bitmap.height) continue
      val srcX = minOf(ox * stepB, 1999); val srcY = oy * stepB
      // pixel value v==0 -> white, else black
      val bit = bilevel(srcX, srcY)
      // Source bit 0 is expected as white and bit 1 as black.
      val expColor = if (bit == 0) 0xffffff else 0x000000
      val got = bilevel.bitmap.getPixel(ox, oy) and 0xffffff
      if (got != expColor) {
        bOk = false
        println("  bilevel px($ox,$oy) src($srcX,$srcY) got=${got} exp=${expColor}")
      }
    }
    ok("bilevel: pixels correct", bOk)

    // ---- 4) palette 8-bit ----
    val pal = StreamingGeoTiff.parse(File(dir, "palette.tif"), 2600, prog)
    val stepP = stepOf(1800, 1200)
    var pOk = true
    for (c in listOf(Pair(0, 0), Pair(200, 100), Pair(899, 599))) {
      val (ox, oy) = c
      if (ox >= pal.bitmap.width || oy >= pal.bitmap.height) continue
      val srcX = minOf(ox * stepP, 1799); val srcY = oy * stepP
      val i = palIdx(srcX, srcY)
      // Expected palette entry: red i, green 255-i, blue 2i mod 256; e.g. (200,100) gives i = 1100
      // mod 256 = 76, so the colour is 0x4cb398.
      val expColor = (i shl 16) or ((255 - i) shl 8) or ((i * 2) and 0xff)
      val got = pal.bitmap.getPixel(ox, oy) and 0xffffff
      if (got != expColor) {
        pOk = false
        println("  palette px($ox,$oy) i=$i got=${got.toString(16)} exp=${expColor.toString(16)}")
      }
    }
    ok("palette: pixels correct", pOk)

    // ---- 5) 16-bit gray ----
    val g16 = StreamingGeoTiff.parse(File(dir, "gray16.tif"), 2600, prog)
    val stepG = stepOf(1600, 1200)
    var gOk = true
    for (c in listOf(Pair(0, 0), Pair(300, 200), Pair(799, 599))) {
      val (ox, oy) = c
      if (ox >= g16.bitmap.width || oy >= g16.bitmap.height) continue
      val srcX = minOf(ox * stepG, 1599); val srcY = oy * stepG
      // Only the high byte of each 16-bit sample is expected, repeated in R, G and B.
      val g8 = (gray16(srcX, srcY) ushr 8) and 0xff
      val expColor = (g8 shl 16) or (g8 shl 8) or g8
      val got = g16.bitmap.getPixel(ox, oy) and 0xffffff
      if (got != expColor) {
        gOk = false
        println("  gray16 px($ox,$oy) got=${got.toString(16)} exp=${expColor.toString(16)}")
      }
    }
    ok("gray16: pixels correct", gOk)

    // ---- 6) BigTIFF ----
    val big1 = StreamingGeoTiff.parse(File(dir, "bigtiff_rgb.tif"), 2600, prog)
    val stepB1 = stepOf(2500, 2000)
    val gotBig = big1.bitmap.getPixel(100, 100) and 0xffffff
    // One pixel is checked; 2500×2000 fits the limit, so step is 1 and source (100,100) is
    // compared.
    ok("bigtiff: pixel correct", gotBig == rgb(stepB1 * 100, stepB1 * 100))

    // ---- 7) big-endian ----
    val be = StreamingGeoTiff.parse(File(dir, "be_rgb.tif"), 2600, prog)
    val stepBe = stepOf(2500, 2000)
    val got = be.bitmap.getPixel(100, 100) and 0xffffff
    val exp = rgb(100 * stepBe, 100 * stepBe)
    ok("big-endian: pixel correct", got == exp)

    // ---- 8) DEFLATE ----
    checkRgb(dir, "deflate_rgb.tif", 3000, 2400)

    // ---- 9) DEFLATE + predictor ----
    checkRgb(dir, "deflate_pred_rgb.tif", 2800, 2200)

    // ---- 10) PackBits ----
    run {
      val d = StreamingGeoTiff.parse(File(dir, "packbits_gray.tif"), 2600, prog)
      val sD = stepOf(2000, 1500)
      var dOk = true
      for (c in listOf(Pair(0, 0), Pair(400, 300), Pair(999, 749))) {
        val (ox, oy) = c
        if (ox >= d.bitmap.width || oy >= d.bitmap.height) continue
        val srcX = minOf(ox * sD, 2000 - 1); val srcY = oy * sD
        // The expected gray is the low byte of x+y, written inline rather than through a helper.
        val g8 = (srcX + srcY) and 0xff
        val expC = (g8 shl 16) or (g8 shl 8) or g8
        val got2 = d.bitmap.getPixel(ox, oy) and 0xffffff
        if (got2 != expC) {
          dOk = false
          println("  packbits px($ox,$oy) got=${got2.toString(16)} exp=${expC.toString(16)}")
        }
      }
      ok("packbits gray: pixels correct", dOk)
    }

    // ---- 11) SINGLE-STRIP 9000×8000 RGB (216MB raw) ----
    run {
      val sstrip = StreamingGeoTiff.parse(File(dir, "singlestrip_rgb.tif"), 2600, prog)
      val step216 = stepOf(9000, 8000)
      var so = true
      // The last sample is taken from the real bitmap size; with step 4 that is (2249,1999), which
      // maps to source (8996,7996).
      for (c in listOf(Pair(0, 0), Pair(500, 400), Pair(sstrip.bitmap.width - 1, sstrip.bitmap.height - 1))) {
        val (ox, oy) = c
        // The negative checks also cover an empty bitmap, where width-1 is -1.
        if (ox < 0 || oy < 0 || ox >= sstrip.bitmap.width || oy >= sstrip.bitmap.height) continue
        val srcX = minOf(ox * step216, 9000 - 1); val srcY = minOf(oy * step216, 8000 - 1)
        val got2 = sstrip.bitmap.getPixel(ox, oy) and 0xffffff
        if (got2 != rgb(srcX, srcY)) {
          so = false
          println("  singlestrip px($ox,$oy) got=${got2.toString(16)} exp=${rgb(srcX, srcY).toString(16)}")
        }
      }
      ok("SINGLE-STRIP 216MB: no OOM + pixels correct", so)
    }

    // ---- 12) 16-bit big-endian ----
    run {
      val beg = StreamingGeoTiff.parse(File(dir, "gray16_be.tif"), 2600, prog)
      val sD = stepOf(1600, 1200)
      var gb = true
      for (c in listOf(Pair(0, 0), Pair(300, 200), Pair(799, 599))) {
        val (ox, oy) = c
        if (ox >= beg.bitmap.width || oy >= beg.bitmap.height) continue
        val srcX = minOf(ox * sD, 1600 - 1); val srcY = oy * sD
        val g8 = (gray16(srcX, srcY) ushr 8) and 0xff
        val expC = (g8 shl 16) or (g8 shl 8) or g8
        val got2 = beg.bitmap.getPixel(ox, oy) and 0xffffff
        if (got2 != expC) { gb = false; println("  gray16_be px($ox,$oy) got=${got2.toString(16)} exp=${expC.toString(16)}") }
      }
      ok("16-bit big-endian: pixels correct", gb)
    }

    // ---- 13) DEFLATE + predictor on 16-bit ----
    run {
      val d16 = StreamingGeoTiff.parse(File(dir, "gray16_deflate_pred.tif"), 2600, prog)
      val sD = stepOf(1600, 1200)
      var ok16 = true
      // Sampling starts at (1,0), so the first compared pixel is the second one in the row.
      for (c in listOf(Pair(1, 0), Pair(400, 300), Pair(799, 599))) {
        val (ox, oy) = c
        if (ox >= d16.bitmap.width || oy >= d16.bitmap.height) continue
        val srcX = minOf(ox * sD, 1600 - 1); val srcY = oy * sD
        val g8 = (gray16(srcX, srcY) ushr 8) and 0xff
        val expC = (g8 shl 16) or (g8 shl 8) or g8
        val got2 = d16.bitmap.getPixel(ox, oy) and 0xffffff
        if (got2 != expC) { ok16 = false; println("  gray16_pred px($ox,$oy) got=${got2.toString(16)} exp=${expC.toString(16)}") }
      }
      ok("16-bit predictor+Deflate: pixels correct", ok16)
    }

    // Summary line: ALL PASS only when no check failed.
    println(if (fails == 0) "ALL PASS" else "$fails FAILURES")
  }

  // Checks an RGB test image of w×h source pixels at a few sample points
  private fun checkRgb(dir: String, file: String, w: Int, h: Int) {
    // The trailing lambda is the progress callback and ignores updates.
    val r = StreamingGeoTiff.parse(File(dir, file), 2600) { }
    val step = stepOf(w, h)
    var pxOk = true
    // Samples include the first two pixels, a fixed point, the centre and the last output pixel;
    // e.g. 3000×2400 uses step 2, so the last one is (1499,1199), which maps to source
    // (2998,2398).
    for (c in listOf(Pair(0, 0), Pair(1, 0), Pair(250, 130),
                     Pair(w / step / 2, h / step / 2),
                     Pair(w / step - 1, h / step - 1))) {
      val (ox, oy) = c
      if (ox < 0 || oy < 0 || ox >= r.bitmap.width || oy >= r.bitmap.height) continue
      val srcX = minOf(ox * step, w - 1); val srcY = minOf(oy * step, h - 1)
      val got = r.bitmap.getPixel(ox, oy) and 0xffffff
      if (got != rgb(srcX, srcY)) {
        pxOk = false
        println("  $file px($ox,$oy) src($srcX,$srcY) got=${got.toString(16)} exp=${rgb(srcX, srcY).toString(16)}")
      }
    }
    ok("$file: pixels correct", pxOk)
  }
}
