/*
 * Keeps the process in the foreground with only an ongoing, low-importance notification on the
 * "nav" channel; it does no work of its own.
 */
package com.r9.fieldmap

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** คงการนำทางไว้ขณะแอปอยู่เบื้องหลัง: บริการ foreground ที่มีแค่การแจ้งเตือน */
class NavForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each start creates the channel again and re-posts the same notification id 3. Creating a
     * channel that already exists is harmless, so repeated starts only refresh it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("nav", NotificationManagerCompat.IMPORTANCE_LOW).setName("นำทาง").build())
        val n = NotificationCompat.Builder(this, "nav")
            .setSmallIcon(android.R.drawable.ic_menu_directions)
            .setContentTitle("กำลังนำทาง")
            .setOngoing(true).build()
        // The three-argument startForeground, with a service type, exists only from API 29; older
        // versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= 29) startForeground(3, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(3, n)
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY
    }
}
