package com.r9.fieldmap

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Writes an MBTiles file (a single SQLite db of image tiles).
 *
 * Callers pass xyz coordinates; rows are stored as TMS. Tiles are batched in explicit transactions
 * (commit every BATCH puts), and a progress checkpoint can be persisted via flush(key) and read back
 * with readCheckpoint().
 */
class MbTilesWriter(private val path: File) {
    /**
     * Flips an xyz row to the TMS row for the tile_row query argument, e.g. z=3, y=2 gives
     * 8-2-1=5.
     */
    companion object { const val BATCH = 256; fun osmdroidRowArg(z: Int, yXyz: Int) = (Math.pow(2.0, z.toDouble()) - yXyz - 1.0).toString() }
    private val db: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(path, null)
    private var inTx = false; private var pending = 0
    init {
        db.execSQL("PRAGMA page_size=4096")
        db.rawQuery("PRAGMA journal_mode=WAL", null).use { it.moveToFirst() } // WAL; checkpointed in finish()
        // With synchronous off a crash may lose recent commits; readCheckpoint shows how far a
        // resumed run can trust the file.
        db.execSQL("PRAGMA synchronous=OFF")
        db.execSQL("CREATE TABLE IF NOT EXISTS metadata (name text, value text)")
        db.execSQL("CREATE TABLE IF NOT EXISTS tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS name ON metadata (name)")
        // The unique index makes INSERT OR REPLACE overwrite a tile written twice rather than add
        // a duplicate row.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tile_index ON tiles (zoom_level, tile_column, tile_row)")
    }
    fun meta(name: String, value: String) { db.execSQL("INSERT OR REPLACE INTO metadata (name,value) VALUES (?,?)", arrayOf(name, value)) }
    fun writeMetadata(name: String, description: String, format: String, west: Double, south: Double, east: Double, north: Double, minZoom: Int, maxZoom: Int, srcPath: String) {
        meta("name", name); meta("type", "overlay"); meta("version", "1.0"); meta("description", description)
        meta("format", format); meta("bounds", "$west,$south,$east,$north"); meta("center", "${(west + east) / 2},${(south + north) / 2},$maxZoom")
        meta("minzoom", minZoom.toString()); meta("maxzoom", maxZoom.toString()); meta("fm_src", srcPath)
    }
    /** last checkpointed key ("done" after finish()), or null */
    fun readCheckpoint(): String? = db.rawQuery("SELECT value FROM metadata WHERE name='fm_progress'", null).use { c -> if (c.moveToFirst()) c.getString(0) else null }
    private fun beginIfNeeded() { if (!inTx) { db.beginTransaction(); inTx = true } }
    /** xyz coords in; the file row uses TMS */
    fun putTile(z: Int, x: Int, yXyz: Int, data: ByteArray) {
        beginIfNeeded()
        db.execSQL("INSERT OR REPLACE INTO tiles (zoom_level,tile_column,tile_row,tile_data) VALUES (?,?,?,?)", arrayOf(z, x, TileMath.xyzYToTms(yXyz, z), data))
        // Every BATCH puts the open transaction commits, bounding what an abort or crash can roll
        // back.
        pending++; if (pending >= BATCH) flush(null)
    }
    /** xyz coords in */
    fun getTile(z: Int, x: Int, yXyz: Int): ByteArray? = db.query("tiles", arrayOf("tile_data"), "zoom_level=? AND tile_column=? AND tile_row=?",
        arrayOf(z.toString(), x.toString(), TileMath.xyzYToTms(yXyz, z).toString()), null, null, null).use { c -> if (c.moveToFirst()) c.getBlob(0) else null }
    /** encode+store a rasterized 256px tile (xyz coords); returns false (stores nothing) if fully transparent */
    fun putBitmap(z: Int, x: Int, yXyz: Int, px: IntArray, bmp: Bitmap, lineArt: Boolean, buf: ByteArrayOutputStream): Boolean {
        var any = false; var hasAlpha = false
        // Stops scanning once both opaque and translucent pixels are seen, since neither flag can
        // change after that.
        for (p in px) { val a = (p ushr 24); if (a != 0) any = true; if (a != 255) hasAlpha = true; if (any && hasAlpha) break }
        if (!any) return false
        bmp.setPixels(px, 0, 256, 0, 0, 256, 256); buf.reset()
        // JPEG is used only for fully opaque non-line-art tiles because it drops alpha and blurs
        // sharp edges.
        if (!hasAlpha && !lineArt) bmp.compress(Bitmap.CompressFormat.JPEG, 88, buf) else bmp.compress(Bitmap.CompressFormat.PNG, 100, buf)
        putTile(z, x, yXyz, buf.toByteArray()); return true
    }
    /** commit pending rows and, if given, persist a checkpoint */
    fun flush(checkpoint: String?) {
        // The checkpoint goes into the same transaction as the pending tiles, so it never commits
        // ahead of them.
        if (checkpoint != null) { beginIfNeeded(); meta("fm_progress", checkpoint) }
        if (inTx) { db.setTransactionSuccessful(); db.endTransaction(); inTx = false }
        pending = 0
    }
    /** final commit; fold the WAL back so the file is standalone/shareable (no -wal/-shm sidecars) */
    fun finish() { flush("done")
        try { db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() } } catch (_: Exception) { } // fold WAL into the file
        try { db.rawQuery("PRAGMA journal_mode=DELETE", null).use { it.moveToFirst() } } catch (_: Exception) { }    // back to rollback mode
        db.close()
        // Runs after close so the sidecar files are no longer held open.
        listOf("-wal", "-shm", "-journal").forEach { suf -> val f = File(path.absolutePath + suf); if (f.exists()) f.delete() } }
    /** stop now, rolling back uncommitted rows; the last committed checkpoint stays */
    fun abort() { try { if (inTx) db.endTransaction() } catch (_: Exception) { }; try { db.close() } catch (_: Exception) { } }
}
