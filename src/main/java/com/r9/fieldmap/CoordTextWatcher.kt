/*
 * Reruns MainActivity.refreshCoordConverter after each edit of the coordinate input. It passes the
 * same format spinner, input, shared GeoPoint holder and result view that
 * CoordFormatSelectedListener passes when the format changes. The before-change and during-change
 * callbacks do nothing.
 */
package com.r9.fieldmap

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import kotlin.jvm.internal.Ref

import org.osmdroid.util.GeoPoint

class CoordTextWatcher(
    val fmtSpinner: Spinner,
    val activity: MainActivity,
    val input: EditText,
    val current: Ref.ObjectRef<GeoPoint?>,
    val result: TextView
) : TextWatcher {
    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
    }

    override fun afterTextChanged(s: Editable?) {
        MainActivity.refreshCoordConverter(
            fmtSpinner, activity, input, current, result
        )
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }
}
