/*
 * Launches the activity's mbtilesPicker with a wildcard filter that accepts any type.
 */
package com.r9.fieldmap

class PickMbtilesAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.mbtilesPicker.launch(arrayOf("*/*"))
    }
}
