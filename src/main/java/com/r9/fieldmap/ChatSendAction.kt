/*
 * Sends the trimmed chat input through TeamService and appends it to TeamState's chat list as the
 * local user's message. It then records the send time, clears the input and rebuilds the log view.
 * Blank input does nothing.
 */
package com.r9.fieldmap

import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

class ChatSendAction(
    private val input: EditText,
    private val activity: MainActivity,
    private val log: TextView,
    private val scroll: ScrollView
) : () -> Unit {
    override fun invoke() {
        val t = input.text.toString().trim()
        if (t.isNotEmpty()) {
            TeamService.sendChat(activity.applicationContext, t)
            TeamState.chat = TeamState.chat + ChatMsg(TeamState.selfId, TeamState.callsign, t,
                System.currentTimeMillis())
            activity.lastChatTs = System.currentTimeMillis()
            input.setText("")
            log.text = activity.formatChatLog()
            // The scroll is posted so that it runs after the new log text has been laid out.
            scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        }
    }
}
