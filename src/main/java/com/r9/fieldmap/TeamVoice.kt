package com.r9.fieldmap

// ── Team Voice clips ─────────────────────────────────────────
data class TeamVoice(val id: String, val by: String, val cs: String,
                     val dur: Int, val mime: String, val ts: Long)
