/*
 * Shows osmdroid CacheManager download progress as text in the dialog's TextView, then closes the
 * dialog and shows a toast when the job completes or fails. Both end callbacks dismiss first and
 * then toast.
 */
package com.r9.fieldmap

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.osmdroid.tileprovider.cachemanager.CacheManager

/** callback ของ CacheManager: แสดงความคืบหน้าใน msg แล้วปิด dlg เมื่อเสร็จหรือพลาด */
class DownloadCallback(
    private val dlg: AlertDialog,
    private val activity: MainActivity,
    private val msg: TextView,
) : CacheManager.CacheManagerCallback {
    override fun downloadStarted() {}
    override fun setPossibleTilesInArea(total: Int) {
        msg.text = "ทั้งหมด ~$total ไทล์ กำลังดาวน์โหลด…"
    }
    override fun onTaskComplete() {
        // The isShowing check skips dismiss when the dialog is no longer on screen.
        if (dlg.isShowing) dlg.dismiss()
        activity.toast("ดาวน์โหลดเสร็จแล้ว ✓ บริเวณนี้ใช้งานออฟไลน์ได้เลย")
    }
    override fun onTaskFailed(errors: Int) {
        if (dlg.isShowing) dlg.dismiss()
        activity.toast("ดาวน์โหลดเสร็จ แต่พลาด $errors ไทล์ (ลองซ้ำได้)")
    }
    override fun updateProgress(progress: Int, currentZoomLevel: Int, zoomMin: Int, zoomMax: Int) {
        msg.text = "ดาวน์โหลดแล้ว $progress ไทล์  (ซูม $currentZoomLevel/$zoomMax)"
    }
}
