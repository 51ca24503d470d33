/*
 * Menu action that has the activity leave the current mission.
 */
package com.r9.fieldmap

internal class LeaveMissionAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.leaveMission()
    }
}
