/*
 * Stores user waypoints and recorded GPS tracks in one SQLite database and turns rows back into
 * Waypoint, Folder, Track and TrackPoint objects. Folders exist only as the free-text folder
 * column on waypoints, so folder queries and edits work by matching that string. A track is
 * recorded by calling startTrack, then addTrackPoint with the returned id for each fix, then
 * endTrack. importData bulk-loads parsed waypoints and tracks in a single transaction.
 */
package com.r9.fieldmap

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Local database: waypoints you add + your recorded tracks. */
class AppDb(ctx: Context) : SQLiteOpenHelper(ctx, "fieldmap.db", null, 4) {
    override fun onCreate(db: SQLiteDatabase) {
        // Fresh installs get the full version-4 schema here and never run onUpgrade, so any column
        // added later must go both here and in onUpgrade.
        db.execSQL("CREATE TABLE waypoints(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, note TEXT, lat REAL, lon REAL, created INTEGER, cat INTEGER DEFAULT 0, photo TEXT DEFAULT '', folder TEXT DEFAULT '', color INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE tracks(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, started INTEGER, ended INTEGER)")
        db.execSQL("CREATE TABLE track_points(id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, lat REAL, lon REAL, ele REAL, time INTEGER)")
        // This index serves the per-track lookups in trackPoints, the count subquery in tracks and
        // the delete in deleteTrack.
        db.execSQL("CREATE INDEX idx_tp ON track_points(track_id)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {
        // The steps are cumulative rather than else-if: upgrading from version 1 runs all three
        // blocks, while upgrading from version 3 adds only color. Column defaults fill the new
        // columns for existing rows.
        if (oldV < 2) {
            // add waypoint category + photo without losing existing data
            db.execSQL("ALTER TABLE waypoints ADD COLUMN cat INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE waypoints ADD COLUMN photo TEXT DEFAULT ''")
        }
        if (oldV < 3) db.execSQL("ALTER TABLE waypoints ADD COLUMN folder TEXT DEFAULT ''")
        if (oldV < 4) db.execSQL("ALTER TABLE waypoints ADD COLUMN color INTEGER DEFAULT 0")
    }

    // ── Waypoints ──────────────────────────────────────────────────────
    fun addWaypoint(name: String, note: String, lat: Double, lon: Double, cat: Int = 0, folder: String = "", color: Int = 0): Long {
        val cv = ContentValues().apply {
            put("name", name); put("note", note); put("lat", lat); put("lon", lon)
            put("created", System.currentTimeMillis()); put("cat", cat); put("folder", folder); put("color", color)
        }
        return writableDatabase.insert("waypoints", null, cv)
    }
    fun updateWaypoint(id: Long, name: String, note: String, cat: Int, folder: String, color: Int = 0) {
        // Photo, position and created time are left untouched, and only the editable fields are
        // rewritten.
        val cv = ContentValues().apply { put("name", name); put("note", note); put("cat", cat); put("folder", folder); put("color", color) }
        writableDatabase.update("waypoints", cv, "id=?", arrayOf(id.toString()))
    }

    /** Distinct non-blank folder names with per-folder pin counts. */
    fun folders(): List<Folder> {
        val out = ArrayList<Folder>()
        // GROUP BY compares case-sensitively, so Camp and camp come back as two folders, while
        // ORDER BY sorts them case-insensitively. Pins whose folder is empty or NULL sit at root
        // and are not listed.
        readableDatabase.rawQuery("SELECT folder, COUNT(*) FROM waypoints WHERE folder IS NOT NULL AND folder<>'' GROUP BY folder ORDER BY folder COLLATE NOCASE", null).use { c ->
            while (c.moveToNext()) out.add(Folder(c.getString(0), c.getInt(1)))
        }
        return out
    }
    fun folderNames(): List<String> = folders().map { it.name }
    fun renameFolder(old: String, new: String) {
        val cv = ContentValues().apply { put("folder", new) }
        // If new already names a folder, the pins merge into it, since folders are only matching
        // strings.
        writableDatabase.update("waypoints", cv, "folder=?", arrayOf(old))
    }
    /** Delete a folder. If deletePins, the pins inside are deleted; else they're moved to root. */
    fun deleteFolder(name: String, deletePins: Boolean) {
        // Moving pins to root means setting their folder to the empty string, which folders() then
        // leaves out.
        if (deletePins) writableDatabase.delete("waypoints", "folder=?", arrayOf(name))
        else { val cv = ContentValues().apply { put("folder", "") }; writableDatabase.update("waypoints", cv, "folder=?", arrayOf(name)) }
    }
    fun setPhoto(id: Long, path: String) {
        val cv = ContentValues().apply { put("photo", path) }
        writableDatabase.update("waypoints", cv, "id=?", arrayOf(id.toString()))
    }
    fun deleteWaypoint(id: Long) {
        writableDatabase.delete("waypoints", "id=?", arrayOf(id.toString()))
    }
    fun waypoints(): List<Waypoint> {
        val out = ArrayList<Waypoint>()
        // Rows come back oldest first by id, and NULL text columns become empty strings.
        readableDatabase.rawQuery("SELECT id,name,note,lat,lon,created,cat,photo,folder,color FROM waypoints ORDER BY id", null).use { c ->
            while (c.moveToNext()) out.add(Waypoint(c.getLong(0), c.getString(1) ?: "", c.getString(2) ?: "", c.getDouble(3), c.getDouble(4), c.getLong(5), c.getInt(6), c.getString(7) ?: "", c.getString(8) ?: "", c.getInt(9)))
        }
        return out
    }

    // ── Tracks ─────────────────────────────────────────────────────────
    fun startTrack(name: String): Long {
        // An ended value of 0 marks a track still being recorded until endTrack stamps the finish
        // time.
        val cv = ContentValues().apply { put("name", name); put("started", System.currentTimeMillis()); put("ended", 0L) }
        return writableDatabase.insert("tracks", null, cv)
    }
    fun endTrack(id: Long) {
        val cv = ContentValues().apply { put("ended", System.currentTimeMillis()) }
        writableDatabase.update("tracks", cv, "id=?", arrayOf(id.toString()))
    }
    fun deleteTrack(id: Long) {
        // Points are deleted before the track row so no orphan points remain. The two deletes are
        // not wrapped in a transaction.
        writableDatabase.delete("track_points", "track_id=?", arrayOf(id.toString()))
        writableDatabase.delete("tracks", "id=?", arrayOf(id.toString()))
    }
    fun addTrackPoint(trackId: Long, lat: Double, lon: Double, ele: Double) {
        val cv = ContentValues().apply { put("track_id", trackId); put("lat", lat); put("lon", lon); put("ele", ele); put("time", System.currentTimeMillis()) }
        writableDatabase.insert("track_points", null, cv)
    }
    fun tracks(): List<Track> {
        val out = ArrayList<Track>()
        // Tracks come back newest first, and each row carries its point count from a correlated
        // subquery, e.g. 120 for a track with 120 points and 0 for an empty one.
        readableDatabase.rawQuery("SELECT t.id,t.name,t.started,t.ended,(SELECT COUNT(*) FROM track_points p WHERE p.track_id=t.id) FROM tracks t ORDER BY t.id DESC", null).use { c ->
            while (c.moveToNext()) out.add(Track(c.getLong(0), c.getString(1) ?: "", c.getLong(2), c.getLong(3), c.getInt(4)))
        }
        return out
    }
    fun trackPoints(trackId: Long): List<TrackPoint> {
        val out = ArrayList<TrackPoint>()
        readableDatabase.rawQuery("SELECT lat,lon,ele,time FROM track_points WHERE track_id=? ORDER BY id", arrayOf(trackId.toString())).use { c ->
            while (c.moveToNext()) out.add(TrackPoint(c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getLong(3)))
        }
        return out
    }

    /**
     * Bulk-insert imported waypoints + tracks in one transaction. Returns the
     * inserted waypoints with their new DB ids.
     */
    fun importData(wpts: List<DataImporter.Wpt>, trks: List<DataImporter.Trk>, folder: String = ""): List<Waypoint> {
        val inserted = ArrayList<Waypoint>()
        val db = writableDatabase
        // The transaction makes the import all-or-nothing: if any insert throws, endTransaction
        // runs without setTransactionSuccessful and everything rolls back.
        db.beginTransaction()
        try {
            val now = System.currentTimeMillis()
            for (w in wpts) {
                // A waypoint's own folder wins, and a blank one falls back to the caller's, e.g.
                // folder="Trip" puts an unfiled pin into Trip.
                val eff = if (w.folder.isBlank()) folder else w.folder
                val cv = ContentValues().apply {
                    put("name", w.name); put("note", w.note); put("lat", w.lat); put("lon", w.lon)
                    put("created", now); put("cat", w.cat); put("folder", eff); put("color", w.color)
                }
                val id = db.insert("waypoints", null, cv)
                // Each returned object mirrors its inserted row, with an empty photo and the
                // shared import timestamp.
                inserted += Waypoint(id, w.name, w.note, w.lat, w.lon, now, w.cat, "", eff, w.color)
            }
            for (t in trks) {
                // Start and end come from the first and last point times when those are positive.
                // A track with no points or zero times gets the import time for both.
                val started = t.points.firstOrNull()?.time?.takeIf { it > 0 } ?: now
                val ended = t.points.lastOrNull()?.time?.takeIf { it > 0 } ?: now
                val tcv = ContentValues().apply { put("name", t.name); put("started", started); put("ended", ended) }
                val tid = db.insert("tracks", null, tcv)
                for (p in t.points) {
                    val pcv = ContentValues().apply {
                        put("track_id", tid); put("lat", p.lat); put("lon", p.lon); put("ele", p.ele); put("time", p.time)
                    }
                    db.insert("track_points", null, pcv)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return inserted
    }

    /**
     * Returns an empty string when no track has that id or its name is NULL.
     */
    fun trackName(trackId: Long): String {
        readableDatabase.rawQuery("SELECT name FROM tracks WHERE id=?", arrayOf(trackId.toString())).use { c ->
            if (c.moveToFirst()) return c.getString(0) ?: ""
        }
        return ""
    }
}
