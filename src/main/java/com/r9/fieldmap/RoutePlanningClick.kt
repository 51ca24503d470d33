/*
 * Handles the route-planning dialog by reading and editing the activity's routePts and
 * routeMarkers. Item 0 navigates through the placed points, or shows a toast if there are none.
 * Item 1 removes the last point and its map marker. Item 2 leaves planning.
 */
package com.r9.fieldmap

import android.content.DialogInterface

class RoutePlanningClick(private val activity: MainActivity) :
    (DialogInterface, Int) -> Unit {
    override fun invoke(di: DialogInterface, i: Int) {
        when (i) {
            0 -> {
                if (activity.routePts.isEmpty()) {
                    activity.toast("ยังไม่ได้วางจุด — แตะแผนที่ก่อน")
                } else {
                    // The points are copied before exitRoutePlanning runs, so navigation keeps
                    // them whatever that call does to routePts.
                    val pts = activity.routePts.toList()
                    activity.exitRoutePlanning(false)
                    activity.startNavigation(pts, "ปลายทาง")
                }
            }
            1 -> {
                if (activity.routePts.isNotEmpty()) {
                    activity.routePts.removeAt(activity.routePts.size - 1)
                    activity.routeMarkers.removeLastOrNull()?.let { m ->
                        activity.b.map.overlays.remove(m)
                    }
                    activity.updateRoutePreview()
                }
            }
            2 -> activity.exitRoutePlanning(true)
            else -> {}
        }
    }
}
