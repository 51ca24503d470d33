/*
 * Menu action that asks the activity to confirm exiting the app.
 */
package com.r9.fieldmap

internal class ConfirmExitAppAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.confirmExitApp()
    }
}
