package com.r9.fieldmap

import android.Manifest
import android.content.Context
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertTrue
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
