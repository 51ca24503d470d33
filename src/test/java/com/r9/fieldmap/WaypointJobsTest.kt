/*
 * Drives waypoint work end to end through MainActivity under Robolectric with native graphics. It
 * covers adding pins from the chip and by long press, the pin bubble's actions, the pin list and
 * category filter, folder operations, import of CSV, GPX, KML and KMZ, export, backup with
 * restore, and sharing the current location. Data is either seeded through AppDb before launch or
 * created by tapping. Results are then read back from the database, the map's Marker overlays,
 * shared preferences, toasts, share intents or the written files. Exported files are re-read with
 * DataImporter.parse to prove they round-trip.
 */
package com.r9.fieldmap

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.r9.fieldmap.stubs.FireStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile

/** Waypoints, folders, import, export and backup, each through the app's own buttons and menus. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WaypointJobsTest {
    /**
     * Gives each test fresh files to answer the app's save pickers with; JUnit deletes them after
     * the test.
     */
    @get:Rule val tmp = TemporaryFolder()

    /** FileProvider keeps the roots it first saw in a static; each test has a data dir of its own. */
    @Before fun freshFileRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * Joins the text of every TextView in the dialog, so one search covers its title, message and
     * fields.
     */
    private fun Dialog.text() = views<TextView>().joinToString("\n") { it.text }
    /**
     * Clicks a list row by position, for rows that the tests name by their place in the list
     * rather than by their label.
     */
    private fun AlertDialog.row(i: Int) { listView.performItemClick(listView.adapter.getView(i, null, listView), i, i.toLong()); idle() }
    /**
     * Keeps only markers whose relatedObject is a Long, the waypoint pins, so any other marker on
     * the map is left out of counts and titles.
     */
    private fun pins(a: MainActivity) = a.b.map.overlays.filterIsInstance<Marker>().filter { it.relatedObject is Long }
    /**
     * Advances the main looper clock by ms, running delayed work such as map animations and
     * long-press timers.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun more(a: MainActivity, entry: String) = tapMenu(a.b.fabMore, entry)
    /**
     * Writes an 8×8 solid green JPEG, creating parent folders first, to serve as a pin photo or an
     * overlay image.
     */
    private fun jpeg(f: File) = f.apply { parentFile!!.mkdirs() }.outputStream().use {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    /**
     * The app's external files folder, where photos and overlay images are kept; the backup test
     * deletes it to mimic a fresh install.
     */
    private fun ext() = app().getExternalFilesDir(null)!!
    /**
     * A content uri through the app's FileProvider authority, so the import picker is answered the
     * way a document provider would answer it.
     */
    private fun shared(f: File): Uri = FileProvider.getUriForFile(app(), "com.r9.fieldmap.fileprovider", f)

    /**
     * The import result dialog appears only after work on another thread posts back, so this waits
     * until a dialog other than before is the latest.
     */
    private fun nextDialog(before: Dialog?): AlertDialog { waitUntil { ShadowDialog.getLatestDialog() !== before }; return dialog() }

    /** The text the last share sheet carries. */
    private fun sharedText(a: MainActivity): String {
        // Sharing goes through a chooser; the text sits in the EXTRA_TEXT of the intent wrapped
        // inside it.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!).getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * Sends DOWN, holds for holdMs of looper time so long-press timers can fire, then sends UP.
     * 1200 ms is used as a long press and 0 as a tap.
     */
    private fun touch(a: MainActivity, x: Float, y: Float, holdMs: Long) {
        val t = SystemClock.uptimeMillis()
        a.b.map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        later(holdMs)
        a.b.map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        later(500)
    }

    /** Taps the pin titled title where the screen shows it; answers its bubble. */
    private fun tapPin(a: MainActivity, title: String): View {
        val m = pins(a).single { it.title == title }
        // Drawn once so the projection and marker positions are current before the point is turned
        // into pixels.
        a.b.map.draw(Canvas(Bitmap.createBitmap(a.b.map.width, a.b.map.height, Bitmap.Config.ARGB_8888)))
        val p = a.b.map.projection.toPixels(m.position, null)
        // Taps 8 px above the marker's geographic point, where its icon is drawn, as a plain tap
        // with no hold.
        touch(a, p.x.toFloat(), p.y - 8f, 0)
        // The bubble lives inside the map view; its root is returned so callers can look up every
        // bubble field by id.
        return a.b.map.findViewById<View>(R.id.bubbleTitle).rootView
    }

    /**
     * Reads a pixel straight from the marker icon's bitmap, to check which colour the pin was
     * drawn in.
     */
    private fun iconPixel(m: Marker, x: Int, y: Int) = (m.icon as BitmapDrawable).bitmap.getPixel(x, y)

    @Test fun addWaypointFromChipAndLongPress() {
        val a = launch(prefs = mapOf("lat" to 13.75f, "lon" to 100.5f, "zoom" to 15f)).get()
        // 📍 at the centre: name, note, category 4, a new folder and the first palette colour
        a.b.pinChip.performClick(); idle()
        // The chip opens the add dialog for the map centre; its first two EditTexts are the name
        // and the note.
        val d = dialog()
        val (name, note) = d.views<EditText>()
        // The suggested name numbers pins from 1.
        assertEquals("จุดที่ 1", name.text.toString())
        name.setText("บ่อน้ำ"); note.setText("น้ำใช้ได้")
        // Spinner position 4 is saved as category 4, as the check below shows.
        d.views<Spinner>().single().setSelection(4)
        // The button whose text contains the group label opens the folder menu; a new folder is
        // named in the nested dialog.
        d.views<Button>().first { "กลุ่ม" in it.text }.performClick(); idle()
        dialog().pick("สร้างโฟลเดอร์ใหม่")
        dialog().views<EditText>().single().setText("ลาดตระเวน"); dialog().press(AlertDialog.BUTTON_POSITIVE)
        ((d.views<HorizontalScrollView>().single().getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        d.press(AlertDialog.BUTTON_POSITIVE)
        val c = a.b.map.mapCenter
        val w = a.db.waypoints().single()
        assertEquals(listOf("บ่อน้ำ", "น้ำใช้ได้", 4, "ลาดตระเวน", 0xFFE53935.toInt()), listOf(w.name, w.note, w.cat, w.folder, w.color))
        // The pin is placed at the map centre, matched to within 1e-9 degrees.
        assertEquals(c.latitude, w.lat, 1e-9); assertEquals(c.longitude, w.lon, 1e-9)
        val m1 = pins(a).single()
        assertEquals("บ่อน้ำ", m1.title)
        // Samples the icon at its horizontal middle and 0.44 of its width plus 1.5 px down. For a
        // 48 px icon that is pixel (24, 22), which must be the chosen colour.
        assertEquals(0xFFE53935.toInt(), iconPixel(m1, m1.icon.intrinsicWidth / 2, (m1.icon.intrinsicWidth * 0.44f + 1.5f).toInt()))

        // a long press on the map: category 6 (a symbol of its own) in its own colour; the folder is remembered
        val at = a.b.map.projection.fromPixels(100, 150)
        touch(a, 100f, 150f, 1200)
        dialog().let { d2 ->
            assertEquals("จุดที่ 2", d2.views<EditText>()[0].text.toString())
            // The folder button already shows the folder chosen for the previous pin.
            assertTrue(d2.views<Button>().any { "ลาดตระเวน" in it.text })
            d2.views<Spinner>().single().setSelection(6)
            d2.press(AlertDialog.BUTTON_POSITIVE)
        }
        val w2 = a.db.waypoints()[1]
        // Colour 0 is kept when no palette colour is tapped; the pin is then drawn in the
        // category's own colour, checked below.
        assertEquals(listOf("จุดที่ 2", 6, "ลาดตระเวน", 0), listOf(w2.name, w2.cat, w2.folder, w2.color))
        assertEquals(at.latitude, w2.lat, 1e-9); assertEquals(at.longitude, w2.lon, 1e-9)
        val m2 = pins(a).single { it.title == "จุดที่ 2" }
        val s = m2.icon.intrinsicWidth
        assertEquals(s, m2.icon.intrinsicHeight)   // the round pin of a category with a symbol
        // A point at 90% of the width and mid height must carry category 6's colour.
        assertEquals(0xFF6D4C41.toInt(), iconPixel(m2, (s * 0.9f).toInt(), s / 2))

        // an empty name gets the default
        a.b.pinChip.performClick(); idle()
        // Clearing the name makes the app store its default name instead.
        dialog().views<EditText>()[0].setText(""); dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("จุด", a.db.waypoints()[2].name)
        assertEquals(3, pins(a).size)
    }

    @Test fun waypointBubbleEditsNavigatesPhotographsSharesAndDeletes() {
        // Seeded and closed before launch, so the activity reads the pin through its own database
        // handle.
        AppDb(app()).apply { addWaypoint("บ่อน้ำ", "ลึก 3 ม.", 13.75, 100.5, 0, "ลาดตระเวน") }.close()
        val a = launch(prefs = mapOf("lat" to 13.75f, "lon" to 100.5f, "zoom" to 15f)).get()
        var bub = tapPin(a, "บ่อน้ำ")
        fun txt(id: Int) = bub.findViewById<TextView>(id)
        assertEquals("บ่อน้ำ", txt(R.id.bubbleTitle).text)
        assertTrue(txt(R.id.bubbleCat).text.contains("📁 ลาดตระเวน"))
        // The bubble shows the coordinates to 5 decimals, while the share text below uses 6.
        assertTrue(txt(R.id.bubbleCoord).text.contains("13.75000, 100.50000"))
        assertEquals("ลึก 3 ม.", txt(R.id.bubbleNote).text)
        // With no photo attached, the photo view is hidden.
        assertEquals(View.GONE, bub.findViewById<View>(R.id.bubblePhoto).visibility)

        // edit
        txt(R.id.bubbleEdit).performClick(); idle()
        // The edit dialog's first field is the name; saving renames the stored waypoint.
        dialog().views<EditText>()[0].setText("บ่อน้ำใหม่"); dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("บ่อน้ำใหม่", a.db.waypoints().single().name)

        // navigate: the navigation choices
        bub = tapPin(a, "บ่อน้ำใหม่")
        txt(R.id.bubbleNav).performClick(); idle()
        assertTrue(dialog().text().contains("นำทางไป: บ่อน้ำใหม่"))
        assertTrue(dialog().items().any { "นำทางเข็มทิศ" in it })
        dialog().dismiss()

        // photo: the camera writes the picture, the path is kept and the bubble shows it
        bub = tapPin(a, "บ่อน้ำใหม่")
        txt(R.id.bubbleMore).performClick(); idle()
        dialog().pick("ถ่ายรูปแนบหมุด")
        // Only peeked, so that answer() can still take this request and reply to it.
        val cam = shadowOf(a).peekNextStartedActivityForResult().intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.action)
        val out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Writes a JPEG to the EXTRA_OUTPUT uri, as a camera app would, before the result is
        // returned.
        a.contentResolver.openOutputStream(out)!!.use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        answer(a, out)
        assertEquals("ติดรูปแล้ว", lastToast())
        val photo = a.db.waypoints().single().photo
        // The photo is stored as photos/wpt_<id>.jpg under the external files folder; the only
        // waypoint in a fresh database has id 1.
        assertEquals(File(ext(), "photos/wpt_1.jpg").path, photo)
        bub = tapPin(a, "บ่อน้ำใหม่")
        assertEquals(View.VISIBLE, bub.findViewById<View>(R.id.bubblePhoto).visibility)

        // share: name, coordinates and a map link
        txt(R.id.bubbleMore).performClick(); idle()
        dialog().pick("แชร์พิกัด")
        val t = sharedText(a)
        // The shared text starts with the name, then an MGRS line, then the coordinates to 6
        // decimals and a map link with q=lat,lon.
        assertTrue(t, t.startsWith("บ่อน้ำใหม่\nMGRS: ") && "13.750000, 100.500000" in t && "https://maps.google.com/?q=13.750000,100.500000" in t)

        // delete
        bub = tapPin(a, "บ่อน้ำใหม่")
        txt(R.id.bubbleMore).performClick(); idle()
        // Row 5 of the bubble's extra menu is the delete entry; it removes both the database row
        // and the pin.
        dialog().row(5)
        assertTrue(a.db.waypoints().isEmpty())
        assertTrue(pins(a).isEmpty())
    }

    @Test fun waypointListFiltersCategoriesAndCentresTheMap() {
        // Two pins in categories 1 and 2 with no folder.
        AppDb(app()).apply { addWaypoint("ฐาน A", "", 13.70, 100.40, 1); addWaypoint("เป้า B", "", 13.80, 100.60, 2) }.close()
        val a = launch(prefs = mapOf("lat" to 13.75f, "lon" to 100.5f, "zoom" to 12f)).get()
        more(a, "หมุดทั้งหมด")
        assertEquals(2, dialog().items().size)
        assertTrue(dialog().items()[1].contains("เป้า B") && dialog().items()[1].contains("13.800000, 100.600000"))
        // the category filter hides category 2
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Toggling row 2 hides category 2, stored as the string "2" in the "hidecats" set.
        dialog().row(2); dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(setOf("2"), prefs().getStringSet("hidecats", null))
        assertEquals(listOf("ฐาน A"), pins(a).map { it.title })
        // choosing a pin centres the map on it
        more(a, "หมุดทั้งหมด")
        // Choosing a pin animates the map; 2000 ms lets the move finish at the pin with zoom 17.
        dialog().pick("เป้า B"); later(2000)
        assertEquals(13.80, a.b.map.mapCenter.latitude, 1e-4)
        assertEquals(100.60, a.b.map.mapCenter.longitude, 1e-4)
        assertEquals(17.0, a.b.map.zoomLevelDouble, 1e-6)
    }

    @Test fun foldersCountRenameHideZoomExportSendAndDelete() {
        val stub = FireStub().start()
        // Cleared so that sending to the command post must first ask for a team code.
        TeamState.team = ""
        AppDb(app()).apply {
            addWaypoint("เฝ้า 1", "", 13.70, 100.40, 0, "จุดเฝ้า"); addWaypoint("เฝ้า 2", "ทางเข้า", 13.72, 100.44, 0, "จุดเฝ้า")
            addWaypoint("คลัง", "", 13.9, 100.9, 0, "คลัง"); addWaypoint("เดี่ยว", "", 13.5, 100.1)
        }.close()
        // The app's fire_url points at the FireStub, so sent pins can be read back from its tree.
        val a = launch(prefs = mapOf("fire_url" to stub.url)).get()
        // Opens the folder list, picks the row containing the folder name, then an action in the
        // folder's menu.
        fun folder(name: String, action: String) { more(a, "โฟลเดอร์พิกัด"); dialog().pick("📁 $name "); dialog().pick(action) }
        more(a, "โฟลเดอร์พิกัด")
        // Each folder row shows its pin count; loose pins get a last row of their own.
        assertEquals(listOf("👁 📁 คลัง   (1)", "👁 📁 จุดเฝ้า   (2)", "•  หมุดไม่มีกลุ่ม   (1)"), dialog().items())
        dialog().dismiss()

        folder("จุดเฝ้า", "ซ่อนบนแผนที่")
        // Hiding stores the folder in the "hidefolders" set; only that folder's pins leave the
        // map, and the loose pin stays.
        assertEquals(setOf("จุดเฝ้า"), prefs().getStringSet("hidefolders", null))
        assertEquals(setOf("คลัง", "เดี่ยว"), pins(a).map { it.title }.toSet())
        folder("จุดเฝ้า", "แสดงบนแผนที่")
        assertEquals(4, pins(a).size)

        folder("จุดเฝ้า", "ซูมไปที่กลุ่มนี้"); later(2000)
        val bb = a.b.map.boundingBox
        // After the zoom, the view must hold both pins of the folder but not the pin of the other
        // folder.
        assertTrue(bb.toString(), bb.contains(13.70, 100.40) && bb.contains(13.72, 100.44) && !bb.contains(13.9, 100.9))

        folder("จุดเฝ้า", "เปลี่ยนชื่อกลุ่ม")
        dialog().views<EditText>().single().setText("จุดเฝ้า 2"); dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("คลัง", "จุดเฝ้า 2"), a.db.folderNames())

        folder("จุดเฝ้า 2", "ส่งออกกลุ่มนี้")
        dialog().pick("GPX")
        val gpx = tmp.newFile("f.gpx")
        // The suggested file name swaps the space for an underscore: "จุดเฝ้า 2" becomes
        // "จุดเฝ้า_2.gpx".
        assertEquals("จุดเฝ้า_2.gpx", answer(a, Uri.fromFile(gpx)).getStringExtra(Intent.EXTRA_TITLE))
        waitUntil { lastToast() == "ส่งออก GPX แล้ว ✓" }
        assertEquals(listOf("เฝ้า 1", "เฝ้า 2"), DataImporter.parse(gpx.readBytes(), gpx.name).waypoints.map { it.name })

        // to the command post: asks the team code, then its pins are in the team's tree
        folder("จุดเฝ้า 2", "ส่งกลุ่มนี้ให้ ศปก.")
        dialog().views<EditText>().single().setText("T1"); dialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { lastToast()?.startsWith("ส่ง 2 หมุดให้ ศปก. ทีม T1") == true }
        // Each pin is stored under the key "w" followed by its database id, with name, note, lat,
        // lon and folder.
        val sent = stub.get("teams/T1/pins") as JSONObject
        val w2 = a.db.waypoints().single { it.name == "เฝ้า 2" }
        assertEquals(2, sent.length())
        sent.getJSONObject("w${w2.id}").let { assertEquals(listOf("เฝ้า 2", "ทางเข้า", 13.72, 100.44, "จุดเฝ้า 2"),
            listOf(it.getString("name"), it.getString("note"), it.getDouble("lat"), it.getDouble("lon"), it.getString("folder"))) }
        stub.stop()

        folder("คลัง", "ลบกลุ่ม"); dialog().press(AlertDialog.BUTTON_POSITIVE)          // with its pins
        folder("จุดเฝ้า 2", "ลบกลุ่ม"); dialog().press(AlertDialog.BUTTON_NEUTRAL)     // keeping the pins
        // Both folders are gone; the first delete took its pin with it, the second left its two
        // pins without a folder.
        assertTrue(a.db.folders().isEmpty())
        assertEquals(listOf("เฝ้า 1", "เฝ้า 2", "เดี่ยว"), a.db.waypoints().map { it.name })
        assertEquals(3, pins(a).size)
    }

    @Test fun importsCsvGpxKmlKmzAndRefusesABrokenFile() {
        val a = launch().get()
        // Writes the file to the cache folder, starts import, answers the picker with its content
        // uri and returns the result dialog.
        fun import(name: String, body: ByteArray): AlertDialog {
            val f = File(app().cacheDir, name).apply { writeBytes(body) }
            more(a, "นำเข้าพิกัด")
            val before = ShadowDialog.getLatestDialog()
            answer(a, shared(f))
            return nextDialog(before)
        }
        // Waits on the toast count rather than the text, since every successful import shows a
        // toast with the same start.
        fun ok(name: String, body: String, bytes: ByteArray = body.toByteArray()) {
            val d = import(name, bytes)
            assertTrue(d.text(), d.text().contains("นำเข้า: $name"))
            val n = ShadowToast.shownToastCount()
            d.press(AlertDialog.BUTTON_POSITIVE)
            waitUntil { ShadowToast.shownToastCount() > n }
            assertTrue(lastToast()!!.startsWith("นำเข้าแล้ว"))
        }
        // A CSV with a header row and a note column, which ends up as the first waypoint's note.
        ok("ไทย.csv", "ชื่อ,ละติจูด,ลองจิจูด,หมายเหตุ\nวัด,13.7,100.5,เก่า\nโรงเรียน,13.71,100.51,\n")
        // Semicolon-separated, with an English header.
        ok("en.csv", "name;lat;lon\nCamp;13.8;100.6\nBridge;13.81;100.61\n")
        // No header; the columns are lat, lon, name.
        ok("plain.csv", "13.9,100.7,Well\n")
        // The wpt becomes a waypoint and the trk becomes a track of two points.
        ok("route.gpx", """<gpx><wpt lat="14.0" lon="101.0"><name>G1</name><desc>gpx note</desc></wpt>
            <trk><name>เดิน</name><trkseg><trkpt lat="14.0" lon="101.0"><ele>5</ele></trkpt><trkpt lat="14.1" lon="101.1"><ele>7</ele></trkpt></trkseg></trk></gpx>""")
        // KML gives coordinates as lon,lat,alt: "102.0,15.0" becomes lat 15.0 and lon 102.0, as
        // checked below. The LineString becomes a track.
        val kml = """<kml><Document><Placemark><name>K1</name><Point><coordinates>102.0,15.0,0</coordinates></Point></Placemark>
            <Placemark><name>ถนน</name><LineString><coordinates>102.0,15.0,0 102.1,15.1,0</coordinates></LineString></Placemark></Document></kml>"""
        ok("area.kml", kml)
        // A KMZ is a zip holding doc.kml; the names are changed so its pin and track can be told
        // apart from the KML ones.
        val kmz = java.io.ByteArrayOutputStream().also { bos -> java.util.zip.ZipOutputStream(bos).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("doc.kml")); z.write(kml.replace("K1", "Z1").replace("ถนน", "ถนน 2").toByteArray()) } }
        ok("pack.kmz", "", kmz.toByteArray())
        val w = a.db.waypoints()
        assertEquals(listOf("วัด", "โรงเรียน", "Camp", "Bridge", "Well", "G1", "K1", "Z1"), w.map { it.name })
        // The test expects the folder from the file name for ไทย.csv and en.csv, and an empty
        // folder for the pin from plain.csv.
        assertEquals(listOf("เก่า", "ไทย", "en", ""), listOf(w[0].note, w[0].folder, w[2].folder, w[4].folder))
        assertEquals(listOf(13.81, 100.61, 15.0, 102.0), listOf(w[3].lat, w[3].lon, w[7].lat, w[7].lon))
        // The tracks are expected in reverse order of import.
        assertEquals(listOf("ถนน 2", "ถนน", "เดิน"), a.db.tracks().map { it.name })
        assertEquals(8, pins(a).size)

        // The XML is cut off mid-tag, so the result dialog must report that reading failed.
        val broken = import("cut.gpx", "<gpx><wpt lat=\"7.0\" lon=\"100.4\"><name>W1</na".toByteArray())
        assertTrue(broken.text().contains("นำเข้าไม่สำเร็จ") && broken.text().contains("อ่านไฟล์ XML ไม่ได้"))
        // A failed import adds nothing.
        assertEquals(8, a.db.waypoints().size)
    }

    @Test fun exportsAllWaypointsAsGpxKmlAndKmzThatReadBack() {
        val db = AppDb(app())
        // Seven decimals check that exports keep coordinates to within 1e-7.
        val id = db.addWaypoint("ค่าย", "หลังเขา", 13.7123456, 100.4123456, 1, "ฐาน")
        db.addWaypoint("สะพาน", "", 13.8, 100.6)
        // A folder of a single space must still export and read back.
        db.addWaypoint("บ่อ", "", 13.9, 100.7, folder = " ")
        // The photo is placed at the same path the app uses for a camera picture, then bound with
        // setPhoto.
        val photo = File(ext(), "photos/wpt_$id.jpg").also { jpeg(it) }
        db.setPhoto(id, photo.path)
        val a = launch().get()
        for ((label, ext) in listOf("GPX" to "gpx", "KML" to "kml", "KMZ (KML + รูปถ่าย)" to "kmz")) {
            more(a, "ส่งออกหมุดทั้งหมด")
            dialog().pick(label)
            val f = tmp.newFile("out.$ext")
            // The suggested save name is waypoints plus the chosen extension.
            assertEquals("waypoints.$ext", answer(a, Uri.fromFile(f)).getStringExtra(Intent.EXTRA_TITLE))
            waitUntil { lastToast() == "ส่งออก ${ext.uppercase()} แล้ว ✓" }
            val back = DataImporter.parse(f.readBytes(), f.name).waypoints
            assertEquals(setOf("ค่าย", "สะพาน", "บ่อ"), back.map { it.name }.toSet())
            for (w in db.waypoints()) back.single { it.name == w.name }.let {
                assertEquals(w.lat, it.lat, 1e-7); assertEquals(w.lon, it.lon, 1e-7) }
            // The KMZ must carry the pin photo, byte for byte, at files/wpt_<id>.jpg.
            if (ext == "kmz") ZipFile(f).use { z ->
                assertArrayEquals(photo.readBytes(), z.getInputStream(z.getEntry("files/wpt_$id.jpg")).readBytes()) }
        }
    }

    @Test fun backupRestoresEverythingIntoAFreshInstall() {
        val db = AppDb(app())
        val id = db.addWaypoint("ค่าย", "หลังเขา", 13.7, 100.4, 1, "ฐาน")
        val photo = File(ext(), "photos/wpt_$id.jpg").also { jpeg(it) }
        db.setPhoto(id, photo.path)
        // A finished track of two points, so the backup includes tracks.
        val t = db.startTrack("เดินลาด"); db.addTrackPoint(t, 13.7, 100.4, 10.0); db.addTrackPoint(t, 13.71, 100.41, 12.0); db.endTrack(t)
        val ov = File(ext(), "overlays/ov_1.jpg").also { jpeg(it) }
        // An image overlay in the form the app reads from "overlays_json": four corner lat/lon
        // pairs, alpha 200, and the image file path.
        val overlays = JSONArray().put(JSONObject().put("id", 1).put("name", "ผังค่าย").put("file", ov.path)
            .put("corners", JSONArray(listOf(13.8, 100.3, 13.8, 100.5, 13.6, 100.5, 13.6, 100.3))).put("alpha", 200).put("visible", true))
        val sources = JSONArray().put(JSONObject().put("name", "ทดลอง").put("url", "http://127.0.0.1:9/{z}/{x}/{y}.png").put("max", 18))
        // Kept before the data is wiped, so the restored photo can be compared with it.
        val photoBytes = photo.readBytes()
        val ctl = launch(prefs = mapOf("overlays_json" to overlays.toString(), "custom_sources" to sources.toString()))
        var a = ctl.get()
        more(a, "สำรอง / กู้ข้อมูล"); dialog().pick("ส่งออกไฟล์สำรอง")
        val zip = tmp.newFile("backup.zip")
        assertTrue(answer(a, Uri.fromFile(zip)).getStringExtra(Intent.EXTRA_TITLE)!!.startsWith("fieldmap-backup-"))
        waitUntil { lastToast()?.startsWith("ส่งออกข้อมูลสำรองแล้ว") == true }

        // a fresh install
        ctl.pause().stop().destroy()
        // The database, preferences and external files are all removed, leaving nothing but the
        // backup zip.
        db.close(); app().deleteDatabase("fieldmap.db"); prefs().edit().clear().commit(); ext().deleteRecursively()
        val ctl2 = launch()
        a = ctl2.get()
        assertTrue(a.db.waypoints().isEmpty() && pins(a).isEmpty())
        more(a, "สำรอง / กู้ข้อมูล"); dialog().pick("กู้จากไฟล์สำรอง")
        answer(a, Uri.fromFile(zip))
        // Restoring asks for confirmation first.
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        waitUntil { lastToast()?.startsWith("กู้ข้อมูลแล้ว") == true }
        // Read again from the controller after the restore, before checking the restored state.
        a = ctl2.get()
        val w = a.db.waypoints().single()
        // The photo comes back at its old path with its old bytes.
        assertEquals(listOf("ค่าย", "หลังเขา", "ฐาน", photo.path), listOf(w.name, w.note, w.folder, w.photo))
        assertArrayEquals(photoBytes, File(w.photo).readBytes())
        assertEquals(listOf("ค่าย"), pins(a).map { it.title })
        val tr = a.db.tracks().single()
        assertEquals(listOf("เดินลาด", 2), listOf(tr.name, a.db.trackPoints(tr.id).size))
        // The overlay comes back with its name, alpha and image file.
        assertEquals(listOf("ผังค่าย" to 200), a.overlayInfos.map { it.name to it.alpha })
        assertTrue(File(a.overlayInfos[0].file).exists())
        more(a, "โฟลเดอร์พิกัด")
        assertTrue(dialog().items().contains("👁 📁 ฐาน   (1)"))
        dialog().dismiss()
        a.b.fabLayers.performClick(); idle()
        // The custom tile source is listed again in the layers menu.
        assertTrue(dialog().items().contains("🌐 ทดลอง"))
    }

    @Test fun sharesMyLocation() {
        val a = launch().get()
        more(a, "แชร์ตำแหน่งฉัน")
        // Before any fix, sharing only shows a toast.
        assertEquals("ยังไม่มีตำแหน่ง GPS", lastToast())
        val lm = app().getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 13.7563; longitude = 100.5018; accuracy = 5f; time = System.currentTimeMillis()
            // Timestamped now on both clocks, so the fix counts as current.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        idle()
        more(a, "แชร์ตำแหน่งฉัน")
        val t = sharedText(a)
        // The share text starts with its own title line, followed by the coordinates to 6 decimals
        // and a map link.
        assertTrue(t, t.startsWith("ตำแหน่งของฉัน\n") && "13.756300, 100.501800" in t && "https://maps.google.com/?q=13.756300,100.501800" in t)
    }
}
