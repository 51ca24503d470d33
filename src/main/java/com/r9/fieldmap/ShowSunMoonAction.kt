/*
 * Menu action that calls the activity's showSunMoon.
 */
package com.r9.fieldmap

internal class ShowSunMoonAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showSunMoon()
    }
}
