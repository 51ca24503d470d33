/*
 * Turns an imported file's bytes into waypoints, tracks and a count of skipped entries. `parse`
 * checks the leading bytes, the file name and the start of the text to pick one reader: KMZ (a zip
 * whose first `.kml` entry goes to the KML reader), GPX, KML, or delimited text. XML readers walk
 * the DOM with `firstDesc`/`childText`, which look at any depth, not only direct children. The CSV
 * path decodes the text, guesses the delimiter and header from the first line, then tries four
 * coordinate strategies per row. Only waypoints are capped at `MAX_WPTS`; extra points are dropped
 * silently rather than counted as skipped.
 */
package com.r9.fieldmap

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * นำเข้าจุด/เส้นจาก KML/KMZ/GPX/CSV —
 * รองรับ ExtendedData ของ FieldMap (หมายเหตุ/โฟลเดอร์/หมวด/สี)
 * จำกัดจำนวนจุด ≤5000
 */
object DataImporter {

    /**
     * Caps waypoints only; track points and the number of tracks are not limited.
     */
    const val MAX_WPTS = 5000

    /**
     * One imported point. Only the KML reader fills `folder`, `cat` and `color`; GPX and CSV leave
     * them at 0 or empty.
     */
    data class Wpt(
        val name: String,
        val note: String,
        val lat: Double,
        val lon: Double,
        val folder: String = "",
        val cat: Int = 0,
        val color: Int = 0,
    )

    data class Trk(
        val name: String,
        val points: List<TrackPoint>,
    )

    /**
     * `skipped` counts waypoints or rows whose coordinates could not be read. Points dropped by
     * the cap and bad track points are not included.
     */
    data class ImportResult(
        val waypoints: List<Wpt>,
        val tracks: List<Trk>,
        val skipped: Int,
    )

    /** ข้อผิดพลาดที่ถือว่าไฟล์นำเข้าไม่ได้ */
    class ImportException(msg: String) : Exception(msg)

    /**
     * The zip check comes before any extension test, so a `.kml` name on zip bytes is still read
     * as KMZ. Empty input throws rather than returning an empty result.
     */
    fun parse(bytes: ByteArray, fileName: String): ImportResult {
        if (bytes.isEmpty()) throw ImportException("ไฟล์ว่างเปล่า")
        val lower = fileName.lowercase(Locale.US)
        // KMZ = zip (PK magic)
        if (bytes.size >= 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
            return parseKmz(bytes)
        }
        /**
         * Only the first 400 bytes, decoded as UTF-8, are sniffed, so a root tag that appears
         * later falls through to the `<?xml` branch below.
         */
        val head = String(bytes, 0, minOf(bytes.size, 400), Charsets.UTF_8)
        return when {
            lower.endsWith(".gpx") || head.contains("<gpx") -> parseGpx(xml(bytes))
            lower.endsWith(".kml") || head.contains("<kml") || head.contains("<Placemark") ->
                parseKml(xml(bytes))
            // Generic XML with neither marker in its head is searched in full for `<gpx`. Anything
            // else is read as KML.
            head.trimStart().startsWith("<?xml") -> {
                val full = String(bytes, Charsets.UTF_8)
                if (full.contains("<gpx")) parseGpx(xml(bytes)) else parseKml(xml(bytes))
            }
            else -> parseCsv(bytes)
        }
    }

    // ── XML ─────────────────────────────────────────────────────

    private fun xml(bytes: ByteArray): Document = try {
        // Features the parser rejects are ignored through `runCatching`. Any parse failure becomes
        // an `ImportException` that carries the parser's message.
        DocumentBuilderFactory.newInstance()
            .apply {
                // ไม่โหลด entity/DTD ภายนอก (ถ้า parser ไม่รองรับ feature ก็ข้ามไป)
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            }
            .newDocumentBuilder()
            .parse(ByteArrayInputStream(bytes))
    } catch (e: Exception) {
        throw ImportException("อ่านไฟล์ XML ไม่ได้: ${e.message}")
    }

