/*
 * Builds a KML 2.2 document as one string from waypoints and tracks, and can pack it with photos
 * into a KMZ zip. document writes the header first. It then writes one shared icon style per
 * category index, one folder per waypoint folder name and a final folder of tracks.
 * appendPlacemark writes each waypoint. All user text passes through esc or cdata, which first
 * strip control characters that XML forbids. writeKmz derives each photo's archive path from its
 * waypoint id and gives those paths to document so the img tags match, then writes doc.kml
 * followed by the photos.
 */
package com.r9.fieldmap

import java.io.File
import java.io.OutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** สร้าง KML (และ KMZ พร้อมรูป) */
object Kml {

    data class TrackData(val name: String, val points: List<TrackPoint>)

    /** ARGB ของ Android -> aabbggrr ของ KML */
    private fun kmlColor(argb: Int): String {
        /**
         * The ARGB channels are re-emitted as alpha, blue, green, red. For example, 0xFF1565E9
         * gives a=ff, r=15, g=65, b=e9, so the result is "ffe96515".
         */
        val a = (argb ushr 24) and 0xFF
        val r = (argb ushr 16) and 0xFF
        val g = (argb ushr 8) and 0xFF
        val b = argb and 0xFF
        return String.format(Locale.US, "%02x%02x%02x%02x", a, b, g, r)
    }

    /**
     * Matches C0 control characters other than tab, newline and carriage return, because XML 1.0
     * disallows them even when escaped.
     */
    private val BAD_XML = Regex("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]")
    private fun scrub(s: String) = BAD_XML.replace(s, "")
    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped a second time.
     */
    internal fun esc(s: String): String = scrub(s)
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    /**
     * The text goes inside a CDATA section, so any "]]>" is broken up to keep it from closing the
     * section early. Newlines become HTML breaks for the description balloon.
     */
    private fun cdata(s: String): String = scrub(s).replace("]]>", "]]&gt;").replace("\n", "<br/>")

    /** พิกัดทศนิยม 7 ตำแหน่ง = ความละเอียด ~1 ซม. (6 ตำแหน่ง = ~11 ซม.) */
    private fun coord(lon: Double, lat: Double, ele: Double = 0.0): String =
        String.format(Locale.US, "%.7f,%.7f,%.1f", lon, lat, ele)

    /**
     * สร้าง KML document
     * @param photoRel รูป: wpId -> path สัมพัทธ์ (เช่น "files/wpt_12.jpg") สำหรับ KMZ
     */
    fun document(
        wpts: List<Waypoint>,
        tracks: List<TrackData>,
        catNames: Array<String>,
        catColors: IntArray,
        photoRel: Map<Long, String> = emptyMap(),
        docName: String = "FieldMap"
    ): String {
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n")
        sb.append("<name>" + esc(docName) + "</name>\n")

        // สไตล์ตามหมวด (สีไอคอนตามหมวด)
        for (ci in catColors.indices) {
            // Each style gets the id cat plus its index, which placemarks without their own color
            // reference through #cat and their category number.
            sb.append("<Style id=\"cat$ci\"><IconStyle>")
            sb.append("<color>" + kmlColor(catColors[ci]) + "</color><scale>1.1</scale>")
            sb.append("<Icon><href>https://maps.google.com/mapfiles/kml/paddle/wht-blank.png</href></Icon>")
            sb.append("<hotSpot x=\"0.5\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\"/>")
            sb.append("</IconStyle><LabelStyle><scale>0.85</scale></LabelStyle></Style>\n")
        }
        sb.append("<Style id=\"trk\"><LineStyle><color>" + kmlColor(0xFF1565E9.toInt()) + "</color>")
        sb.append("<width>4</width></LineStyle></Style>\n")

        // โฟลเดอร์
        val folders = wpts.groupBy { it.folder.ifBlank { "" } }
        // Named folders are sorted case-insensitively and the blank group goes last. For example,
        // the keys "b", "A" and "" come out as "A", "b", "". Whitespace-only names were already
        // merged into "".
        val ordered = (folders.keys.filter { it.isNotBlank() }.sortedBy { it.lowercase(Locale.US) } +
                (if (folders.containsKey("")) listOf("") else emptyList()))
        for (f in ordered) {
            val list = folders[f] ?: continue
            // The blank group is shown under a fixed Thai label instead of an empty name.
            sb.append("<Folder><name>" + esc(if (f.isBlank()) "หมุด" else f) + "</name>\n")
            for (w in list) appendPlacemark(sb, w, catNames, photoRel)
            sb.append("</Folder>\n")
        }
        // A LineString needs at least two points, so shorter tracks are dropped. The folder is
        // written only if some track remains.
        val realTracks = tracks.filter { it.points.size >= 2 }
        if (realTracks.isNotEmpty()) {
            sb.append("<Folder><name>เส้นทาง</name>\n")
            for (t in realTracks) {
                sb.append("<Placemark><name>" + esc(t.name) + "</name><styleUrl>#trk</styleUrl>")
                sb.append("<LineString><tessellate>1</tessellate><coordinates>")
                sb.append(t.points.joinToString(" ") { coord(it.lon, it.lat, it.ele) })
                sb.append("</coordinates></LineString></Placemark>\n")
            }
            sb.append("</Folder>\n")
        }
        sb.append("</Document>\n</kml>\n")
        return sb.toString()
    }

