/*
 * Menu action that calls the activity's showMilTools.
 */
package com.r9.fieldmap

internal class ShowMilToolsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showMilTools()
    }
}
