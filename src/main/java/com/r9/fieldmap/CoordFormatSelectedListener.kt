/*
 * When the user picks a coordinate format, this sets the input's hint to the matching coordHints
 * entry. It then reruns MainActivity.refreshCoordConverter with the spinner, the input, the shared
 * GeoPoint holder and the result view.
 */
package com.r9.fieldmap

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import kotlin.jvm.internal.Ref

import org.osmdroid.util.GeoPoint

class CoordFormatSelectedListener(
    val input: EditText,
    val activity: MainActivity,
    val fmtSpinner: Spinner,
    val current: Ref.ObjectRef<GeoPoint?>,
    val result: TextView
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // coordHints needs an entry for every spinner position, or this lookup fails.
        input.hint = activity.coordHints[position]
        MainActivity.refreshCoordConverter(
            fmtSpinner, activity, input, current, result
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
