/*
 * Dispatches a dialog choice for a team member. Item 0 zooms the map to 16 and pans to the member,
 * item 1 starts navigation labelled with their callsign, and item 2 shares their position as text.
 * Any other index does nothing.
 */
package com.r9.fieldmap

import android.content.DialogInterface

import org.osmdroid.util.GeoPoint

class FriendActionClick(
    val activity: MainActivity,
    val member: TeamMember
) : (DialogInterface, Int) -> Unit {
    override fun invoke(di: DialogInterface, which: Int) {
        when (which) {
            0 -> {
                activity.b.map.controller.setZoom(16.0)
                activity.b.map.controller.animateTo(GeoPoint(member.lat, member.lon))
            }
            1 -> activity.startNavigation(GeoPoint(member.lat, member.lon), member.callsign)
            2 -> activity.shareText(
                activity.shareTextFor(member.callsign, member.lat, member.lon)
            )
        }
    }
}
