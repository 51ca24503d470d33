/*
 * A callable that passes its MbLayerInfo to the activity's toggleMbFromMenu.
 */
package com.r9.fieldmap

class ToggleMbLayerAction(
    val activity: MainActivity,
    val info: MbLayerInfo
) : () -> Unit {
    override fun invoke() {
        activity.toggleMbFromMenu(info)
    }
}
