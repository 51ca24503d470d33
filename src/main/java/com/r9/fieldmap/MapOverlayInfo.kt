package com.r9.fieldmap

/** ข้อมูลแผนที่ทับ 1 แผ่น */
data class MapOverlayInfo(
    val id: Long,
    var name: String,
    val file: String,
    val corners: DoubleArray,
    var alpha: Int = 255,
    var visible: Boolean = true
)
