/*
 * Choice dialog handler: item 0 stops TrackService, and item 1 navigates back along the current
 * track.
 */
package com.r9.fieldmap

import android.content.DialogInterface
import android.content.Intent

/** stopTracking/back */
internal class ChoiceDialogClick(private val activity: MainActivity) : (DialogInterface, Int) -> Unit {
    override fun invoke(di: DialogInterface, w: Int) {
        when (w) {
            0 -> activity.stopService(Intent(activity, TrackService::class.java))
            1 -> {
                // กลับทางเดิม
                val pts = activity.db.trackPoints(TrackState.trackId).map { CoordUtil.LL(it.lat, it.lon) }.reversed()
                activity.navFromPoints(pts, "จุดเริ่มต้น")
            }
        }
    }
}
