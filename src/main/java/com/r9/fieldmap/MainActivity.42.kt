package com.r9.fieldmap

import androidx.appcompat.app.AppCompatActivity
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    // Web Mercator projection between lat/lng and pixel coordinates of a 2^28-pixel world.
    private object GridGeo {
        /**
         * This is 2^28, so px(-180) is 0 and px(180) is 2^28.
         */
        private const val SCALE = 2.68435456E08

        fun px(lng: Double): Double = (180.0 + lng) * SCALE / 360.0

        fun py(lat: Double): Double {
            // Clamping just inside the Mercator limit keeps tan and 1/cos finite, so latitudes
            // near the poles still map to a finite y.
            val r = Math.toRadians(lat.coerceIn(-85.05, 85.05))
            return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) * SCALE / 2.0
        }

        fun lng(x: Double): Double = 360.0 * x / SCALE - 180.0

        fun lat(y: Double): Double = Math.toDegrees(Math.atan(Math.sinh((1.0 - 2.0 * y / SCALE) * Math.PI)))
    }

    // === data models ===
    private class LblPos(val at: GeoPoint, val bend: GeoPoint?)
}
