/*
 * Launches the activity's tiffPicker with a wildcard filter that accepts any type.
 */
package com.r9.fieldmap

class PickTiffAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.tiffPicker.launch(arrayOf("*/*"))
    }
}
