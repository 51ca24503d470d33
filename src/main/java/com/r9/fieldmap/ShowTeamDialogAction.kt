/*
 * Menu action that opens the activity's team dialog.
 */
package com.r9.fieldmap

internal class ShowTeamDialogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showTeamDialog()
    }
}
