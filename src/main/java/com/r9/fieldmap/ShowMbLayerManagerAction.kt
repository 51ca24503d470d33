/*
 * Menu action that calls the activity's showMbLayerManager.
 */
package com.r9.fieldmap

internal class ShowMbLayerManagerAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showMbLayerManager()
    }
}
