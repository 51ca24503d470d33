/*
 * Menu action that flips the activity's night mode.
 */
package com.r9.fieldmap

internal class ToggleNightModeAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.setNightMode(!activity.nightMode)
    }
}
