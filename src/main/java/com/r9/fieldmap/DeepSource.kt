package com.r9.fieldmap

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

// An online XYZ source that lets the map zoom to deepMax although the server stops at nativeMax:
// tiles deeper than nativeMax are not requested, and osmdroid draws them scaled up from the
// native level's tiles. path gives the part of the URL after the base, e.g. "z/x/y.png".
class DeepSource(
    name: String,
    urls: Array<String>,
    attr: String,
    private val nativeMax: Int,
    private val path: (Long) -> String,
    deepMax: Int,
) : OnlineTileSourceBase(name, 0, deepMax, 256, "", urls, attr) {
    override fun getTileURLString(pMapTileIndex: Long): String? =
        if (MapTileIndex.getZoom(pMapTileIndex) > nativeMax) null else baseUrl + path(pMapTileIndex)
}
