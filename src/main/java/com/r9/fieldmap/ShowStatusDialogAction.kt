/*
 * Menu action that opens the activity's status dialog.
 */
package com.r9.fieldmap

internal class ShowStatusDialogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showStatusDialog()
    }
}
