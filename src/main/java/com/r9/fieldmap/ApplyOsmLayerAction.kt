/*
 * Menu action that switches the activity's map to the "osm" layer.
 */
package com.r9.fieldmap

internal class ApplyOsmLayerAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.applyLayer("osm")
    }
}
