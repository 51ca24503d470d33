package com.r9.fieldmap

import android.Manifest
import android.content.Context
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertTrue
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Drives MainActivity under Robolectric as a user would: launch, tap, pick menu entries.

fun app() = RuntimeEnvironment.getApplication()

fun prefs() = app().getSharedPreferences("fieldmap", Context.MODE_PRIVATE)

/** Starts the app as the launcher does (onCreate to onResume), location granted unless told otherwise. */
fun launch(grant: Boolean = true, prefs: Map<String, Any> = emptyMap()): ActivityController<MainActivity> {
    if (grant) shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val e = prefs().edit()
    // The update check at start goes to this machine, never to the host the code names.
    if (!prefs().contains("update_url")) e.putString("update_url", "http://127.0.0.1:9/version.json")
    for ((k, v) in prefs) when (v) {
        is Boolean -> e.putBoolean(k, v); is Int -> e.putInt(k, v); is Long -> e.putLong(k, v)
        is Float -> e.putFloat(k, v); else -> e.putString(k, v.toString())
    }
    e.commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the UI thread until cond holds (work on other threads posts back to it). */
fun waitUntil(ms: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        idle()
        if (cond()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.items(): List<String> = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

/** Taps the list entry whose text contains label. */
fun AlertDialog.pick(label: String) {
    val i = items().indexOfFirst { label in it }
    assertTrue("no entry '$label' in ${items()}", i >= 0)
    listView.performItemClick(listView.adapter.getView(i, null, listView), i, i.toLong())
    idle()
}

fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }

/** Taps a button on the screen, then the entry of the menu it opens. */
fun tapMenu(button: View, label: String) { button.performClick(); idle(); dialog().pick(label) }

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

/** Every view under v, v included. */
fun allViews(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

/** The dialog's views of type T, in layout order. */
inline fun <reified T : View> Dialog.views(): List<T> = allViews(window!!.decorView).filterIsInstance<T>()

fun markers(a: MainActivity) = a.b.map.overlays.filterIsInstance<Marker>()

private var fixNanos = 0L

/** A GPS fix; each comes 6 s after the last on the fix clock, so Robolectric hands every one on. */
fun fix(lat: Double, lon: Double, alt: Double = 0.0, speed: Float = 0f, ctx: Context = app()) {
    fixNanos += 6_000_000_000L
    shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; altitude = alt; this.speed = speed; accuracy = 4f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = fixNanos
    })
    idle()
}

/** A finger tap on the map at p, dy pixels above it (drawn first, so markers know where they are). */
fun tapMap(a: MainActivity, p: GeoPoint, dy: Int = 0) {
    val m = a.b.map
    m.draw(Canvas(Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)))
    val px = m.projection.toPixels(p, null).let { m.projection.rotateAndScalePoint(it.x, it.y, null) }
    val t = SystemClock.uptimeMillis()
    m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px.x.toFloat(), px.y - dy.toFloat(), 0))
    m.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, px.x.toFloat(), px.y - dy.toFloat(), 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
}

/** Answers the picker / saver / camera the app just opened with uri; gives its request. */
fun answer(a: Activity, uri: Uri): Intent {
    val r = shadowOf(a).nextStartedActivityForResult
    shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, Intent().setData(uri))
    idle()
    return r.intent
}
