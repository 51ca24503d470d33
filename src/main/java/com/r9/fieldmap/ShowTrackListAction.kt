/*
 * Menu action that opens the activity's track list.
 */
package com.r9.fieldmap

internal class ShowTrackListAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showTrackList()
    }
}
