package com.r9.fieldmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding

    private var chatDialog: AlertDialog? = null
    private var chatLogView: TextView? = null
    /** Timestamp of the newest chat message already seen; 0 = nothing seen yet. */
    var lastChatTs = 0L
    /** Map markers of pins shared by teammates, keyed by pin key. */
    private val sharedPinMarkers = HashMap<String, Marker>()

    private fun showPhotoDialog(p: TeamPhoto, bmp: Bitmap) {
        try {
            val iv = ImageView(this).apply {
                setImageBitmap(bmp)
                adjustViewBounds = true
                setPadding(8, 8, 8, 8)
            }
            val where = if (p.lat != null && p.lon != null) {
                CoordUtil.toMgrs(p.lat, p.lon)
            } else {
                "\u0e44\u0e21\u0e48\u0e21\u0e35\u0e1e\u0e34\u0e01\u0e31\u0e14"
            }
            val bld = AlertDialog.Builder(this)
                .setTitle("\ud83d\udcf7 " + p.cs + (if (p.note.isNotBlank()) " \u00b7 " + p.note else "") + "\n" + where)
                .setView(iv)
                .setNegativeButton(R.string.close, null)
            // The navigate and waypoint buttons are added only when the photo has both
            // coordinates.
            if (p.lat != null && p.lon != null) {
                bld.setPositiveButton("\ud83e\udded \u0e19\u0e33\u0e17\u0e32\u0e07") { _, _ ->
                    navChoicesFor(GeoPoint(p.lat, p.lon),
                        p.cs.ifBlank { "\u0e08\u0e38\u0e14\u0e16\u0e48\u0e32\u0e22\u0e23\u0e39\u0e1b" })
                }
                bld.setNeutralButton("\ud83d\udccc \u0e1b\u0e31\u0e01\u0e2b\u0e21\u0e38\u0e14") { _, _ ->
                    showAddWaypoint(GeoPoint(p.lat, p.lon))
                }
            }
            // Release the bitmap from the view once the dialog closes.
            bld.setOnDismissListener {
                try {
                    iv.setImageDrawable(null)
                } catch (e: Exception) {
                }
            }
            bld.show()
        } catch (e: Exception) {
            // Any failure building the dialog becomes a toast with the exception message.
            toast("\u0e40\u0e1b\u0e34\u0e14\u0e23\u0e39\u0e1b\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49: ${e.message}")
        }
    }

    private fun renderSharedPins() {
        // Pins whose `by` equals our own callsign are skipped, so our own pins get no shared
        // marker.
        val pins = TeamState.sharedPins.filter { it.by != TeamState.callsign }
        val live = pins.map { it.key }.toSet()
        // Drop markers of pins that are no longer shared.
        sharedPinMarkers.keys.filter { it !in live }.forEach {
            val m = sharedPinMarkers.remove(it)
            if (m != null) b.map.overlays.remove(m)
        }
        for (p in pins) {
            // A marker is created and added to the overlays only the first time its key appears.
            // Later passes just move it and redraw its icon.
            val mk = sharedPinMarkers.getOrPut(p.key) {
                Marker(b.map).also {
                    it.setAnchor(0.5f, 0.5f)
                    it.setInfoWindow(null)
                    // The listener finds the pin by the key stored in `relatedObject`, so the
                    // dialog shows the latest pin data. It does nothing if the pin is gone.
                    it.setOnMarkerClickListener { marker, _ ->
                        val cur = TeamState.sharedPins.firstOrNull { pin ->
                            pin.key == (marker.relatedObject as? String)
                        } ?: return@setOnMarkerClickListener true
                        AlertDialog.Builder(this)
                            .setTitle("\ud83d\udccd " + cur.name
                                + "\n\u0e42\u0e14\u0e22 " + cur.by.ifBlank { "\u0e20\u0e32\u0e04\u0e2a\u0e19\u0e32\u0e21" }
                                + "\n" + CoordUtil.toMgrs(cur.lat, cur.lon)
                                + (if (cur.note.isNotBlank()) "\n" + cur.note else ""))
                            .setMenuItems(arrayOf<CharSequence>(
                                "\ud83e\udded \u0e19\u0e33\u0e17\u0e32\u0e07\u0e44\u0e1b\u0e08\u0e38\u0e14\u0e19\u0e35\u0e49",
                                "\ud83d\udccc \u0e1b\u0e31\u0e01\u0e40\u0e1b\u0e47\u0e19\u0e2b\u0e21\u0e38\u0e14\u0e16\u0e32\u0e27\u0e23")) { _, which ->
                                when (which) {
                                    0 -> navChoicesFor(GeoPoint(cur.lat, cur.lon), cur.name)
                                    else -> showAddWaypoint(GeoPoint(cur.lat, cur.lon))
                                }
                            }
                            .setNegativeButton(R.string.close, null).show()
                        // Returning true consumes the tap, so the marker's default click handling
                        // does not run.
                        true
                    }
                    b.map.overlays.add(it)
                }
            }
            mk.relatedObject = p.key
            mk.position = GeoPoint(p.lat, p.lon)
            // An unknown category gives an empty emoji, which draws a plain colored dot.
            mk.icon = sharedDotIcon(p.color, CAT_EMOJI.getOrElse(p.cat) { "" }, p.cat)
        }
    }

    /** Round map dot: a colored core when [emoji] is empty, else the category symbol or the emoji. */
    private fun sharedDotIcon(color: Int, emoji: String = "", cat: Int = -1): Drawable {
        val d = resources.displayMetrics.density
        // The size is in density pixels. At density 2.0 a plain dot is 32 px and an emoji dot is
        // 48 px.
        val s = ((if (emoji.isEmpty()) 16 else 24) * d).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Drop shadow, then white disc.
        p.color = Color.BLACK
        p.alpha = 90
        // The shadow sits 1dp lower and is slightly larger (0.46 vs 0.44 of the size), so it shows
        // as a rim below the white disc.
        cv.drawCircle(s / 2f, s / 2f + 1f * d, s * 0.46f, p)
        p.alpha = 255
        p.color = Color.WHITE
        cv.drawCircle(s / 2f, s / 2f, s * 0.44f, p)
        // If `drawCatSymbol` returns false, the emoji is drawn as text instead.
        if (emoji.isEmpty()) {
            // A color of 0 falls back to a fixed red.
            p.color = if (color != 0) color else 0xFFD32F2F.toInt()
            cv.drawCircle(s / 2f, s / 2f, s * 0.31f, p)
        } else if (!drawCatSymbol(cv, cat, s / 2f, s / 2f, s * 0.34f)) {
            val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = Paint.Align.CENTER
                textSize = s * 0.62f
            }
            // Ascent is negative, so this puts the text's vertical center on the bitmap's center.
            val ty = s / 2f - (tp.fontMetrics.ascent + tp.fontMetrics.descent) / 2f
            cv.drawText(emoji, s / 2f, ty, tp)
        }
        return BitmapDrawable(resources, bmp)
    }

    private fun handleChat() {
        // Refreshes an open chat log on every call, and toasts only a message newer than any seen
        // before. On the first call with messages it only records the newest timestamp, so
        // existing history is not toasted.
        val newest = TeamState.chat.maxByOrNull { it.ts }
        // Runs before the empty check so an open dialog still shows the empty-log text.
        if (chatDialog?.isShowing == true) {
            chatLogView?.text = formatChatLog()
        }
        if (newest == null) return
        if (lastChatTs == 0L) {
            lastChatTs = newest.ts
            return
        }
        if (newest.ts > lastChatTs) {
            lastChatTs = newest.ts
            // Only toast messages from others while the chat dialog is closed.
            if (newest.id != TeamState.selfId && chatDialog?.isShowing != true) {
                toast("\ud83d\udcac ${newest.callsign}: ${newest.text}")
            }
        }
    }

    fun formatChatLog(): CharSequence {
        val chat = TeamState.chat
        if (chat.isEmpty()) return "\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e21\u0e35\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21"
        // Locale.US keeps the digits ASCII. The time uses the device's default time zone.
        val df = SimpleDateFormat("HH:mm", Locale.US)
        // Messages are sorted by timestamp, oldest first.
        return chat.sortedBy { it.ts }.joinToString("\n") {
            "${df.format(Date(it.ts))} ${it.callsign}: ${it.text}"
        }
    }

    fun openTeamChat() {
        // Chat opens only while sharing with a non-blank team. Otherwise the user is offered the
        // team dialog.
        if (TeamState.sharing && TeamState.team.isNotBlank()) {
            showChatDialog()
        } else {
            AlertDialog.Builder(this)
                .setTitle("\ud83d\udcac \u0e41\u0e0a\u0e17\u0e17\u0e35\u0e21")
                .setMessage("\u0e15\u0e49\u0e2d\u0e07\u0e40\u0e02\u0e49\u0e32\u0e23\u0e48\u0e27\u0e21\u0e17\u0e35\u0e21\u0e01\u0e48\u0e2d\u0e19\u0e16\u0e36\u0e07\u0e08\u0e30\u0e41\u0e0a\u0e17\u0e01\u0e31\u0e1a\u0e17\u0e35\u0e21\u0e44\u0e14\u0e49\n\u0e01\u0e14 \"\u0e40\u0e02\u0e49\u0e32\u0e23\u0e48\u0e27\u0e21\u0e17\u0e35\u0e21\" \u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e43\u0e2a\u0e48\u0e23\u0e2b\u0e31\u0e2a\u0e17\u0e35\u0e21\u0e41\u0e25\u0e30\u0e19\u0e32\u0e21\u0e40\u0e23\u0e35\u0e22\u0e01\u0e02\u0e32\u0e19 (\u0e23\u0e2b\u0e31\u0e2a\u0e17\u0e35\u0e21\u0e15\u0e49\u0e2d\u0e07\u0e40\u0e2b\u0e21\u0e37\u0e2d\u0e19\u0e01\u0e31\u0e19\u0e17\u0e31\u0e49\u0e07\u0e17\u0e35\u0e21)")
                .setPositiveButton("\ud83d\udc65 \u0e40\u0e02\u0e49\u0e32\u0e23\u0e48\u0e27\u0e21\u0e17\u0e35\u0e21") { _, _ ->
                    showTeamDialog()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }
}
