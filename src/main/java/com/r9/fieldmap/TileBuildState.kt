package com.r9.fieldmap

// ── Live GeoTIFF → MBTiles build state, written by TileBuildService, read by the UI ──
object TileBuildState {
    @Volatile var running = false
    @Volatile var total = 0L             // tiles planned
    @Volatile var done = 0L              // tiles written so far
    @Volatile var msg = ""               // current step, shown in the progress dialog
    @Volatile var layerName = ""
    @Volatile var finishedFile: String? = null   // .mbtiles path of the build that just finished
    @Volatile var error: String? = null          // why the last build failed
}
