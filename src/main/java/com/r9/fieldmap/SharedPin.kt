package com.r9.fieldmap

/** หมุดที่แชร์ร่วมกัน */
data class SharedPin(val key: String, val name: String, val note: String,
                     val lat: Double, val lon: Double, val cat: Int, val color: Int, val by: String)
