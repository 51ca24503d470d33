/*
 * Sets zoom 17 and then animates to the tapped waypoint. The index reads wpts directly, so the
 * dialog items must keep the same order as wpts.
 */
package com.r9.fieldmap

import android.content.DialogInterface
import org.osmdroid.util.GeoPoint

// กดรายการใน dialog -> เลื่อน+zoom ไปตำแหน่งจุดนั้น  (รายการ 'wpts' เดียวกับที่ใช้ตอนสร้าง)
internal class WaypointDialogClick(
    private val wpts: List<Waypoint>,
    private val activity: MainActivity,
) : (DialogInterface, Int) -> Unit {
    override fun invoke(di: DialogInterface, i: Int) {
        val w = wpts[i]
        activity.b.map.controller.setZoom(17.0)
        activity.b.map.controller.animateTo(GeoPoint(w.lat, w.lon))
    }
}
