package com.r9.fieldmap

import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Offline terrain lookup from SRTM-HGT tiles: big-endian int16 samples, row-major from the top-left
 * (NW corner); 3601x3601 or 1201x1201 samples per 1-degree tile.
 */
object Dem {
    var baseDir: File? = null
    private val files = HashMap<String, RandomAccessFile?>()

    /**
     * Example: (-3, -71) gives "S03W071", which is the file name stem used under baseDir.
     */
    fun tileId(latF: Int, lonF: Int) = String.format(
        Locale.US, "%s%02d%s%03d",
        if (latF >= 0) "N" else "S", abs(latF), if (lonF >= 0) "E" else "W", abs(lonF))

    /** root: the DEM root URL (the "dem_url" preference); null gives the public SRTM tiles. */
    fun urlFor(id: String, root: String? = null): String {
        val folder = id.substring(0, 3)
        return "${root ?: "https://s3.amazonaws.com/elevation-tiles-prod/skadi"}/$folder/$id.hgt.gz"
    }

    fun hasTile(lat: Double, lon: Double): Boolean =
        baseDir?.let { File(it, tileId(floor(lat).toInt(), floor(lon).toInt()) + ".hgt").exists() } ?: false

    /**
     * Closes every cached handle; call this after tiles in baseDir change so new files are picked
     * up.
     */
    @Synchronized fun invalidate() {
        files.values.forEach { try { it?.close() } catch (_: Exception) {} }
        files.clear()
    }

    /** Bilinear elevation (m) at a lat/lon, or null if no usable tile is present there. */
    @Synchronized fun elevationAt(lat: Double, lon: Double): Double? {
        val dir = baseDir ?: return null
        val latF = floor(lat).toInt(); val lonF = floor(lon).toInt()
        val id = tileId(latF, lonF)
        // A missing or unreadable tile is cached as null, so it is not retried until invalidate()
        // clears the map.
        val raf = files.getOrPut(id) {
            val f = File(dir, "$id.hgt")
            if (f.exists()) try { RandomAccessFile(f, "r") } catch (_: Exception) { null } else null
        } ?: return null
        // Only the two standard HGT sizes are accepted: 3601*3601*2 = 25,934,402 bytes and
        // 1201*1201*2 = 2,884,802 bytes; any other length yields null.
        val dim = when (raf.length()) { 25_934_402L -> 3601; 2_884_802L -> 1201; else -> return null }
        val fx = (lon - lonF) * (dim - 1)
        val fy = (lat - latF) * (dim - 1)
        // Clamped to dim-2 so the +1 neighbours stay inside the tile when lat or lon sits exactly
        // on the tile's north or east edge.
        val x0 = fx.toInt().coerceIn(0, dim - 2); val y0 = fy.toInt().coerceIn(0, dim - 2)
        fun sample(xi: Int, yi: Int): Int? = try {
            // Rows are stored north to south, so the row index is flipped. For dim 1201 and yi 0,
            // row 1200 is the southern edge.
            val row = dim - 1 - yi; val bytes = (row.toLong() * dim + xi) * 2
            // The value -32768 marks a void sample; a void at any of the four corners makes the
            // whole lookup null.
            raf.seek(bytes); raf.readShort().toInt().takeIf { it != -32768 }
        } catch (_: Exception) { null }
        val q00 = sample(x0, y0) ?: return null; val q10 = sample(x0 + 1, y0) ?: return null
        val q01 = sample(x0, y0 + 1) ?: return null; val q11 = sample(x0 + 1, y0 + 1) ?: return null
        val tx = fx - x0; val ty = fy - y0
        return q00 * (1 - tx) * (1 - ty) + q10 * tx * (1 - ty) + q01 * (1 - tx) * ty + q11 * tx * ty
    }
}