    /**
     * `getElementsByTagName` searches all descendants in document order, so this returns the first
     * match at any depth, not only a direct child.
     */
    private fun firstDesc(e: Element, tag: String): Element? =
        e.getElementsByTagName(tag).item(0) as? Element

    private fun childText(e: Element, tag: String): String? = firstDesc(e, tag)?.textContent

    /** อ่าน <ExtendedData><Data name=".."><value>..</value></Data> */
    private fun extendedData(pm: Element): Map<String, String> {
        // If the same name appears twice, the first `Data` wins. Names that are blank after
        // trimming are ignored, and a missing `value` is stored as an empty string.
        val out = HashMap<String, String>()
        val ed = firstDesc(pm, "ExtendedData") ?: return emptyMap()
        val datas = ed.getElementsByTagName("Data")
        for (k in 0 until datas.length) {
            val de = datas.item(k) as? Element ?: continue
            val nm = de.getAttribute("name")?.trim() ?: continue
            if (nm.isEmpty() || out.containsKey(nm)) continue
            out[nm] = childText(de, "value")?.trim() ?: ""
        }
        return out
    }

    /**
     * Tried in order, all in UTC with a literal `Z`. For example, `2020-01-02T03:04:05.5Z` fails
     * the first pattern at the dot and is read by the second.
     */
    private val isoFormats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss",
    )

    /**
     * A new formatter is built per attempt, so no `SimpleDateFormat` instance is shared between
     * calls. Text that matches no pattern yields 0.
     */
    private fun parseIsoTime(s: String): Long {
        for (f in isoFormats) {
            try {
                val sdf = SimpleDateFormat(f, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                return sdf.parse(s.trim())?.time ?: 0
            } catch (_: Exception) {
            }
        }
        return 0L
    }

    private fun parseGpx(doc: Document): ImportResult {
        val wpts = ArrayList<Wpt>()
        var skipped = 0

        // Waypoints and route points go into the same list. A missing or non-numeric `lat`/`lon`
        // counts as skipped.
        for (tag in listOf("wpt", "rtept")) {
            val nodes = doc.getElementsByTagName(tag)
            for (i in 0 until nodes.length) {
                // When the cap is hit, both loops stop: the `rtept` loop breaks on its first pass.
                if (wpts.size >= MAX_WPTS) break
                val e = nodes.item(i) as? Element ?: continue
                val la = e.getAttribute("lat").toDoubleOrNull()
                val lo = e.getAttribute("lon").toDoubleOrNull()
                if (la == null || lo == null) { skipped++; continue }
                val name = childText(e, "name")?.trim()?.takeIf { it.isNotBlank() }
                    ?: "จุดนำเข้า ${wpts.size + 1}"
                // `desc` is preferred, and `cmt` is used only when there is no `desc` element.
                val note = childText(e, "desc")?.trim() ?: (childText(e, "cmt")?.trim() ?: "")
                wpts.add(Wpt(name, note, la, lo))
            }
        }

        val trks = ArrayList<Trk>()
        val trkNodes = doc.getElementsByTagName("trk")
        for (i in 0 until trkNodes.length) {
            val t = trkNodes.item(i) as? Element ?: continue
            val name = childText(t, "name")?.trim()?.takeIf { it.isNotBlank() }
                ?: "เส้นทางนำเข้า ${trks.size + 1}"
            val pts = ArrayList<TrackPoint>()
            val tp = t.getElementsByTagName("trkpt")
            for (j in 0 until tp.length) {
                val p = tp.item(j) as? Element ?: continue
                // Track points without valid coordinates are dropped without adding to `skipped`.
                // Missing elevation or time becomes 0.
                val la = p.getAttribute("lat").toDoubleOrNull() ?: continue
                val lo = p.getAttribute("lon").toDoubleOrNull() ?: continue
                pts.add(
                    TrackPoint(
                        lat = la,
                        lon = lo,
                        ele = childText(p, "ele")?.toDoubleOrNull() ?: 0.0,
                        time = childText(p, "time")?.let { parseIsoTime(it) } ?: 0L,
                    )
                )
            }
            // Tracks with no usable points are discarded.
            if (pts.isNotEmpty()) trks.add(Trk(name, pts))
        }
        return ImportResult(wpts, trks, skipped)
    }

    /** KML: พิกัดรูปแบบทศนิยม "lon,lat,alt" */
    private fun parseKml(doc: Document): ImportResult {
        // One Placemark can yield both a waypoint and a track; each uses only the first `Point`
        // and first `LineString` found inside it.
        val wpts = ArrayList<Wpt>()
        val trks = ArrayList<Trk>()
        var skipped = 0

        val pms = doc.getElementsByTagName("Placemark")
        for (i in 0 until pms.length) {
            val pm = pms.item(i) as? Element ?: continue
            val name = childText(pm, "name")?.trim().orEmpty()
            val ed = extendedData(pm)
            // A `note` entry in ExtendedData wins over `description`, even when that entry is
            // empty.
            val note = ed["note"] ?: (childText(pm, "description")?.trim().orEmpty())
            val folder = ed["folder"] ?: ""
            val cat = ed["cat"]?.toIntOrNull() ?: 0
            val color = ed["color"]?.toIntOrNull() ?: 0

            // Point
            firstDesc(pm, "Point")?.let { pt ->
                if (wpts.size < MAX_WPTS) {
                    val c = childText(pt, "coordinates")?.trim() ?: ""
                    // Only the first two comma fields are read, in KML lon,lat order. For example,
                    // `100.5,13.7,0` gives lat 13.7, lon 100.5.
                    val parts = c.split(",")
                    val lo = parts.getOrNull(0)?.trim()?.toDoubleOrNull()
                    val la = parts.getOrNull(1)?.trim()?.toDoubleOrNull()
                    if (la == null || lo == null) skipped++
                    else wpts.add(
                        Wpt(name.ifBlank { "จุดนำเข้า ${wpts.size + 1}" }, note, la, lo, folder, cat, color)
                    )
                }
            }
            // LineString ภายใน Placemark
            firstDesc(pm, "LineString")?.let { ls ->
                val c = childText(ls, "coordinates")?.trim().orEmpty()
                // Tuples are separated by whitespace. A tuple missing lon or lat is dropped, and
                // altitude defaults to 0 with time 0.
                val pts = c.split(Regex("\\s+")).mapNotNull { trip ->
                    val f = trip.split(",")
                    val lo = f.getOrNull(0)?.toDoubleOrNull() ?: return@mapNotNull null
                    val la = f.getOrNull(1)?.toDoubleOrNull() ?: return@mapNotNull null
                    TrackPoint(la, lo, f.getOrNull(2)?.toDoubleOrNull() ?: 0.0, 0L)
                }
                // A line needs at least two valid points to become a track.
                if (pts.size >= 2) trks.add(Trk(name.ifBlank { "เส้นทางนำเข้า ${trks.size + 1}" }, pts))
            }
        }
        return ImportResult(wpts, trks, skipped)
    }

    /**
     * Zip entries are scanned in stored order and the first `.kml` entry is read. The return
     * inside `use` still closes the stream.
     */
    private fun parseKmz(bytes: ByteArray): ImportResult {
        ZipInputStream(ByteArrayInputStream(bytes)).use { z ->
            var e = z.getNextEntry()
            while (e != null) {
                if (e.name.lowercase(Locale.US).endsWith(".kml")) {
                    // `readBytes` reads only the current entry, up to its end.
                    return parseKml(xml(z.readBytes()))
                }
                e = z.getNextEntry()
            }
        }
        throw ImportException("ไม่พบไฟล์ .kml ภายใน KMZ")
    }

    // ── CSV / ข้อความพิกัด ─────────────────────────────────────

    /** ถอด BOM แล้ว decode: UTF-16 (BOM) → UTF-8 → Windows-874 */
    private fun decodeText(bytes: ByteArray): String {
        var b = bytes
        // With a UTF-16 BOM in either byte order, the text is decoded directly without the
        // fallbacks. A UTF-8 BOM is stripped, and the remaining bytes go through the checks below.
        if (b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte())
            return String(b, 2, b.size - 2, Charsets.UTF_16LE)
        if (b.size >= 2 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte())
            return String(b, 2, b.size - 2, Charsets.UTF_16BE)
        if (b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte())
            b = b.copyOfRange(3, b.size)
        // Strict UTF-8 throws on invalid bytes, which triggers the Windows-874 attempt.
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b)).toString()
        } catch (e: Exception) {
            try {
                String(b, Charset.forName("windows-874"))
            } catch (_: Exception) {
                // Reached only if Windows-874 is unavailable. Invalid bytes are then replaced
                // instead of rejected.
                String(b, Charsets.UTF_8)
            }
        }
    }

    /** แยกคอลัมน์ CSV แบบ quote-aware */
    private fun splitCsvLine(line: String, delim: Char): List<String> {
        // Quotes toggle quoting and are not kept, and a doubled quote inside quotes adds one
        // literal quote. For example, `x,"a,b",y` gives `x`, `a,b`, `y`. Every field is trimmed.
        val out = ArrayList<String>()
        val sb = StringBuilder()
        var inQ = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                ch == '"' -> {
                    if (inQ && i + 1 < line.length && line[i + 1] == '"') {
                        sb.append('"'); i++
                    } else inQ = !inQ
                }
                ch == delim && !inQ -> { out.add(sb.toString()); sb.clear() }
                else -> sb.append(ch)
            }
            i++
        }
        out.add(sb.toString())
        return out.map { it.trim() }
    }

    /**
     * Each list is matched by substring against lowercased header cells, so `gps_lat` finds the
     * latitude column and `long` finds the longitude column.
     */
    private val LAT_KEYS = listOf("ละติจูด", "latitude", "lat")
    private val LON_KEYS = listOf("ลองจิจูด", "longitude", "long", "lng", "lon")
    private val COORD_KEYS = listOf("พิกัด", "ตำแหน่ง", "coord", "mgrs", "utm", "position", "location")
    private val NAME_KEYS = listOf("ชื่อ", "สถานที่", "name", "title")
    private val NOTE_KEYS = listOf("หมายเหตุ", "รายละเอียด", "ข้อมูล", "note", "desc", "detail", "remark")

    /**
     * Limits strategy 4 to cells made of digits, letters, degree and prime signs, quotes, dots,
     * commas, whitespace and hyphens.
     */
    private val coordFieldChars = Regex("^[0-9A-Za-z°'\"\\u2032\\u2033.,\\s-]+$")

    private fun parseCsv(bytes: ByteArray): ImportResult {
        val text = decodeText(bytes)
        // Each line is split on its own, so a quoted field containing a line break is split across
        // rows.
        val lines = text.split("\r\n", "\n", "\r").filter { it.isNotBlank() }
        if (lines.isEmpty()) return ImportResult(emptyList(), emptyList(), 0)

        val first = lines[0]
        // The delimiter that occurs most often in the first line wins. Ties and a count of zero
        // fall back to comma, because `maxByOrNull` keeps the first maximum.
        val delim = listOf(',', ';', '\t').maxByOrNull { c -> first.count { it == c } } ?: ','
        val header = splitCsvLine(first, delim).map { it.lowercase(Locale.US) }

        fun findCol(keys: List<String>): Int = header.indexOfFirst { h -> keys.any { h.contains(it) } }

        val latCol = findCol(LAT_KEYS)
        val lonCol = findCol(LON_KEYS)
        val coordCol = findCol(COORD_KEYS)
        val nameCol = findCol(NAME_KEYS)
        val noteCol = findCol(NOTE_KEYS)
        // Without distinct lat/lon columns or a coordinate column, the first line is read as data,
        // and the name and note columns are ignored.
        val hasHeader = (latCol >= 0 && lonCol >= 0 && latCol != lonCol) || coordCol >= 0

        val wpts = ArrayList<Wpt>()
        var skipped = 0
        for (li in (if (hasHeader) 1 else 0) until lines.size) {
            if (wpts.size >= MAX_WPTS) break
            val f = splitCsvLine(lines[li], delim)

            var la: Double? = null
            var lo: Double? = null
            // Records the columns used for coordinates, name and note, so that they are kept out
            // of the fallback name and note below.
            var used = mutableSetOf<Int>()

            // 1) หัวตาราง — lat/lon รายคอลัมน์
            if (hasHeader && latCol >= 0 && lonCol >= 0) {
                la = f.getOrNull(latCol)?.toDoubleOrNull()
                lo = f.getOrNull(lonCol)?.toDoubleOrNull()
                if (la != null && lo != null) { used.add(latCol); used.add(lonCol) }
            }
            // 2) หัวตาราง — คอลัมน์พิกัดรวม (แปลงด้วย CoordUtil)
            if ((la == null || lo == null) && hasHeader && coordCol >= 0) {
                val p = CoordUtil.parse(f.getOrNull(coordCol) ?: "")
                if (p != null) { la = p.lat; lo = p.lon; used.add(coordCol) }
            }
            // 3) ตัวเลขสองค่าติดกัน lat,lon (หรือ lon,lat)
            if (la == null || lo == null) {
                // The pair is read as lat,lon when it fits, and swapped only when the first value
                // exceeds 90 in magnitude. For example, `100.5,13.7` becomes lat 13.7, lon 100.5,
                // while `45,60` stays lat 45, lon 60.
                for (i in 0 until f.size - 1) {
                    val a = f[i].toDoubleOrNull(); val b = f[i + 1].toDoubleOrNull()
                    if (a == null || b == null) continue
                    if (a in -90.0..90.0 && b in -180.0..180.0) { la = a; lo = b; used = mutableSetOf(i, i + 1); break }
                    if (b in -90.0..90.0 && a in -180.0..180.0 && abs(a) > 90) { la = b; lo = a; used = mutableSetOf(i, i + 1); break }
                }
            }
            // 4) สตริงพิกัดเดี่ยวในช่องเดียว (แปลงด้วย CoordUtil)
            if (la == null || lo == null) {
                for (i in f.indices) {
                    val s = f[i]
                    // Plain numbers and cells shorter than 6 characters are not passed to
                    // `CoordUtil.parse`.
                    if (s.length < 6 || s.toDoubleOrNull() != null) continue
                    if (!coordFieldChars.matches(s)) continue
                    val p = CoordUtil.parse(s)
                    if (p != null) { la = p.lat; lo = p.lon; used = mutableSetOf(i); break }
                }
            }

            // A range check applies to every strategy. For example, header columns holding lat 95
            // make the row count as skipped.
            if (la == null || lo == null || la !in -90.0..90.0 || lo !in -180.0..180.0) {
                skipped++; continue
            }

            var name: String? = if (hasHeader && nameCol >= 0) f.getOrNull(nameCol)?.takeIf { it.isNotBlank() } else null
            var note: String? = if (hasHeader && noteCol >= 0) f.getOrNull(noteCol)?.takeIf { it.isNotBlank() } else null
            if (hasHeader) { if (nameCol >= 0) used.add(nameCol); if (noteCol >= 0) used.add(noteCol) }

            // These are the unused, non-blank cells, kept in column order.
            val rest = f.indices.filter { it !in used && f[it].isNotBlank() }
            if (name == null) {
                // The name is the first non-numeric leftover cell, or the first leftover cell if
                // all are numbers. The other leftovers are joined with ` | ` to form the note. For
                // example, `Temple,13.75,100.49,open daily` gives the name `Temple` and the note
                // `open daily`.
                val pick = rest.firstOrNull { f[it].toDoubleOrNull() == null } ?: rest.firstOrNull()
                if (pick != null) { name = f[pick]; if (note == null) { val r2 = rest.filter { it != pick }; if (r2.isNotEmpty()) note = r2.joinToString(" | ") { f[it] } } }
            } else if (note == null && rest.isNotEmpty()) {
                note = rest.joinToString(" | ") { f[it] }
            }

            // The default number follows accepted points, not line numbers.
            wpts.add(Wpt(name?.takeIf { it.isNotBlank() } ?: "จุดนำเข้า ${wpts.size + 1}", note ?: "", la, lo))
        }
        // CSV input never produces tracks.
        return ImportResult(wpts, emptyList(), skipped)
    }
}
