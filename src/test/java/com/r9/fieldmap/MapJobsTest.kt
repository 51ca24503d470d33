/*
 * Runs the map, layer and offline-data features of MainActivity end to end under Robolectric with
 * native graphics, driving them through the layers button, dialogs and file answers, then checking
 * the map's tile source, overlays, toasts and saved preferences. A FireStub HTTP server started
 * before each test serves the update manifest, elevation and tile URLs that setUp writes into
 * preferences, and tearDown stops it and closes Router. Many tests call restart to prove that a
 * choice comes back from preferences and files alone. TileBuildState is static and shared between
 * tests, so setUp clears its finished file and error first.
 */
package com.r9.fieldmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.graphhopper.GraphHopper
import com.graphhopper.config.Profile
import com.graphhopper.util.CustomModel
import com.r9.fieldmap.stubs.FireStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.osmdroid.tileprovider.modules.OfflineTileProvider
import org.osmdroid.tileprovider.modules.SqlTileWriter
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.TilesOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The map, layers and offline-data jobs, each run from the app's own buttons and menus. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapJobsTest {
    /**
     * A fresh folder for each test, deleted afterwards, holds imported files that must not sit in
     * the app's own storage.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var stub: FireStub
    /**
     * A getter, so it is read again on each use. Tests write tiles/ and overlays/ files under it,
     * where the app finds them at start.
     */
    private val ext get() = app().getExternalFilesDir(null)!!

    @Before fun setUp() {
        stub = FireStub().start()
        // commit rather than apply, so both URLs are on disk before launch reads them.
        prefs().edit().putString("update_url", "${stub.url}/version.json").putString("dem_url", "${stub.url}/dem").commit()
        // These statics outlive a test in the same JVM, and a result left from an earlier build
        // would show up as a finished layer.
        TileBuildState.finishedFile = null; TileBuildState.error = null
    }

    /**
     * Router holds a static graph, and closing it stops a graph loaded in one test from serving
     * routes in the next.
     */
    @After fun tearDown() { stub.stop(); Router.close() }

    private fun answerFile(a: MainActivity, f: File) = answer(a, Uri.fromFile(f))

    /**
     * Pauses, stops and destroys the old activity before launching a new one, so the new one can
     * only rebuild its state from preferences and files.
     */
    private fun restart(c: ActivityController<MainActivity>): ActivityController<MainActivity> { c.pause().stop().destroy(); return launch() }

    /**
     * Dismisses the list after reading its labels, so a later dialog() call does not find this
     * menu still showing.
     */
    private fun menu(a: MainActivity): List<String> { a.b.fabLayers.performClick(); idle(); return dialog().items().also { dialog().dismiss() } }

    /**
     * If the title view is missing, toString on the null text gives the string "null", so
     * comparisons fail instead of throwing.
     */
    private fun title(d: AlertDialog) = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    /**
     * Advances the main looper by three seconds of simulated time, so an animated move to a
     * layer's bounds has finished before the map centre is checked.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    private fun mbtiles(f: File, name: String): File {
        f.parentFile!!.mkdirs()
        // Writes only metadata and no tiles. Its numbers span longitudes 100.4–100.6 and latitudes
        // 13.7–13.8, the box that the go-to check in importsMbtilesAndManagesLayers expects.
        MbTilesWriter(f).apply { writeMetadata(name, "", "png", 100.4, 13.7, 100.6, 13.8, 10, 14, ""); finish() }
        return f
    }

    /**
     * Takes the bounds in north, east, south, west order, e.g. inside(a, 13.8, 100.6, 13.7, 100.4)
     * for the mbtiles box.
     */
    private fun inside(a: MainActivity, n: Double, e: Double, s: Double, w: Double) =
        a.b.map.mapCenter.run { latitude in s..n && longitude in w..e }

    /**
     * Seeds an image overlay, an mbtiles layer, a waypoint and a saved view, then checks that all
     * of them appear on launch. Each tap on the coordinate bar moves it to the next format:
     * decimal, then a form starting 47P, then UTM, then decimal again. The chosen format survives
     * a restart.
     */
    @Test fun startsWithTheSavedMapAndCyclesTheCoordinateBar() {
        // An 8×8 JPEG is enough, because only the overlay's presence is checked and not its
        // pixels.
        val jpg = File(ext, "overlays/ov_1.jpg").apply { parentFile!!.mkdirs()
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        val mb = mbtiles(File(ext, "tiles/a.mbtiles"), "ชั้น A")
        AppDb(app()).addWaypoint("จุดนัด", "", 13.76, 100.51)
        // Four latitude/longitude corner pairs spanning 13.7–13.8 N and 100.5–100.6 E.
        val ov = JSONArray().put(JSONObject().put("id", 1).put("name", "ภาพ").put("file", jpg.path)
            .put("corners", JSONArray(listOf(13.8, 100.5, 13.8, 100.6, 13.7, 100.6, 13.7, 100.5))))
        val mbs = JSONArray().put(JSONObject().put("id", "mb1").put("name", "ชั้น A").put("file", mb.path))
        var c = launch(prefs = mapOf("lat" to 13.75f, "lon" to 100.5f, "zoom" to 12f, "layer" to "topo",
            "overlays_json" to ov, "mbtiles_json" to mbs))
        var a = c.get()
        assertEquals("OpenTopoMap", a.b.map.tileProvider.tileSource.name())
        val ovs = a.b.map.overlays
        assertTrue(ovs.any { it is ImageOverlay } && ovs.any { it is TilesOverlay } && ovs.any { it is Marker && it.title == "จุดนัด" })
        // The bar reads "lat, lon  ·  z12.0" in decimal mode. Cutting at the zoom suffix and then
        // at the comma leaves the two numbers.
        val (lat, lon) = a.b.coordBar.text.split("  ·  z12.0")[0].split(", ").map { it.toDouble() }
        assertTrue(a.b.coordBar.text.toString(), Math.abs(lat - 13.75) < 1e-3 && Math.abs(lon - 100.5) < 1e-3)
        a.b.coordBar.performClick()
        // 13.75 N, 100.5 E lies in UTM zone 47, latitude band P, so the second format begins with
        // 47P.
        assertTrue(a.b.coordBar.text.toString(), a.b.coordBar.text.startsWith("47P"))
        c = restart(c); a = c.get()
        assertTrue(a.b.coordBar.text.startsWith("47P"))
        a.b.coordBar.performClick()
        assertTrue(a.b.coordBar.text.toString(), a.b.coordBar.text.startsWith("UTM 47N "))
        a.b.coordBar.performClick()
        assertTrue(a.b.coordBar.text.startsWith("13.750"))
        // Three taps have brought the mode back to the first format, stored as 0.
        assertEquals(0, prefs().getInt("coordmode", -1))
    }

    /**
     * Base-map choice, the refusal to switch to offline when no files exist, and a custom URL
     * source that is added, used after a restart and then deleted.
     */
    @Test fun choosesBaseMapsAndCustomSources() {
        var c = launch(); var a = c.get()
        tapMenu(a.b.fabLayers, "ดาวเทียม (Esri)")
        assertEquals("EsriWorldImagery", a.b.map.tileProvider.tileSource.name())
        tapMenu(a.b.fabLayers, "แผนที่ออฟไลน์ (.mbtiles)")   // no files yet: stays online
        assertEquals("ยังไม่มีไฟล์แผนที่ออฟไลน์ — นำเข้าไฟล์ .mbtiles ก่อน", lastToast())
        assertEquals("osm", prefs().getString("layer", null))
        tapMenu(a.b.fabLayers, "เพิ่ม/จัดการชั้นแผนที่จาก URL")
        dialog().pick("เพิ่มชั้นแผนที่ใหม่")
        // The add dialog's first two text fields are the name and the URL template.
        val (name, url) = dialog().views<EditText>()
        name.setText("สนาม"); url.setText("${stub.url}/tile/{z}/{x}/{y}.png")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        tapMenu(a.b.fabLayers, "🌐 สนาม")
        // A custom source is saved by its position in custom_sources, so the first one is
        // custom:0.
        assertEquals("custom:0", prefs().getString("layer", null))
        c = restart(c); a = c.get()
        // The restored source fills the template with z=14, x=1, y=2, e.g. .../tile/14/1/2.png.
        assertEquals("${stub.url}/tile/14/1/2.png",
            (a.b.map.tileProvider.tileSource as org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase)
                .getTileURLString(org.osmdroid.util.MapTileIndex.getTileIndex(14, 1, 2)))
        tapMenu(a.b.fabLayers, "เพิ่ม/จัดการชั้นแผนที่จาก URL")
        dialog().pick("ลบ: สนาม")
        assertEquals("[]", prefs().getString("custom_sources", null))
        // Deleting the source also removes it from the layers menu.
        assertFalse(menu(a).any { "สนาม" in it })
    }

    /**
     * Downloads the visible area from a custom source into osmdroid's SQLite tile cache, then cuts
     * the network and restarts. The tile under the map centre must still be drawn from the cache.
     */
    @Test fun downloadsTheVisibleAreaAndShowsItOffline() {
        val src = JSONArray().put(JSONObject().put("name", "สนาม").put("url", "${stub.url}/tile/{z}/{x}/{y}.png").put("max", 19))
        var c = launch(prefs = mapOf("lat" to 13.75f, "lon" to 100.5f, "zoom" to 14f, "custom_sources" to src, "layer" to "custom:0"))
        tapMenu(c.get().b.fabLayers, "ดาวน์โหลดพื้นที่นี้ไว้ใช้ออฟไลน์")
        dialog().pick("ละเอียดถึงซูม 15")
        // Downloading every tile up to zoom 15 can take a while, so the wait is longer than the
        // default.
        waitUntil(60_000) { lastToast()?.startsWith("ดาวน์โหลดเสร็จแล้ว ✓") == true }
        // Cached rows are stored under the provider name custom0, which comes from the layer key
        // custom:0.
        assertTrue(SqlTileWriter().getRowCount("custom0") > 0)
        stub.stop()   // network off
        c = restart(c)
        val m = c.get().b.map
        val ts = MapView.getTileSystem()
        // FireStub paints each tile in a colour derived from its z/x/y, so the expected colour is
        // that of the zoom-14 tile under 13.75 N, 100.5 E.
        val want = FireStub.tileRgb(14, ts.getTileXFromLongitude(100.5, 14), ts.getTileYFromLatitude(13.75, 14))
        val bmp = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        // The mask drops the alpha byte before comparing. Drawing is retried until cached tiles
        // have loaded.
        waitUntil { m.draw(Canvas(bmp)); bmp.getPixel(m.width / 2, m.height / 2) and 0xFFFFFF == want }
    }

    /**
     * Imports an .mbtiles file as the offline base map, then covers a layer file found in tiles/
     * without being listed. The test hides it, changes its opacity, moves to it and deletes it,
     * checking after restarts that each change was saved.
     */
    @Test fun importsMbtilesAndManagesLayers() {
        var c = launch(prefs = mapOf("lat" to 13.75f, "lon" to 100.5f, "zoom" to 12f)); var a = c.get()
        tapMenu(a.b.fabLayers, "นำเข้าไฟล์แผนที่ออฟไลน์")
        answerFile(a, mbtiles(tmp.newFile("area.mbtiles"), "พื้นที่"))
        waitUntil { lastToast()?.startsWith("นำเข้าแล้ว") == true }
        assertTrue(a.b.map.tileProvider is OfflineTileProvider)
        assertEquals("offline", prefs().getString("layer", null))
        // The file sits in tiles/ but is not in mbtiles_json. The next start must discover it and
        // add it to the menu.
        mbtiles(File(ext, "tiles/ov_9.mbtiles"), "แปลง B")   // a finished build nobody registered
        c = restart(c); a = c.get()
        assertTrue(a.b.map.tileProvider is OfflineTileProvider)
        // The base map stays offline after the restart, and the toast counts the one discovered
        // layer.
        assertEquals("พบเลเยอร์แผนที่ 1 รายการ เพิ่มเข้าเมนูแล้ว", lastToast())
        assertTrue(a.b.map.overlays.any { it is TilesOverlay })
        tapMenu(a.b.fabLayers, "🗺 แปลง B  ✓ (แสดงอยู่)")
        assertEquals("ซ่อนแผนที่: แปลง B", lastToast())
        assertFalse(a.b.map.overlays.any { it is TilesOverlay })
        tapMenu(a.b.fabLayers, "จัดการเลเยอร์ถาวร (1)")
        // The label marks the layer as hidden, with a size that rounds to 0MB for this tile-less
        // file and opacity at 100%.
        dialog().pick("🚫 แปลง B  (0MB, 100%)")
        dialog().pick("ความโปร่งใส")
        // This slider value is later listed as 50%.
        dialog().views<SeekBar>().single().progress = 128
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        tapMenu(a.b.fabLayers, "จัดการเลเยอร์ถาวร (1)")
        dialog().pick("แปลง B"); dialog().pick("ไปที่แผนที่นี้"); settle()
        assertTrue(inside(a, 13.8, 100.6, 13.7, 100.4))
        c = restart(c); a = c.get()
        assertFalse(a.b.map.overlays.any { it is TilesOverlay })
        tapMenu(a.b.fabLayers, "จัดการเลเยอร์ถาวร (1)")
        // Both the hidden state and the 50% opacity came back after the restart.
        dialog().pick("🚫 แปลง B  (0MB, 50%)")
        dialog().pick("ลบเลเยอร์"); dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Deleting removes the file on disk as well as the saved entry.
        assertFalse(File(ext, "tiles/ov_9.mbtiles").exists())
        assertEquals("[]", prefs().getString("mbtiles_json", null))
    }

    /**
     * A GeoTIFF is imported first as a single image overlay that is hidden, faded, moved to and
     * deleted. It is then built into a permanent tile layer by TileBuildService, which must
     * survive being sent to the background and an activity restart. A second build that is
     * cancelled must leave nothing behind.
     */
    @Test fun importsGeoTiffAsOverlayOrAsPermanentLayer() {
        // The pixel function puts (x*7) in bits 16–23 and y in the low byte, so the image is not a
        // flat colour.
        TiffFixtures.write(tmp.root, TiffFixtures.Spec("a.tif", 1600, 1200, 8, 3, 2, { x, y -> (x * 7 and 0xFF shl 16) or (y and 0xFF) }))
        val tif = File(tmp.root, "a.tif")
        var c = launch(); var a = c.get()
        tapMenu(a.b.fabLayers, "นำเข้าแผนที่ซ้อน GeoTIFF"); answerFile(a, tif)
        dialog().pick("ภาพเดียว")
        waitUntil { lastToast() == "นำเข้าแผนที่ซ้อน \"geotiff\" แล้ว" }
        val ov = a.b.map.overlays.filterIsInstance<ImageOverlay>().single()
        fun manage(action: String) { tapMenu(a.b.fabLayers, "จัดการแผนที่ซ้อนแบบภาพ (1)"); dialog().pick("geotiff"); dialog().pick(action) }
        manage("ซ่อน")
        assertFalse(ov.isEnabled)
        // Hiding is saved as visible=false in the overlay's JSON entry, not just applied to the
        // overlay on screen.
        assertFalse(JSONArray(prefs().getString("overlays_json", null)).getJSONObject(0).getBoolean("visible"))
        manage("ปรับความโปร่งใส")
        // 178 of 255 is 69.8%, and the toast shows 69%.
        assertEquals(178 to "ความโปร่งใส 69%", ov.alphaInt to lastToast())
        manage("ไปที่แผนที่นี้"); settle()
        // Going to the overlay turns it back on and centres the map within 14.3–14.5 N, 99.9–100.1
        // E.
        assertTrue(ov.isEnabled && inside(a, 14.5, 100.1, 14.3, 99.9))
        manage("ลบ"); dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("[]", prefs().getString("overlays_json", null))
        assertFalse(a.b.map.overlays.any { it is ImageOverlay })

        // permanent layer: plan → build in the service → run in background → restart mid-build → layer on the map
        fun plan() {
            tapMenu(a.b.fabLayers, "นำเข้าแผนที่ซ้อน GeoTIFF"); answerFile(a, tif)
            dialog().pick("เลเยอร์ถาวร (มาตรฐาน)")
            // Waits for the build-confirmation dialog, because the file is read before it appears.
            waitUntil { title(dialog()) == "สร้างเลเยอร์ถาวร" }
            dialog().press(AlertDialog.BUTTON_POSITIVE)
        }
        // Robolectric only records a service start, so this builds TileBuildService from the
        // recorded intent and delivers that intent with start id 1.
        fun service() = Robolectric.buildService(TileBuildService::class.java, shadowOf(app()).nextStartedService).create().startCommand(0, 1)
        plan(); service()
        assertEquals("กำลังสร้างแผนที่ซ้อน", title(dialog()))
        dialog().press(AlertDialog.BUTTON_NEGATIVE)   // ทำงานเบื้องหลัง
        // The real sleep and idle let progress updates reach the main thread. The dialog must stay
        // closed even as progress arrives.
        waitUntil { TileBuildState.done > 0 }; Thread.sleep(200); idle()   // progress has come in since
        assertFalse(dialog().isShowing)
        c = restart(c); a = c.get()
        // A build still running at start reopens its progress dialog.
        assertTrue(dialog().isShowing && title(dialog()) == "กำลังสร้างแผนที่ซ้อน")
        // The full build at every zoom can be slow, so the wait runs to two minutes.
        waitUntil(120_000) { !TileBuildState.running && !dialog().isShowing }
        assertEquals("สร้างเลเยอร์ \"geotiff\" เสร็จแล้ว ✓ ชัดทุกระดับซูม", lastToast())
        assertTrue(a.b.map.overlays.any { it is TilesOverlay })
        // Exactly one permanent layer is now saved in mbtiles_json.
        assertEquals(1, JSONArray(prefs().getString("mbtiles_json", null)).length())

        // a second build, cancelled: no new layer, no file left
        plan(); val s2 = service()
        dialog().press(AlertDialog.BUTTON_NEUTRAL)   // ยกเลิกการสร้าง
        // Cancelling records another service start, and this delivers that intent to the running
        // service with start id 2.
        s2.get().onStartCommand(shadowOf(app()).nextStartedService, 0, 2)
        waitUntil(60_000) { !TileBuildState.running }
        // Only the first build's output remains in tiles/.
        assertEquals(1, File(ext, "tiles").listFiles()!!.size)
        assertEquals(1, menu(a).count { it.startsWith("🗺 geotiff") })
    }

    /**
     * The MGRS grid toggle, whose menu label shows the current state, and its persistence across a
     * restart.
     */
    @Test fun gridOnAndOff() {
        var c = launch(); var a = c.get()
        tapMenu(a.b.fabLayers, "กริด MGRS: ปิด")
        assertTrue(a.gridOverlay!!.isEnabled && a.b.map.overlays.contains(a.gridOverlay))
        assertEquals("เปิดกริด MGRS", lastToast())
        c = restart(c); a = c.get()
        assertTrue(a.gridOverlay!!.isEnabled)
        tapMenu(a.b.fabLayers, "กริด MGRS: เปิด ✓")
        // getBoolean defaults to true here, so this passes only if false was actually stored.
        assertFalse(a.gridOverlay!!.isEnabled || prefs().getBoolean("grid", true))
    }

    /**
     * Elevation tiles for the visible area are fetched once, their values read back, a second
     * request is refused as already present, and a request at too wide a zoom is refused.
     */
    @Test fun downloadsElevationForTheVisibleArea() {
        val a = launch(prefs = mapOf("lat" to 13.5f, "lon" to 100.5f, "zoom" to 12f)).get()
        tapMenu(a.b.fabLayers, "โหลดข้อมูลความสูง (DEM)")
        waitUntil(60_000) { lastToast() == "ความสูง: สำเร็จ 1 ไทล์ ✓" }
        // Heights from the downloaded tile must match the stub's height function within 1 m.
        assertEquals(FireStub.height(13.52, 100.47).toDouble(), Dem.elevationAt(13.52, 100.47)!!, 1.0)
        tapMenu(a.b.fabLayers, "โหลดข้อมูลความสูง (DEM)")
        assertEquals("มีข้อมูลความสูงบริเวณนี้แล้ว ✓", lastToast())
        a.b.map.controller.setZoom(6.0); idle()
        tapMenu(a.b.fabLayers, "โหลดข้อมูลความสูง (DEM)")
        // At zoom 6 the view covers many tiles, and the message must give the count and ask the
        // user to zoom in.
        assertTrue(lastToast()!!, lastToast()!!.matches(Regex("พื้นที่กว้างเกิน \\(\\d+ ไทล์\\) — ซูมเข้าก่อน")))
    }

    /**
     * A road graph imported from a zip. Here GraphHopper builds a graph from a three-node street,
     * a zip missing properties is rejected, and a complete zip is accepted and routed on.
     */
    @Test fun importsARoadGraph() {
        val osm = tmp.newFile("roads.osm").apply { writeText("""<?xml version="1.0"?><osm version="0.6">
            <node id="1" lat="13.750" lon="100.500"/><node id="2" lat="13.750" lon="100.510"/><node id="3" lat="13.760" lon="100.510"/>
            <way id="10"><nd ref="1"/><nd ref="2"/><nd ref="3"/><tag k="highway" v="residential"/></way></osm>""") }
        val dir = tmp.newFolder("gh")
        // setMinNetworkSize(0) keeps this tiny network, which would otherwise be too small to
        // keep. Both car and foot profiles are built.
        GraphHopper().setOSMFile(osm.path).setGraphHopperLocation(dir.path).setMinNetworkSize(0).setProfiles(
            Profile("car").setVehicle("car").setWeighting("custom").setCustomModel(CustomModel()),
            Profile("foot").setVehicle("foot").setWeighting("custom").setCustomModel(CustomModel())).importOrLoad().close()
        fun zip(name: String, files: List<File>) = tmp.newFile(name).apply {
            // Each graph file goes under graph/ in the archive.
            ZipOutputStream(outputStream()).use { z -> files.forEach { z.putNextEntry(ZipEntry("graph/" + it.name)); z.write(it.readBytes()) } } }
        val a = launch().get()
        tapMenu(a.b.fabLayers, "นำเข้ากราฟถนน (นำทางตามถนน)")
        // Leaves out the properties file, so the import must reject the archive.
        answerFile(a, zip("bad.zip", dir.listFiles()!!.filter { it.name != "properties" }))
        waitUntil { lastToast() == "ไฟล์ zip ไม่มีข้อมูลกราฟ (ต้องมีไฟล์ properties, nodes, edges …)" }
        tapMenu(a.b.fabLayers, "นำเข้ากราฟถนน (นำทางตามถนน)")
        answerFile(a, zip("graph.zip", dir.listFiles()!!.toList()))
        waitUntil { lastToast()?.startsWith("นำเข้ากราฟถนนแล้ว") == true }
        val r = Router.route(13.750, 100.501, 13.759, 100.510, "car")
        // If no route is found, the router's load error becomes the failure message.
        assertNotNull(Router.loadError, r)
        // The route runs about 0.009° east at 13.75 N (about 975 m) and then 0.009° north (about
        // 995 m), near 1970 m in all.
        assertEquals(1970.0, r!!.distanceM, 100.0)
        assertTrue(menu(a).contains("🚗 นำเข้ากราฟถนนใหม่ (มีแล้ว ✓)"))
    }

    /**
     * The unit logo is shown, and the crosshair toggle (which also hides the pin chip) persists
     * across a restart.
     */
    @Test fun crosshairOnAndOffAndTheUnitLogo() {
        var c = launch(); var a = c.get()
        assertTrue(a.b.unitLogo.visibility == View.VISIBLE && a.b.unitLogo.drawable != null)
        assertEquals(View.VISIBLE, a.b.crosshair.visibility)
        tapMenu(a.b.fabLayers, "กากบาทกลางจอ: เปิด ✓")
        assertEquals(View.GONE to View.GONE, a.b.crosshair.visibility to a.b.pinChip.visibility)
        assertEquals("ปิดกากบาทกลางจอ", lastToast())
        c = restart(c); a = c.get()
        assertEquals(View.GONE, a.b.crosshair.visibility)
        tapMenu(a.b.fabLayers, "กากบาทกลางจอ: ปิด")
        assertEquals(View.VISIBLE, a.b.crosshair.visibility)
    }

    /**
     * The update check at start: a newer version prompts the user, skipping it stores its code,
     * and skipped, equal or older codes do not prompt. A still newer code prompts again and opens
     * the APK URL.
     */
    @Test fun updateCheckAtStart() {
        stub.put("version", mapOf("versionCode" to 2, "versionName" to "1.1", "url" to "${stub.url}/fieldmap.apk", "notes" to "แก้บั๊ก"))
        var c = launch()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("🆕 มีเวอร์ชันใหม่  v1.1", title(dialog()))
        dialog().press(AlertDialog.BUTTON_NEGATIVE)   // ข้ามเวอร์ชันนี้
        assertEquals(2, prefs().getInt("skip_update_code", 0))
        // Code 1 counts as equal here, and 0 as older.
        for (code in listOf(2, 1, 0)) {   // skipped, equal, older: nothing asks
            stub.put("version/versionCode", code)
            // The real sleep and idle give any check started on launch time to post its dialog
            // before the assert.
            c = restart(c); Thread.sleep(1500); idle()
            assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        }
        stub.put("version/versionCode", 3)
        val a = restart(c).get()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Accepting the update starts an activity whose data is the manifest's APK URL.
        assertEquals("${stub.url}/fieldmap.apk", shadowOf(a).nextStartedActivity.dataString)
    }
}
