/*
 * Flips the "silent" preference and shows a toast with the new state.
 */
package com.r9.fieldmap

/** สลับโหมดเงียบ */
internal class ToggleSilentModeAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.prefs.edit().putBoolean("silent", !activity.silentMode()).apply()
        // Calls silentMode() again after the write to pick the message.
        activity.toast(
            if (activity.silentMode()) "🔇 โหมดเงียบ — ปิดเสียง/สั่นแล้ว (ยังเห็นเตือนบนจอ)"
            else "🔊 เปิดเสียง/สั่นแล้ว",
        )
    }
}
