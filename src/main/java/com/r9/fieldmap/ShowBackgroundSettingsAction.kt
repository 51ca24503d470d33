/*
 * Menu action that opens the activity's background settings.
 */
package com.r9.fieldmap

internal class ShowBackgroundSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showBackgroundSettings()
    }
}
