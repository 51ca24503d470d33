/*
 * Flips the MGRS grid overlay, saves it as "grid" and redraws the map.
 */
package com.r9.fieldmap

/** สลับกรอบพิกัด MGRS */
internal class ToggleGridAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // A missing overlay counts as off, so "on" becomes true.
        val on = !(activity.gridOverlay?.isEnabled ?: false)
        activity.gridOverlay?.isEnabled = on
        activity.prefs.edit().putBoolean("grid", on).apply()
        activity.b.map.invalidate()
        activity.toast(if (on) "เปิดกริด MGRS" else "ปิดกริด MGRS")
    }
}
