/*
 * Menu action that opens the activity's waypoint list.
 */
package com.r9.fieldmap

internal class ShowWaypointListAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showWaypointList()
    }
}
