/*
 * Turns an MBTiles file into a map overlay. readMeta reads bounds, zooms and format. add builds a
 * tile source and provider chain from them and puts a TilesOverlay at the bottom of the map. It
 * returns a Layer handle, or null on any failure. The handle keeps the provider and the open
 * archive, so pass it to remove to take the overlay off and free both.
 */
package com.r9.fieldmap

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.osmdroid.tileprovider.MapTileProviderArray
import org.osmdroid.tileprovider.modules.IArchiveFile
import org.osmdroid.tileprovider.modules.MBTilesFileArchive
import org.osmdroid.tileprovider.modules.MapTileApproximater
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.TilesOverlay

/**
 * A tile layer drawn from an offline MBTiles (SQLite) file, overlaid on the map via osmdroid's
 * TilesOverlay. Tiles come from a MapTileFileArchiveProvider over the file, backed by a
 * MapTileApproximater that scales tiles from other zooms where the archive has none.
 */
object MbTilesLayer {

    class Meta(val name: String, val format: String, val west: Double, val south: Double, val east: Double, val north: Double, val minZoom: Int, val maxZoom: Int)
    class Layer(val file: File, val meta: Meta, val overlay: TilesOverlay,
                private val provider: MapTileProviderArray, private val archive: IArchiveFile) {
        /** alpha 0..255; 255 = no filter */
        fun setAlpha(a: Int) {
            // DST_IN keeps the tile pixels scaled by the white colour's alpha. For example, a=128
            // draws tiles at about half opacity, and a negative value is clamped to 0, which hides
            // them.
            overlay.setColorFilter(if (a >= 255) null
            else android.graphics.PorterDuffColorFilter(android.graphics.Color.argb(a.coerceIn(0, 255), 255, 255, 255),
                android.graphics.PorterDuff.Mode.DST_IN))
        }
        /**
         * Each step is guarded on its own, so a failure in one still lets the later ones run.
         */
        internal fun release(map: MapView) {
            try { overlay.onDetach(map) } catch (e: Exception) { }
            try { provider.detach() } catch (e: Exception) { }
            try { archive.close() } catch (e: Exception) { }
        }
    }

    /** Read bounds/zooms/format straight from the file's metadata table. Null if it isn't a valid MBTiles. */
    fun readMeta(file: File): Meta? {
        if (!file.exists()) return null
        var db: SQLiteDatabase? = null
        return try {
            db = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            val m = HashMap<String, String>()
            // If a name appears twice, the later row wins.
            db.rawQuery("SELECT name,value FROM metadata", null).use { c -> while (c.moveToNext()) m[c.getString(0)] = c.getString(1) }
            // A missing bounds entry gives null, and a non-numeric part throws and also gives
            // null. For example, "-10, 40, 5, 50" becomes [-10.0, 40.0, 5.0, 50.0].
            val b = m["bounds"]?.split(",")?.map { it.trim().toDouble() } ?: return null
            if (b.size < 4) return null
            // A non-integer minzoom or maxzoom throws, which makes the result null.
            Meta(m["name"] ?: file.nameWithoutExtension, m["format"] ?: "png",
                b[0], b[1], b[2], b[3], m["minzoom"]?.toInt() ?: 0, m["maxzoom"]?.toInt() ?: 18)
        } catch (e: Exception) { null }
        finally { try { db?.close() } catch (e: Exception) { } }
    }

    fun add(map: MapView, ctx: Context, file: File, alpha: Int = 255): Layer? {
        val meta = readMeta(file) ?: return null
        val archive = try { MBTilesFileArchive.getDatabaseFileArchive(file) } catch (e: Exception) { return null }
        // "jpg" and "jpeg" map to .jpg, and any other format, such as "webp", falls back to .png.
        val ext = if (meta.format.startsWith("jp")) ".jpg" else ".png"
        // With maxZoom 14 this is 22, and with maxZoom 19 it is 24.
        val outMax = maxOf(meta.maxZoom + 5, 22)  // upscale past the file's deepest zoom
        val source = XYTileSource("fm_" + file.nameWithoutExtension, meta.minZoom, outMax, 256,
            ext, arrayOf("http://localhost/"))
        val recv = SimpleRegisterReceiver(ctx.applicationContext)
        val archiveProvider = MapTileFileArchiveProvider(recv, source, arrayOf<IArchiveFile>(archive))
        val approx = MapTileApproximater().also { it.addProvider(archiveProvider) }
        // The archive is asked first, and the approximater fills in where it has no tile.
        val provider = MapTileProviderArray(source, recv, arrayOf<MapTileModuleProviderBase>(archiveProvider, approx))
        // Transparent placeholders keep tiles that are still loading from hiding the layers
        // beneath.
        val overlay = TilesOverlay(provider, ctx, false, false).also { it.loadingBackgroundColor = android.graphics.Color.TRANSPARENT; it.loadingLineColor = android.graphics.Color.TRANSPARENT }
        val layer = Layer(file, meta, overlay, provider, archive)
        layer.setAlpha(alpha)
        map.overlays.add(0, overlay)  // bottom → renders under the other overlays
        map.invalidate()
        return layer
    }

    fun remove(map: MapView, layer: Layer) {
        // The overlay is removed before release, so the map doesn't draw it after its provider is
        // detached.
        map.overlays.remove(layer.overlay)
        layer.release(map)
        map.invalidate()
    }
}
