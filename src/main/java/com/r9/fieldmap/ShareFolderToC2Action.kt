package com.r9.fieldmap

class ShareFolderToC2Action(
    private val wpts: List<Waypoint>,
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(team: String) {
        // Pushes run off the UI thread; each pin is sent in sequence.
        Thread {
            var ok = 0
            for (wp in wpts) {
                try {
                    // Pin id is "w" plus the waypoint id, so resharing overwrites rather than
                    // duplicates.
                    Fire.pushSharedPin(activity.applicationContext, team, "w" + wp.id, hashMapOf(
                        "name" to wp.name, "note" to wp.note, "lat" to wp.lat, "lon" to wp.lon,
                        "cat" to wp.cat, "folder" to wp.folder, "color" to activity.wpColor(wp),
                        "by" to TeamState.callsign.ifBlank { "ภาคสนาม" }, "ts" to System.currentTimeMillis()
                    ))
                    ok++
                } catch (e: Exception) {
                    // Failed pins are skipped; only successful ones are counted.
                }
            }
            // Toast must run on the UI thread; ok counts only successful pushes.
            activity.runOnUiThread {
                activity.toast("ส่ง $ok หมุดให้ ศปก. ทีม $team แล้ว ✓ (ดูบนจอสั่งการ)")
            }
        }.start()
    }
}
