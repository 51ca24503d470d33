package com.r9.fieldmap

import android.location.Location

import java.io.File

// Upload result: on success the local photo file is removed, then the outcome is
// toasted on the UI thread, noting when no location was attached.
internal class UploadFieldPhotoCallback(private val file: File, private val activity: MainActivity, private val location: Location?) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (ok) {
            try {
                // Failure to delete is swallowed so the toast still shows; the file then stays on
                // disk.
                file.delete()
            } catch (_: Exception) {
            }
        }
        // Invoked from the upload's thread, so toasting must be posted to the UI thread.
        activity.runOnUiThread {
            if (ok) {
                activity.toast("📷 ส่งรูปให้ ศปก. แล้ว" + if (location == null) " (ไม่มีพิกัดแนบ — GPS ไม่สด)" else "")
            } else {
                activity.toast("⚠ ส่งรูปไม่สำเร็จ — ตรวจอินเทอร์เน็ตแล้วลองใหม่")
            }
        }
    }
}
