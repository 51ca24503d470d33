package com.r9.fieldmap

import android.content.DialogInterface

/**
 * Dialog item index selects the action; the list must match the shown item order.
 */
class ActionListClick(val actions: List<() -> Unit>) :
    Function2<DialogInterface, Int, Unit> {
    override fun invoke(di: DialogInterface, i: Int) {
        actions[i]()
    }
}
