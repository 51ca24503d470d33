/*
 * Feeds small in-memory CSV, GPX, KML and KMZ inputs to DataImporter.parse and checks the returned
 * waypoints, tracks and skip count against known values. Each check goes through expect, which
 * prints PASS or FAIL and counts failures in a shared field. The summary at the end reads that
 * count.
 */
package com.r9.fieldmap

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs

/**
 * Plain-JVM checks for the file importer. Prints PASS/FAIL per check and a summary line.
 */
object DataCheck {
    /**
     * Lives on the object and is never reset, so it totals every failed expect in the process.
     */
    private var fails = 0
    private fun expect(label: String, cond: Boolean) {
        println((if (cond) "PASS " else "FAIL ") + label)
        if (!cond) fails++
    }

    @JvmStatic
    @Throws(DataImporter.ImportException::class, IOException::class)
    fun main(args: Array<String>) {
        // ---- CSV: Thai header row ----
        val csv1 = "ชื่อ,ละติจูด,ลองจิจูด,หมายเหตุ\n" +
                "จุดนัดพบ,7.0086,100.4747,ทดสอบ\n" +
                "ฐานเสา,13.7563,100.5018,\n"
        // The Thai header row must not become a waypoint, so two data rows give a count of 2.
        DataImporter.parse(csv1.toByteArray(), "a.csv").let { r ->
            expect("csv-thai-header count=2", r.waypoints.size == 2)
            expect("csv-thai-header name", r.waypoints[0].name == "จุดนัดพบ")
            expect("csv-thai-header latlon", r.waypoints[0].lat == 7.0086 && r.waypoints[0].lon == 100.4747)
            expect("csv-thai-header note", r.waypoints[0].note == "ทดสอบ")
        }
        // ---- CSV: no header, note containing parse-able numbers ----
        val csv2 = "ด่านตรวจ A,7.01,100.45,โทร 073-123456\n" +
                "แยกไฟแดง,6.99,100.47\n"
        // The note "073-123456" contains digits, so this checks that they are neither read as
        // coordinates nor cut out of the note.
        DataImporter.parse(csv2.toByteArray(), "b.csv").let { r ->
            expect("csv-noheader count=2", r.waypoints.size == 2)
            expect("csv-noheader name", r.waypoints[0].name == "ด่านตรวจ A")
            expect("csv-noheader note", r.waypoints[0].note == "โทร 073-123456")
            expect("csv-noheader latlon", r.waypoints[1].lat == 6.99 && r.waypoints[1].lon == 100.47)
        }
        // ---- CSV: MGRS column (no lat/lon) ----
        val csv3 = "เป้าหมาย 1,47NPH6289674955\n" +
                "เป้าหมาย 2,47NPH6334975046\n"
        // The second column holds MGRS. The size test comes first so that a short list fails the
        // check instead of throwing on index 0.
        DataImporter.parse(csv3.toByteArray(), "c.csv").let { r ->
            expect("csv-mgrs count=2", r.waypoints.size == 2)
            expect("csv-mgrs lat~7.0086", r.waypoints.size == 2 && abs(r.waypoints[0].lat - 7.0086) < 0.001)
            expect("csv-mgrs name", r.waypoints.size == 2 && r.waypoints[0].name == "เป้าหมาย 1")
        }
        // ---- CSV: windows-874 encoding (byte round-trip) ----
        run {
            // Thai text is encoded in windows-874, not UTF-8, so the name only matches if the
            // importer decodes these bytes in that charset.
            val cs = Charset.forName("windows-874")
            val csv4 = "ชื่อ,lat,lon\nจุดภาษาไทย,7.5,100.1\n".toByteArray(cs)
            DataImporter.parse(csv4, "d.csv").let { r ->
                expect("csv-874 count=1", r.waypoints.size == 1)
                expect("csv-874 thai-name", r.waypoints.size == 1 && r.waypoints[0].name == "จุดภาษาไทย")
            }
        }
        // ---- CSV: junk rows without coordinates are skipped ----
        val csv5 = "บ้านเลขที่ 12 หมู่ 5\n" +
                "ราคา 50 บาท\n" +
                "จุดจริง,7.2,100.3\n"
        // The two rows without a usable coordinate pair must be counted in skipped, not dropped
        // silently.
        DataImporter.parse(csv5.toByteArray(), "e.csv").let { r ->
            expect("csv-junk only-real=1", r.waypoints.size == 1 && r.waypoints[0].lat == 7.2)
            expect("csv-junk skipped=2", r.skipped == 2)
        }
        // ---- GPX: wpt + trk with time ----
        val gpx = """<?xml version="1.0"?><gpx version="1.1"><wpt lat="7.1" lon="100.2"><name>W1</name><desc>D1</desc></wpt><trk><name>T1</name><trkseg><trkpt lat="7.1" lon="100.2"><ele>10</ele><time>2026-07-19T01:02:03Z</time></trkpt><trkpt lat="7.2" lon="100.3"></trkpt></trkseg></trk></gpx>"""
        // The second trkpt has no ele or time but must still count as a point. "time > 0" only
        // shows that the first timestamp was turned into a positive value.
        DataImporter.parse(gpx.toByteArray(), "f.gpx").let { r ->
            expect("gpx wpt=1", r.waypoints.size == 1 && r.waypoints[0].name == "W1" && r.waypoints[0].note == "D1")
            expect("gpx trk=1 pts=2", r.tracks.size == 1 && r.tracks[0].points.size == 2)
            expect("gpx time parsed", r.tracks.size == 1 && r.tracks[0].points[0].time > 0)
        }
        // ---- KML: Point + LineString, lon/lat order check ----
        val kml = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>" +
                "<Placemark><name>P1</name><description>รายละเอียด</description><Point><coordinates>100.47,7.01,0</coordinates></Point></Placemark>" +
                "<Placemark><name>L1</name><LineString><coordinates>100.1,7.1,0 100.2,7.2,0 100.3,7.15,0</coordinates></LineString></Placemark>" +
                "</Document></kml>"
        // KML lists lon,lat,alt, so "100.47,7.01,0" must come out as lat 7.01 and lon 100.47.
        DataImporter.parse(kml.toByteArray(), "g.kml").let { r ->
            expect("kml wpt=1 lonlat-swap", r.waypoints.size == 1 && r.waypoints[0].lat == 7.01 && r.waypoints[0].lon == 100.47)
            expect("kml wpt thai-desc", r.waypoints.size == 1 && r.waypoints[0].note == "รายละเอียด")
            expect("kml line=1 pts=3", r.tracks.size == 1 && r.tracks[0].points.size == 3)
        }
        // ---- KMZ: zipped KML ----
        run {
            // The KMZ is built in memory from the same KML. toByteArray is called only after use
            // closes the stream, which writes the end of the archive.
            val baos = ByteArrayOutputStream()
            ZipOutputStream(baos).use { z ->
                z.putNextEntry(ZipEntry("doc.kml"))
                z.write(kml.toByteArray()); z.closeEntry()
            }
            DataImporter.parse(baos.toByteArray(), "h.kmz").let { r ->
                expect("kmz wpt=1", r.waypoints.size == 1 && r.waypoints[0].name == "P1")
            }
        }
        // ---- CSV: tab-separated ----
        DataImporter.parse("name\tlat\tlon\nA\t7.3\t100.6\n".toByteArray(), "i.csv").let { r ->
            expect("csv-tab", r.waypoints.size == 1 && r.waypoints[0].lon == 100.6)
        }

        // Prints "ALL PASS" only when no expect call has failed.
        println(if (fails == 0) "ALL PASS" else "$fails FAILURES")
    }
}
