/*
 * Menu action that shares the user's current location.
 */
package com.r9.fieldmap

internal class ShareMyLocationAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.shareMyLocation()
    }
}
