/*
 * Sets the team status from the tapped index. An index past the end of codes gives an empty code,
 * which clears the status and switches the toast message.
 */
package com.r9.fieldmap

import android.content.DialogInterface

// ปุ่มเลือกสถานะทีม (ตำแหน่งเกินรายการ = ล้างสถานะ)
internal class StatusChoiceClick(
    private val codes: List<String>,
    private val activity: MainActivity,
) : (DialogInterface, Int) -> Unit {
    override fun invoke(di: DialogInterface, w: Int) {
        val code = if (w < codes.size) codes[w] else ""
        TeamService.setStatus(activity.applicationContext, code)
        activity.toast(
            if (code.isBlank()) "ล้างสถานะแล้ว"
            else "แจ้ง ศปก.: ${activity.STATUS_LABELS[code]}"
        )
    }
}