    private fun appendPlacemark(
        sb: StringBuilder, w: Waypoint, catNames: Array<String>, photoRel: Map<Long, String>
    ) {
        sb.append("<Placemark><name>" + esc(w.name) + "</name>")
        val rel = photoRel[w.id]
        // An out-of-range category falls back to the first name, or to "" when catNames is empty.
        // For example, cat=7 with three names uses catNames[0].
        val catName = if (w.cat in catNames.indices) catNames[w.cat] else catNames.getOrNull(0) ?: ""
        val html = buildString {
            if (catName.isNotBlank()) append("ประเภท: ").append(cdata(catName)).append("<br/>")
            if (w.note.isNotBlank()) append(cdata(w.note)).append("<br/>")
            // The path is relative to doc.kml inside the KMZ, as writeKmz builds it.
            if (rel != null) append("<img src=\"").append(rel).append("\" width=\"400\"/>")
        }
        // The description is left out when there is no category name, no note and no photo.
        if (html.isNotBlank()) sb.append("<description><![CDATA[" + html + "]]></description>")
        sb.append("<ExtendedData>")
        // The raw fields are repeated as ExtendedData. The note is XML-escaped here, with no br
        // conversion, and the color is the signed ARGB integer.
        sb.append("<Data name=\"note\"><value>" + esc(w.note) + "</value></Data>")
        sb.append("<Data name=\"cat\"><value>" + w.cat + "</value></Data>")
        sb.append("<Data name=\"folder\"><value>" + esc(w.folder) + "</value></Data>")
        sb.append("<Data name=\"color\"><value>" + w.color + "</value></Data>")
        sb.append("</ExtendedData>")
        // A nonzero color overrides the category style with an inline style. Zero means the shared
        // category style is used.
        if (w.color != 0) {
            sb.append("<Style><IconStyle><color>" + kmlColor(w.color) + "</color><scale>1.1</scale>")
            sb.append("<Icon><href>https://maps.google.com/mapfiles/kml/paddle/wht-blank.png</href></Icon>")
            sb.append("<hotSpot x=\"0.5\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\"/>")
            sb.append("</IconStyle><LabelStyle><scale>0.85</scale></LabelStyle></Style>")
        } else {
            sb.append("<styleUrl>#cat${w.cat}</styleUrl>")
        }
        // Elevation is always written as 0.0 for waypoints.
        sb.append("<Point><coordinates>" + coord(w.lon, w.lat, 0.0) + "</coordinates></Point></Placemark>\n")
    }

    /** เขียน KMZ = doc.kml + โฟลเดอร์ files/ */
    fun writeKmz(
        out: OutputStream,
        wpts: List<Waypoint>,
        tracks: List<TrackData>,
        catNames: Array<String>,
        catColors: IntArray,
        photoFiles: Map<Long, File>,
        docName: String = "FieldMap"
    ) {
        // For example, id 12 maps to "files/wpt_12.jpg". The keys match photoFiles exactly, so
        // rel[wid] below is never null.
        val rel = photoFiles.keys.associateWith { "files/wpt_$it.jpg" }
        val kml = document(wpts, tracks, catNames, catColors, rel, docName)
        // use closes the zip stream, and with it the given output stream.
        ZipOutputStream(out).use { zos ->
            zos.putNextEntry(ZipEntry("doc.kml"))
            zos.write(kml.toByteArray(Charsets.UTF_8))
            zos.closeEntry()
            for ((wid, f) in photoFiles) {
                // Missing files are skipped, but the document still holds their img path.
                if (!f.exists()) continue
                zos.putNextEntry(ZipEntry(rel[wid]))
                // Copies the photo's bytes into the current zip entry.
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
    }
}
