/*
 * Immutable value holding one chat message's id, callsign, text and ts.
 */
package com.r9.fieldmap

data class ChatMsg(val id: String, val callsign: String, val text: String, val ts: Long)
