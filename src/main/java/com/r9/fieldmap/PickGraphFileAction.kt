/*
 * Launches the graph picker for zip files, also accepting any type.
 */
package com.r9.fieldmap

internal class PickGraphFileAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.graphPicker.launch(arrayOf("application/zip", "*/*"))
    }
}
