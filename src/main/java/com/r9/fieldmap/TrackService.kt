/*
 * Records a GPS track in the foreground. onStartCommand shows an ongoing notification, opens a
 * track row through AppDb and asks for a GPS fix every second. Each fix reaches onFix, which
 * stores the point, adds the straight distance from the fix before it and tells the map. onCreate
 * must run first, because it opens the database that every other step uses. onDestroy undoes the
 * work in reverse: it stops the fixes, closes the track, zeroes TrackState and broadcasts once
 * more so the UI sees the stop.
 */
package com.r9.fieldmap

import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.osmdroid.util.GeoPoint

/**
 * Foreground GPS track recorder. Started with extra "name"; every fix becomes a point of that
 * track in AppDb, TrackState follows along, and TRACK_UPDATE tells the map to redraw.
 * stopService ends the track. The caller has already checked the location permission.
 */
class TrackService : Service() {
    private lateinit var db: AppDb
    private val lm by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /**
     * Previous fix of this run; it is null until the first one arrives, so the first fix adds no
     * distance.
     */
    private var last: GeoPoint? = null

    private val listener = object : LocationListener {
        override fun onLocationChanged(loc: Location) = onFix(loc)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        db = AppDb(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("บันทึกเส้นทาง").build())
        val name = intent?.getStringExtra("name") ?: ""
        startForeground(NOTIF_ID, NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("● กำลังบันทึกเส้นทาง")
            .setContentText(name)
            .setOngoing(true)
            .build())
        TrackState.trackId = db.startTrack(name)
        TrackState.running = true
        // A minimum distance of zero keeps the fixes taken while standing still.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, listener)
        return START_NOT_STICKY
    }

    private fun onFix(loc: Location) {
        val p = GeoPoint(loc.latitude, loc.longitude)
        db.addTrackPoint(TrackState.trackId, loc.latitude, loc.longitude, loc.altitude)
        // Example: two fixes 0.001° of latitude apart add about 111 m.
        last?.let { TrackState.distanceM += it.distanceToAsDouble(p) }
        last = p
        TrackState.pointCount++
        broadcast()
    }

    private fun broadcast() = sendBroadcast(Intent("com.r9.fieldmap.TRACK_UPDATE").setPackage(packageName))

    override fun onDestroy() {
        lm.removeUpdates(listener)
        // A trackId below 0 means no track was opened, so nothing is ended.
        if (TrackState.trackId >= 0) db.endTrack(TrackState.trackId)
        TrackState.running = false; TrackState.trackId = -1L
        TrackState.pointCount = 0; TrackState.distanceM = 0.0
        db.close()
        broadcast()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "track"
        private const val NOTIF_ID = 2
    }
}
