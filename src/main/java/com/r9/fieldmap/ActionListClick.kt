/*
 * Calls the action at the clicked item's index, so list order must match the dialog items.
 */
package com.r9.fieldmap

import android.content.DialogInterface

internal class ActionListClick(private val actions: List<() -> Unit>) : (DialogInterface, Int) -> Unit {
    override fun invoke(di: DialogInterface, i: Int) {
        actions[i]()
    }
}
