/*
 * Builds GPX 1.1 documents as plain strings. waypoints writes one wpt element per waypoint, and
 * track writes a single trk holding one trkseg. Both hand their body to doc, which adds the XML
 * declaration and wraps it in the gpx root with its namespace.
 */
package com.r9.fieldmap

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** สร้าง GPX 1.1 (หมุด หรือ เส้นทางหนึ่งเส้น) — DataImporter อ่านกลับได้ */
object Gpx {

    private fun doc(body: String) =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<gpx version=\"1.1\" creator=\"FieldMap\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n" +
            body + "</gpx>\n"

    /**
     * Turns ms since 1970 into a UTC timestamp with whole seconds and a literal Z; for example, 0
     * becomes 1970-01-01T00:00:00Z.
     */
    private fun iso(t: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(t))

    fun waypoints(wpts: List<Waypoint>): String = doc(buildString {
        for (w in wpts) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale. Seven
            // decimals hold about a centimetre.
            append(String.format(Locale.US, "  <wpt lat=\"%.7f\" lon=\"%.7f\">", w.lat, w.lon))
            append("<name>").append(Kml.esc(w.name)).append("</name>")
            if (w.note.isNotBlank()) append("<desc>").append(Kml.esc(w.note)).append("</desc>")
            append("</wpt>\n")
        }
    })

    fun track(name: String, points: List<TrackPoint>): String = doc(buildString {
        append("  <trk><name>").append(Kml.esc(name)).append("</name><trkseg>\n")
        for (p in points) {
            append(String.format(Locale.US, "    <trkpt lat=\"%.7f\" lon=\"%.7f\"><ele>%.1f</ele>", p.lat, p.lon, p.ele))
            // A time of 0 or less counts as unknown, so the time element is left out. Elevation is
            // always written, to 0.1 m.
            if (p.time > 0) append("<time>").append(iso(p.time)).append("</time>")
            append("</trkpt>\n")
        }
        append("  </trkseg></trk>\n")
    })
}
