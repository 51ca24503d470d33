/*
 * Menu action that has the activity take a field photo.
 */
package com.r9.fieldmap

internal class TakeFieldPhotoAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.takeFieldPhoto()
    }
}
