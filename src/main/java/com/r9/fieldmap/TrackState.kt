package com.r9.fieldmap

// ── Live track-recording state, written by TrackService, read by the UI ──
object TrackState {
    @Volatile var running = false
    @Volatile var trackId = -1L         // AppDb id of the track being recorded (<0 = none)
    @Volatile var pointCount = 0
    @Volatile var distanceM = 0.0       // metres walked so far
}
