package com.r9.fieldmap

// ── Live team state ──
object TeamState {
    @Volatile var team = ""
    @Volatile var tel = ""          // own phone number (this device)
    @Volatile var callsign = ""
    @Volatile var selfId = ""
    @Volatile var sharing = false
    @Volatile var status = ""
    /**
     * Lists are swapped as a whole, never changed in place, so a reader sees one complete
     * snapshot.
     */
    @Volatile var members: List<TeamMember> = emptyList()
    @Volatile var commands: List<TeamCommand> = emptyList()
    @Volatile var missionName = ""          // active mission title (""=none)
    @Volatile var chat: List<ChatMsg> = emptyList()
    @Volatile var sharedPins: List<SharedPin> = emptyList()
    @Volatile var photos: List<TeamPhoto> = emptyList()
    @Volatile var voice: List<TeamVoice> = emptyList()
    @Volatile var drawings = ""        // shared map drawings ("" = none)
    @Volatile var labels = ""          // shared map quick-labels
    @Volatile var sos = false           // my own SOS broadcast
    @Volatile var sosTs = 0L            // when my own SOS started
    @Volatile var lastSync = 0L
    @Volatile var lastError: String? = null
    @Volatile var statusTs = 0L // when my status was last broadcast
}
