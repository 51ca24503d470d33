/*
 * Sets zoom 17 first, then animates to the chosen waypoint. The dialog index maps straight into
 * wpts, so the items must keep wpts order.
 */
package com.r9.fieldmap

import android.content.DialogInterface
import org.osmdroid.util.GeoPoint

// กดรายการใน dialog list -> เลื่อน+zoom ไปตำแหน่งจุดนั้น
internal class WaypointListClick(
    private val wpts: List<Waypoint>,
    private val activity: MainActivity,
) : (DialogInterface, Int) -> Unit {
    override fun invoke(di: DialogInterface, i: Int) {
        val w = wpts[i]
        activity.b.map.controller.setZoom(17.0)
        activity.b.map.controller.animateTo(GeoPoint(w.lat, w.lon))
    }
}
