package com.r9.fieldmap

/** อ่านความสูงจาก Dem ที่พิกัด (la, lo) */
internal val ElevationLookup: (Double, Double) -> Double? = { la, lo -> Dem.elevationAt(la, lo) }
