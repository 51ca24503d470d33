/*
 * Exports all stored waypoints with an empty second list, or shows a toast when there are none.
 */
package com.r9.fieldmap

internal class ExportWaypointsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val wps = activity.db.waypoints()
        if (wps.isEmpty()) activity.toast("ยังไม่มีหมุด")
        else activity.chooseExportFormat("waypoints", wps, emptyList())
    }
}
