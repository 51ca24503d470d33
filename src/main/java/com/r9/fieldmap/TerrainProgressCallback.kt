package com.r9.fieldmap

import android.widget.TextView

/** progress callback อัพเดท TextView ผ่าน UI thread (อาจถูกเรียกจาก thread อื่น) */
internal class TerrainProgressCallback(
    private val activity: MainActivity,
    private val view: TextView,
) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        // Progress may arrive from a worker thread, and views may only be touched on the UI
        // thread.
        activity.runOnUiThread { view.text = "กำลังวิเคราะห์ภูมิประเทศ… $progress%" }
    }
}
