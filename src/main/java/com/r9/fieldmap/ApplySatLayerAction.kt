/*
 * A callable that asks the activity to apply the layer keyed "sat".
 */
package com.r9.fieldmap

class ApplySatLayerAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.applyLayer("sat")
    }
}
