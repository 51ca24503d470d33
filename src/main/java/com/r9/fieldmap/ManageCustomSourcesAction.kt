/*
 * Menu action that opens the activity's custom source manager.
 */
package com.r9.fieldmap

internal class ManageCustomSourcesAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.manageCustomSources()
    }
}
