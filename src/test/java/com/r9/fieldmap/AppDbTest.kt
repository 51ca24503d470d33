/*
 * Checks AppDb round trips on Robolectric's application context: a waypoint keeps its fields
 * through a folder rename, and a track gives back its points in order.
 */
package com.r9.fieldmap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDbTest {
    @Test fun storesWaypointFolderRenameAndTrack() {
        val db = AppDb(RuntimeEnvironment.getApplication())
        val id = db.addWaypoint("จุดนัดพบ", "ทดสอบ", 7.0086, 100.4747, cat = 2, folder = "ค่าย", color = 5)
        db.renameFolder("ค่าย", "ฐาน")
        val w = db.waypoints().single()
        // created is copied from the row read back, because the test does not choose it; photo was
        // not passed and must come back as "".
        assertEquals(Waypoint(id, "จุดนัดพบ", "ทดสอบ", 7.0086, 100.4747, w.created, 2, "", "ฐาน", 5), w)
        assertEquals(listOf(Folder("ฐาน", 1)), db.folders())

        val t = db.startTrack("ลาดตระเวน")
        db.addTrackPoint(t, 7.0, 100.0, 12.5)
        db.addTrackPoint(t, 7.001, 100.002, 14.0)
        db.endTrack(t)
        val tr = db.tracks().single()
        assertEquals(listOf(t, 2L, "ลาดตระเวน"), listOf(tr.id, tr.pointCount.toLong(), tr.name))
        // started must be set, and ended must not come before it.
        assertTrue(tr.ended >= tr.started && tr.started > 0)
        assertEquals(listOf(Triple(7.0, 100.0, 12.5), Triple(7.001, 100.002, 14.0)), db.trackPoints(t).map { Triple(it.lat, it.lon, it.ele) })
    }
}
