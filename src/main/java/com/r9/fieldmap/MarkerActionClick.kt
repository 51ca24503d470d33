/*
 * Handles the two-item search-marker menu, where the tapped index picks the action.
 */
package com.r9.fieldmap

import android.content.DialogInterface
import org.osmdroid.views.overlay.Marker

// เมนูจัดการ Marker จุดค้นหา: 0 = นำทาง, 1 = ลบออกจากแผนที่
internal class MarkerActionClick(
    private val activity: MainActivity,
    private val marker: Marker,
) : (DialogInterface, Int) -> Unit {
    override fun invoke(di: DialogInterface, w: Int) { when (w) {
        0 -> activity.navChoicesFor(marker.position, "จุดค้นหา")
        // gotoMarker is cleared along with the overlay, so the activity keeps no reference to a
        // removed marker, and invalidate redraws the map without it.
        1 -> { activity.b.map.overlays.remove(marker); activity.gotoMarker = null; activity.b.map.invalidate() }
    } }
}
