/*
 * Menu action that opens the activity's team chat.
 */
package com.r9.fieldmap

internal class OpenTeamChatAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openTeamChat()
    }
}
