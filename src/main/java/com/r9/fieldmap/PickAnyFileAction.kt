/*
 * Launches the activity's data picker, accepting any MIME type.
 */
package com.r9.fieldmap

internal class PickAnyFileAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.dataPicker.launch(arrayOf("*/*"))
    }
}
