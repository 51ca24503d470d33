/*
 * A callable that asks the activity to apply the layer keyed "topo".
 */
package com.r9.fieldmap

class ApplyTopoLayerAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.applyLayer("topo")
    }
}
