/*
 * Applies one of four position-keyed actions to a single image overlay: toggle visibility, show
 * and zoom to it, cycle its opacity, or delete it after confirmation. Each branch changes the
 * shared MapOverlayInfo and the activity's imgOverlays map, then saves the overlay registry.
 */
package com.r9.fieldmap

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import java.io.File

// เมนูจัดการ overlay 1 รูป
internal class OverlayActionClick(
    private val info: MapOverlayInfo,
    private val activity: MainActivity,
) : (DialogInterface, Int) -> Unit {
    override fun invoke(di: DialogInterface, w: Int) { when (w) {
        0 -> {
            info.visible = !info.visible
            // เปิดให้เห็นแต่ยังไม่มี overlay บนแผนที่ -> สร้างแล้วเพิ่มทันที
            if (info.visible && activity.imgOverlays[info.id] == null) {
                activity.addOverlayToMap(info)
            }
            activity.imgOverlays[info.id]?.setEnabled(info.visible)
            activity.saveOverlayRegistry()
            activity.b.map.invalidate()
        }
        1 -> {
            // ดูพิกัด: เปิดมองเห็น + zoom-to อัตโนมัติ
            if (!info.visible) {
                info.visible = true
                if (activity.imgOverlays[info.id] == null) activity.addOverlayToMap(info)
                activity.imgOverlays[info.id]?.setEnabled(true)
                activity.saveOverlayRegistry()
            }
            activity.zoomToOverlay(info)
        }
        2 -> {
            // วนโปร่งใส 100% → 70% → 40% → 100%
            info.alpha = when {
                // 255 becomes 178, 178 becomes 102, and 102 falls through to 255. Any other value
                // snaps by the same thresholds.
                info.alpha > 200 -> 178  // 70%
                info.alpha > 120 -> 102  // 40%
                else -> 255              // 100%
            }
            activity.imgOverlays[info.id]?.alphaInt = info.alpha
            activity.saveOverlayRegistry()
            activity.b.map.invalidate()
            // Integer division shows 178 as 69% and 102 as 40%.
            activity.toast("ความโปร่งใส ${info.alpha * 100 / 255}%")
        }
        3 -> AlertDialog.Builder(activity)
            .setMessage("ลบแผนที่ซ้อน \"${info.name}\"?")
            .setPositiveButton(R.string.delete) { _, _ ->
                activity.imgOverlays.remove(info.id)?.let { activity.b.map.overlays.remove(it) }
                File(info.file).delete()
                activity.overlayInfos.remove(info)
                activity.saveOverlayRegistry()
                activity.b.map.invalidate()
            }
            .setNegativeButton(R.string.cancel, null).show()
    } }
}
