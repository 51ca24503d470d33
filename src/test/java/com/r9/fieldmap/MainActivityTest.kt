/*
 * Launches MainActivity through launch() under Robolectric. One test gives saved prefs and checks
 * that the map starts there with its buttons shown; the other opens two menus and reads their
 * entries.
 */
package com.r9.fieldmap

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startsAtTheSavedPositionWithItsButtons() {
        // These are floats, so launch stores them with putFloat.
        val a = launch(prefs = mapOf("lat" to 13.75f, "lon" to 100.5f, "zoom" to 12f)).get()
        val c = a.b.map.mapCenter
        assertEquals(13.75, c.latitude, 1e-3)
        assertEquals(100.5, c.longitude, 1e-3)
        assertEquals(12.0, a.b.map.zoomLevelDouble, 1e-6)
        assertTrue(a.b.coordBar.text.toString(), a.b.coordBar.text.startsWith("13.75"))
        for (v in listOf(a.b.fabLayers, a.b.fabLocate, a.b.fabMore, a.b.fabTrack, a.b.fabSearch, a.b.fabMeasure, a.b.fabCompass))
            assertEquals(View.VISIBLE, v.visibility)
    }

    @Test fun menusListTheirEntries() {
        val a = launch().get()
        // idle lets the dialog opened by the click show before dialog() reads the latest one.
        a.b.fabMore.performClick(); idle()
        val more = dialog().items()
        assertTrue(more.any { "หมุดทั้งหมด" in it } && more.any { "ออกจากแอป" in it })
        dialog().dismiss()
        a.b.fabLayers.performClick(); idle()
        val layers = dialog().items()
        assertTrue(layers.any { "OSM" in it } && layers.any { "DEM" in it } && layers.any { "กริด MGRS" in it })
    }
}
