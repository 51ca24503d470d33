package com.r9.fieldmap

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

// เมนูตอนแตะเพื่อนในรายการ
internal class FriendListClick(
    private val members: List<TeamMember>,
    private val activity: MainActivity,
) : (DialogInterface, Int) -> Unit {
    /**
     * Each position in the dialog list indexes straight into members, so the dialog must list them
     * in this same order.
     */
    override fun invoke(di: DialogInterface, which: Int) {
        val m = members[which]
        val menuDlg = AlertDialog.Builder(activity)
            .setTitle("${m.callsign}\n" + CoordUtil.toMgrs(m.lat, m.lon))
        // The three menu labels are positional; FriendActionClick receives the index, so reordering
        // this array changes which action runs.
        with(activity) { menuDlg.setMenuItems(
            arrayOf("ดูบนแผนที่", "นำทางออฟไลน์ไปหา", "แชร์พิกัดเขา"),
            FriendActionClick(activity, m)
        ) }.setNegativeButton(R.string.close, null).show()
    }
}
