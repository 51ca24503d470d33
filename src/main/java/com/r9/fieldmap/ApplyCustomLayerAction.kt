/*
 * Applies the map layer keyed "custom:" plus the index; for example, index 2 gives "custom:2".
 */
package com.r9.fieldmap

class ApplyCustomLayerAction(
    val activity: MainActivity,
    val index: Int
) : () -> Unit {
    override fun invoke() {
        activity.applyLayer("custom:${this.index}")
    }
}
