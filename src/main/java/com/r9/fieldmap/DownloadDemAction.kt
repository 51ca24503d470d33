/*
 * Menu action that starts the activity's DEM download.
 */
package com.r9.fieldmap

internal class DownloadDemAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.downloadDem()
    }
}
