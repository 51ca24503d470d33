/*
 * Menu action that calls the activity's showCoordConverter.
 */
package com.r9.fieldmap

internal class ShowCoordConverterAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showCoordConverter()
    }
}
