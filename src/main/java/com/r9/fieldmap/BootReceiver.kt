package com.r9.fieldmap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

/** Restarts the Team foreground service on boot or on the watchdog broadcast. Only acts if Team was left active. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        // Only boot, quick-boot power-on and the watchdog broadcast pass. Any other action is
        // ignored.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != "android.intent.action.QUICKBOOT_POWERON" && action != ACTION_WATCHDOG) return
        // The "team_active" flag kept in "fieldmap" prefs gates the restart. It defaults to false,
        // so nothing starts until Team was turned on.
        if (!context.getSharedPreferences("fieldmap", Context.MODE_PRIVATE).getBoolean("team_active", false)) return
        // A failed start is swallowed so the receiver never crashes. The next watchdog broadcast
        // can try again.
        try {
            ContextCompat.startForegroundService(context, Intent(context, TeamService::class.java))
        } catch (_: Exception) {
        }
    }

    companion object {
        const val ACTION_WATCHDOG = "com.r9.fieldmap.WATCHDOG"
    }
}
