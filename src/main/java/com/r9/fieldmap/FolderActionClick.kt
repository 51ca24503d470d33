/*
 * Runs the action at the clicked index, so the actions list must line up with the dialog items.
 */
package com.r9.fieldmap

import android.content.DialogInterface

class FolderActionClick(private val actions: List<() -> Unit>) :
    (DialogInterface, Int) -> Unit {
    override fun invoke(di: DialogInterface, i: Int) {
        actions[i]()
    }
}
