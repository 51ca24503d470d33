/*
 * Starts TrackService under Robolectric with fine location granted and a track name in the intent,
 * then feeds it three GPS fixes. It checks that the fixes land in the database as one open track,
 * and that the shared TrackState counters and the update broadcasts follow each fix. Destroying
 * the service must then close the track and reset TrackState to its idle values.
 */
package com.r9.fieldmap

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackServiceTest {
    @Test
    fun recordsFixesIntoOneTrackAndEndsItOnStop() {
        val app = RuntimeEnvironment.getApplication()
        // Granted before the service is created, since the test expects recording to be running
        // straight after startCommand.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val ctl = Robolectric.buildService(TrackService::class.java,
            Intent(app, TrackService::class.java).putExtra("name", "เดินป่า")).create().startCommand(0, 1)
        assertTrue(TrackState.running)
        // The name passed as the "name" extra is shown as the text of the foreground notification.
        assertEquals("เดินป่า", shadowOf(ctl.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))

        val lm = app.getSystemService(LocationManager::class.java)
        val fixes = listOf(Triple(13.7500, 100.5000, 10.0), Triple(13.7510, 100.5000, 12.0), Triple(13.7510, 100.5012, 15.0))
        // The fixes are 5 s apart on the elapsed-realtime clock (5, 10 and 15 s), so each one is
        // later than the one before.
        fixes.forEachIndexed { i, (la, lo, alt) ->
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = la; longitude = lo; altitude = alt; elapsedRealtimeNanos = (i + 1) * 5_000_000_000L })
        }
        // Runs the queued main-looper work so the location callbacks, database writes and
        // broadcasts finish before anything is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val db = AppDb(app)
        val t = db.tracks().single()
        assertEquals("เดินป่า", t.name)
        assertEquals(t.id, TrackState.trackId)
        assertEquals(listOf(fixes[0], fixes[1], fixes[2]), db.trackPoints(t.id).map { Triple(it.lat, it.lon, it.ele) })
        assertEquals(0L, t.ended)
        // The first leg moves 0.001° of latitude, about 111 m. The second moves 0.0012° of
        // longitude at 13.751° N, about 130 m. TrackState.distanceM must equal this sum within 1
        // cm.
        val sum = GeoPoint(13.75, 100.5).distanceToAsDouble(GeoPoint(13.751, 100.5)) +
            GeoPoint(13.751, 100.5).distanceToAsDouble(GeoPoint(13.751, 100.5012))
        assertEquals(3, TrackState.pointCount)
        assertEquals(sum, TrackState.distanceM, 0.01)
        val sent = shadowOf(app).broadcastIntents.filter { it.action == "com.r9.fieldmap.TRACK_UPDATE" }
        // One update broadcast per fix, each addressed to the app's own package.
        assertEquals(3, sent.size)
        assertEquals(app.packageName, sent[0].`package`)

        ctl.destroy()
        // Destroying the service stamps the track's end time; up to then ended stays 0.
        assertTrue(db.tracks().single().ended > 0)
        assertFalse(TrackState.running)
        assertEquals(-1L, TrackState.trackId)
        assertEquals(0, TrackState.pointCount)
        assertEquals(0.0, TrackState.distanceM, 0.0)
        // The stop sends one more update broadcast on top of the three per-fix ones.
        assertEquals(4, shadowOf(app).broadcastIntents.count { it.action == "com.r9.fieldmap.TRACK_UPDATE" })
    }
}
