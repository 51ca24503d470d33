/*
 * Menu action that opens the activity's backup dialog.
 */
package com.r9.fieldmap

internal class ShowBackupDialogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showBackupDialog()
    }
}
