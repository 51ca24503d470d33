/*
 * Fills an osmdroid map bubble for a waypoint: on open it reads the marker's id and has the
 * activity bind that waypoint into the bubble view.
 */
package com.r9.fieldmap

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow

// Waypoint bubble; the marker's related object holds the waypoint id.
class WptInfoWindow(
    private val activity: MainActivity,
    layoutId: Int,
    mapView: MapView?,
) : InfoWindow(layoutId, mapView) {
    override fun onOpen(item: Any?) {
        val marker = item as? Marker ?: return
        // A missing or non-Long related object skips binding, so the bubble keeps its bare layout.
        val id = marker.relatedObject as? Long ?: return
        activity.bindWaypointBubble(mView, id)
    }

    override fun onClose() {
    }
}
