/*
 * Menu action that switches the activity into route planning.
 */
package com.r9.fieldmap

internal class EnterRoutePlanningAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.enterRoutePlanning()
    }
}
