package com.r9.fieldmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts FieldMap under Robolectric, its host on this machine, as the launcher starts it, plays the
 * given steps and writes what the screen shows: target/screen.png (the window), target/dialog.png
 * (the dialog on top, if one is open) and target/screen.txt (the texts on screen, the dialog's
 * entries, the last toast). Not part of the test run; README gives the command.
 *
 * -Dsteps="tap:fabMore;pick:หมุดทั้งหมด"  tap:<view id> hold:<view id> pick:<menu entry> type:<text>
 *                                         ok | cancel | neutral (dialog buttons) | wait:<ms>
 *                                         file:<path> (answers the open file picker with that file)
 *                                         fix:<lat,lon> (a GPS fix) tapmap:<lat,lon> holdmap:<lat,lon> (the map)
 *                                         marker:<title> (taps the map marker with that title)
 * -Dfire_url=http://127.0.0.1:8765       the team server (the stand-in of stubs/)
 * step service: starts and stops the services as the app asked (TeamService, ...), as the system does
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    private fun lat(a: String) = a.substringBefore(',').trim().toDouble()
    private fun lon(a: String) = a.substringAfter(',').trim().toDouble()
    private val services = HashMap<String, org.robolectric.android.controller.ServiceController<out android.app.Service>>()

    @Test fun run() {
        val e = prefs().edit()
        for (k in listOf("fire_url", "dem_url", "update_url")) System.getProperty(k)?.let { e.putString(k, it) }
        e.commit()
        val a = launch().get()
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val verb = step.substringBefore(':'); val arg = step.substringAfter(':', "")
            val open = ShadowDialog.getLatestDialog() as? AlertDialog
            when (verb) {
                "service" -> {
                    generateSequence { shadowOf(app()).nextStartedService }.forEach { i -> services.getOrPut(i.component!!.className) {
                        org.robolectric.Robolectric.buildService(Class.forName(i.component!!.className).asSubclass(android.app.Service::class.java), i).create() }.startCommand(0, 1) }
                    generateSequence { shadowOf(app()).nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
                }
                "tap" -> a.findViewById<View>(a.resources.getIdentifier(arg, "id", a.packageName)).performClick()
                "hold" -> a.findViewById<View>(a.resources.getIdentifier(arg, "id", a.packageName)).performLongClick()
                "pick" -> dialog().pick(arg)
                "type" -> open?.views<EditText>()?.let { it.firstOrNull { t -> t.text.isEmpty() } ?: it.first() }?.setText(arg)
                "ok" -> dialog().press(AlertDialog.BUTTON_POSITIVE)
                "cancel" -> dialog().press(AlertDialog.BUTTON_NEGATIVE)
                "neutral" -> dialog().press(AlertDialog.BUTTON_NEUTRAL)
                "wait" -> Thread.sleep(arg.toLongOrNull() ?: 1000)
                "fix" -> fix(lat(arg), lon(arg), ctx = a)
                "tapmap" -> a.singleTapConfirmedHelper(org.osmdroid.util.GeoPoint(lat(arg), lon(arg)))
                "holdmap" -> a.longPressHelper(org.osmdroid.util.GeoPoint(lat(arg), lon(arg)))
                "marker" -> a.b.map.overlays.filterIsInstance<org.osmdroid.views.overlay.Marker>().first { arg in (it.title ?: "") }.let { m ->
                    val l = org.osmdroid.views.overlay.Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }.get(m)
                        as org.osmdroid.views.overlay.Marker.OnMarkerClickListener?
                    if (l != null) l.onMarkerClick(m, a.b.map) else m.showInfoWindow() }
                "file" -> answer(a, android.net.Uri.fromFile(File(arg)))
            }
            idle()
        }
        val out = File("target").apply { mkdirs() }
        val text = StringBuilder()
        render(a.window.decorView, File(out, "screen.png"))   // a first frame asks the map for its tiles
        Thread.sleep(1500); idle()
        render(a.window.decorView, File(out, "screen.png"))
        texts(a.window.decorView, text)
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { d ->
            render(d.window!!.decorView, File(out, "dialog.png"))
            text.append("--- dialog\n"); texts(d.window!!.decorView, text)
            d.listView?.let { text.append(dialog().items().joinToString("\n", postfix = "\n")) }
        }
        lastToast()?.let { text.append("--- toast\n$it\n") }
        File(out, "screen.txt").writeText(text.toString())
        print(text)
    }

    private fun render(v: View, f: File) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        val bmp = Bitmap.createBitmap(v.measuredWidth.coerceAtLeast(1), v.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun texts(v: View, sb: StringBuilder) {
        if (v.visibility != View.VISIBLE || v is android.widget.ListView) return
        if (v is TextView && v.text.isNotBlank()) sb.append(v.text).append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), sb)
    }
}
