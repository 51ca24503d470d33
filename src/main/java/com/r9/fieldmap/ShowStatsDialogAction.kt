/*
 * Menu action that opens the activity's stats dialog.
 */
package com.r9.fieldmap

internal class ShowStatsDialogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showStatsDialog()
    }
}
