/*
 * Inflates activity_main without a parent and looks up every view once, at construction, so each
 * field can be read as soon as inflate returns. A missing id or a view of another class fails
 * right there: a null from findViewById cannot go into these non-null fields, and a wrong class
 * fails its cast. The root is not attached to any window; whoever calls inflate has to put root on
 * screen.
 */
package com.r9.fieldmap.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.r9.fieldmap.CompassView
import com.r9.fieldmap.R
import org.osmdroid.views.MapView

/**
 * View binding for res/layout/activity_main.xml, written out by hand: this build has no view-binding
 * generator. One field per view id, typed as the layout declares it.
 */
class ActivityMainBinding private constructor(val root: FrameLayout) {
    val map: MapView = root.findViewById(R.id.map)
    val nightOverlay: View = root.findViewById(R.id.nightOverlay)
    val crosshair: TextView = root.findViewById(R.id.crosshair)
    val pinChip: TextView = root.findViewById(R.id.pinChip)
    val unitLogo: ImageView = root.findViewById(R.id.unitLogo)
    val statusBar: TextView = root.findViewById(R.id.statusBar)
    val compassPanel: LinearLayout = root.findViewById(R.id.compassPanel)
    val compassView: CompassView = root.findViewById(R.id.compassView)
    val compassClose: Button = root.findViewById(R.id.compassClose)
    val fabLayers: Button = root.findViewById(R.id.fabLayers)
    val fabSearch: Button = root.findViewById(R.id.fabSearch)
    val fabMeasure: Button = root.findViewById(R.id.fabMeasure)
    val fabTrack: Button = root.findViewById(R.id.fabTrack)
    val fabMore: Button = root.findViewById(R.id.fabMore)
    val fabCompass: FloatingActionButton = root.findViewById(R.id.fabCompass)
    val fabLocate: Button = root.findViewById(R.id.fabLocate)
    val fabStopNav: Button = root.findViewById(R.id.fabStopNav)
    val fabPtt: Button = root.findViewById(R.id.fabPtt)
    val fabSos: Button = root.findViewById(R.id.fabSos)
    val coordBar: TextView = root.findViewById(R.id.coordBar)

    companion object {
        // With a null parent and attachToRoot false, the returned view is the layout's own
        // detached root, hence the cast.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
