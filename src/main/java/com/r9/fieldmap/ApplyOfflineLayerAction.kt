/*
 * A callable that asks the activity to apply the layer keyed "offline".
 */
package com.r9.fieldmap

class ApplyOfflineLayerAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.applyLayer("offline")
    }
}
