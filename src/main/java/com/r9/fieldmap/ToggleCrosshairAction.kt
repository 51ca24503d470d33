/*
 * Flips the stored crosshair preference (on by default) and applies the new value.
 */
package com.r9.fieldmap

class ToggleCrosshairAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.applyCrosshair(!activity.prefs.getBoolean("crosshair", true), true)
    }
}
