package com.r9.fieldmap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationListener
import androidx.appcompat.app.AppCompatActivity
import com.r9.fieldmap.databinding.ActivityMainBinding
import org.osmdroid.events.MapEventsReceiver

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    internal lateinit var b: ActivityMainBinding
    internal lateinit var prefs: SharedPreferences
    private var sensorOn = false

    private var tts: android.speech.tts.TextToSpeech? = null

    private val teamReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            onTeamUpdate()
        }
    }

    private val navListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
        }
    }
    private val trackReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
        }
    }
    private val tileReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
        }
    }

    override fun onPause() {
        b.map.onPause()
        // unregisterReceiver throws if the receiver is not registered, so each call gets its own
        // try and one failure cannot skip the rest of the teardown.
        try { unregisterReceiver(trackReceiver) } catch(e:Exception) {}
        try { unregisterReceiver(tileReceiver) } catch(e:Exception) {}
        try { unregisterReceiver(teamReceiver) } catch(e:Exception) {}
        try { getLm().removeUpdates(watchListener) } catch(e:Exception) {}
        TeamService.setForeground(false)
        try {
            val sm = getSystemService(Context.SENSOR_SERVICE) as android.hardware.SensorManager
            sm.unregisterListener(rotListener)
        } catch (e: Exception) {}
        // Cleared after unregistering, so the flag matches the listener's real state.
        sensorOn = false
        // Save map position and zoom
        prefs.edit()
            .putFloat("lat", b.map.mapCenter.latitude.toFloat())
            .putFloat("lon", b.map.mapCenter.longitude.toFloat())
            .putFloat("zoom", b.map.zoomLevelDouble.toFloat())
            .apply()
        super.onPause()
    }

    override fun onDestroy() {
        // navListener is removed only here, not in onPause, so it keeps getting location updates
        // while the activity is paused.
        getLm().removeUpdates(navListener)
        // Shut down the TTS engine
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (e: Exception) { /* best effort */ }
        // Nulling it makes any later tts?. call a no-op instead of touching a shut-down engine.
        tts = null
        super.onDestroy()
    }

}
