/*
 * Menu action that opens the activity's folder manager.
 */
package com.r9.fieldmap

internal class ShowFolderManagerAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showFolderManager()
    }
}
