/*
 * Menu action that opens the activity's overlay manager.
 */
package com.r9.fieldmap

internal class ShowOverlayManagerAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showOverlayManager()
    }
}
