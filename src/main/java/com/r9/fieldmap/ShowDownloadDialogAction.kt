/*
 * A callable that asks the activity to show its download dialog.
 */
package com.r9.fieldmap

class ShowDownloadDialogAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showDownloadDialog()
    }
}
