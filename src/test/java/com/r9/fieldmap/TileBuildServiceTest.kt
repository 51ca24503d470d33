/*
 * Runs TileBuildService under Robolectric on GeoTIFFs written by TiffFixtures and follows it
 * through TileBuildState, which the service updates from another thread while the test polls. The
 * main test compares the finished MBTiles file with a TilePyramidBuilder plan computed separately.
 * It also checks each zoom's tile pixels against the source colours by projecting them back into
 * source pixel space. Other tests cover a single-strip source, a cancel and a non-TIFF input, and
 * only a successful build may leave a file behind. Native graphics mode lets BitmapFactory really
 * decode the stored tiles.
 */
package com.r9.fieldmap

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.abs
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TileBuildServiceTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter, so each access asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    // 320×240 RGB on UTM 47N, 10 m pixels, four flat quadrants (TiffFixtures' georeference)
    private val colours = intArrayOf(0xC81E1E, 0x1EC81E, 0x1E1EC8, 0xDCDC28)
    /**
     * The index is 0 or 1 by side plus 0 or 2 by half; x 200, y 50 gives 1, the second colour.
     */
    private fun colourAt(x: Double, y: Double) = colours[(if (x < 160) 0 else 1) + (if (y < 120) 0 else 2)]
    private fun source(): File {
        // The pixel function hands the 24-bit colour to the RGB split in TiffFixtures.
        TiffFixtures.write(tmp.root, TiffFixtures.Spec("quad.tif", 320, 240, 8, 3, 2, { x, y -> colourAt(x.toDouble(), y.toDouble()) }))
        return File(tmp.root, "quad.tif")
    }

    private fun start(src: File, out: File, extraZoom: Int = 0): ServiceController<TileBuildService> =
        Robolectric.buildService(TileBuildService::class.java, Intent(app, TileBuildService::class.java)
            .putExtra("src", src.path).putExtra("out", out.path).putExtra("name", "แปลง A").putExtra("extraZoom", extraZoom))
            .create().startCommand(0, 1)

    /**
     * Polls for up to 120 s; if it still fails after that, the build never ended.
     */
    private fun waitEnd() {
        val until = System.currentTimeMillis() + 120_000
        while (TileBuildState.running && System.currentTimeMillis() < until) Thread.sleep(10)
        assertFalse(TileBuildState.running)
    }

    @Test
    fun buildsEveryZoomOfThePlanWithTheSourceColours() {
        val src = source()
        // Planned with extraZoom 0, the same as start()'s default, so bounds, zooms and tile count
        // can be compared.
        val plan = StreamingGeoTiff.openSource(src).use { TilePyramidBuilder.plan(it, 0) }
        val out = File(tmp.newFolder("tiles"), "ov_1.mbtiles")
        start(src, out)
        // running must already be true when startCommand returns; otherwise waitEnd could pass
        // before the build began.
        assertTrue(TileBuildState.running)
        waitEnd()
        assertNull(TileBuildState.error)
        assertEquals(out.absolutePath, TileBuildState.finishedFile)
        assertEquals("แปลง A", TileBuildState.layerName)
        assertEquals(plan.tilesTotal, TileBuildState.done)
        // The folder must hold only the output, so no working file may be left.
        assertEquals(listOf(out), out.parentFile!!.listFiles()!!.toList())
        // The layer is registered in mbtiles_json with its absolute path and display name.
        val reg = JSONArray(app.getSharedPreferences("fieldmap", Context.MODE_PRIVATE).getString("mbtiles_json", "[]")).getJSONObject(0)
        assertEquals(out.absolutePath to "แปลง A", reg.getString("file") to reg.getString("name"))

        val db = SQLiteDatabase.openDatabase(out.path, null, SQLiteDatabase.OPEN_READONLY)
        val meta = HashMap<String, String>()
        db.rawQuery("SELECT name,value FROM metadata", null).use { while (it.moveToNext()) meta[it.getString(0)] = it.getString(1) }
        assertEquals("${plan.west},${plan.south},${plan.east},${plan.north}", meta["bounds"])
        assertEquals(plan.minZoom.toString() to plan.maxZoom.toString(), meta["minzoom"] to meta["maxzoom"])
        assertEquals("jpg", meta["format"])
        assertTrue(plan.minZoom < plan.maxZoom)   // parents are built too

        val px = IntArray(256 * 256)
        for (z in plan.minZoom..plan.maxZoom) {
            var checked = 0
            db.rawQuery("SELECT tile_column,tile_row,tile_data FROM tiles WHERE zoom_level=?", arrayOf("$z")).use { c ->
                while (c.moveToNext()) {
                    // Rows are stored in TMS order and turned into XYZ rows for the pixel-centre
                    // maths.
                    val tx = c.getInt(0); val ty = TileMath.tmsYToXyz(c.getInt(1), z); val blob = c.getBlob(2)
                    BitmapFactory.decodeByteArray(blob, 0, blob.size).getPixels(px, 0, 256, 0, 0, 256, 256)
                    // JPEG data begins with 0xFF, and this choice decides the wider margin below.
                    val jpeg = blob[0] == 0xFF.toByte()
                    // Checks every second pixel in each direction, a quarter of the tile.
                    for (j in 0 until 256 step 2) for (i in 0 until 256 step 2) {
                        val p = px[j * 256 + i]
                        // Pixels that are not fully opaque lie outside the source and are skipped.
                        if (p ushr 24 != 255) continue
                        val lat = TileMath.pixelCentreLat(z, ty, j); val lon = TileMath.pixelCentreLon(z, tx, i)
                        val u = CoordUtil.toUtm(lat, lon, CoordUtil.WGS84, 47)
                        // The origin is the top-left corner, so x grows with easting and y grows
                        // as northing falls, 10 m per pixel.
                        val x = (u.e - 600000) / 10; val y = (1600000 - u.n) / 10
                        // away from the quadrant edges by the tile pixel's footprint (JPEG blocks blur 16 px)
                        val m = TileMath.resolution(z, lat) / 10 * (if (jpeg) 16 else 1) + 2
                        // m is one tile pixel's ground size in source pixels, times 16 for JPEG,
                        // plus 2; tile pixels of 2.4 m stored as JPEG give 0.24·16 + 2 ≈ 5.8.
                        // Every opaque pixel must lie inside the raster grown by m.
                        assertTrue("z$z pixel off the source", x > -m && y > -m && x < 320 + m && y < 240 + m)
                        // Pixels within m of a quadrant border, or outside the raster itself, are
                        // checked only for bounds.
                        if (min(abs(x - 160), abs(y - 120)) < m || x < 0 || y < 0 || x >= 320 || y >= 240) continue
                        val e = colourAt(x, y)
                        // Each of the three 8-bit channels must lie within 24 of the source
                        // colour.
                        for (sh in intArrayOf(0, 8, 16)) assertTrue("z$z colour ${Integer.toHexString(p)} ≠ ${Integer.toHexString(e)}",
                            abs((p shr sh and 0xFF) - (e shr sh and 0xFF)) <= 24)
                        checked++
                    }
                }
            }
            assertTrue("no source-coloured tile at z$z", checked > 0)
        }
        db.close()
    }

    @Test
    fun oneStripMarkedWithTheLargestRowsPerStripReadsEveryRow() {
        // 0xFFFFFFFF is the largest 32-bit row count and marks the whole image as one strip; the
        // reader must still deliver all 240 rows.
        TiffFixtures.write(tmp.root, TiffFixtures.Spec("one.tif", 320, 240, 8, 3, 2, { x, y -> colourAt(x.toDouble(), y.toDouble()) }, rps = 0xFFFFFFFFL))
        val band = IntArray(320 * 240)
        // The band is filled row by row, 320 wide, so index 200·320 + 300 is pixel (300, 200).
        StreamingGeoTiff.openSource(File(tmp.root, "one.tif")).use { it.readBand(0, 239, 0, 319, band) }
        // Alpha is masked off; (300, 200) lies in the bottom-right quadrant, the fourth colour.
        assertEquals(colourAt(300.0, 200.0), band[200 * 320 + 300] and 0xFFFFFF)
    }

    @Test
    fun cancelMidBuildLeavesNoFile() {
        val out = File(tmp.newFolder("tiles"), "ov_2.mbtiles")
        // Three extra zoom levels make the build long enough to cancel before it ends.
        val ctl = start(source(), out, extraZoom = 3)
        val until = System.currentTimeMillis() + 60_000
        // Polls every 1 ms until the first tile is done or the build has ended on its own.
        while (TileBuildState.done == 0L && TileBuildState.running && System.currentTimeMillis() < until) Thread.sleep(1)
        assertTrue(TileBuildState.running)
        // The cancel arrives as a second start command carrying the TILE_CANCEL action.
        ctl.get().onStartCommand(Intent(app, TileBuildService::class.java).setAction("com.r9.fieldmap.TILE_CANCEL"), 0, 2)
        waitEnd()
        // done < total shows the build stopped early. No finished file, no error and an empty
        // folder show that a cancel is not a failure and leaves nothing behind.
        assertTrue(TileBuildState.done < TileBuildState.total)
        assertNull(TileBuildState.finishedFile)
        assertNull(TileBuildState.error)
        assertEquals(emptyList<File>(), out.parentFile!!.listFiles()!!.toList())
    }

    @Test
    fun notATiffEndsWithError() {
        // A text file named .tif must fail in the reader, leaving an error and no output file.
        val src = tmp.newFile("notes.tif").apply { writeText("not a tiff") }
        val out = File(tmp.newFolder("tiles"), "ov_3.mbtiles")
        start(src, out)
        waitEnd()
        assertNotNull(TileBuildState.error)
        assertNull(TileBuildState.finishedFile)
        assertFalse(out.exists())
    }
}
