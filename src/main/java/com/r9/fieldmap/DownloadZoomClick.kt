/*
 * Handles a pick in the download-zoom dialog. It counts the tiles in the bounding box for the
 * chosen zoom range and starts the download only at 40000 tiles or fewer; otherwise it shows a
 * toast.
 */
package com.r9.fieldmap

import android.content.DialogInterface

import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.util.BoundingBox

class DownloadZoomClick(
    val options: IntArray,
    val zNow: Int,
    val cacheManager: CacheManager,
    val boundingBox: BoundingBox,
    val activity: MainActivity
) : (DialogInterface, Int) -> Unit {
    override fun invoke(di: DialogInterface, i: Int) {
        val zMax = options[i]
        // For example, zNow 17 with a chosen 15 gives zMin 15, so only one level is fetched.
        val zMin = minOf(zNow, zMax)
        val total = cacheManager.possibleTilesInArea(boundingBox, zMin, zMax)
        // Refuse downloads that would fetch too many tiles.
        if (total > 40000) {
            activity.toast("พื้นที่ใหญ่เกินไป (~$total ไทล์) —"
                    + " ซูมเข้าให้แคบลงก่อน")
        } else {
            activity.startDownload(cacheManager, boundingBox, zMin, zMax)
        }
    }
}
