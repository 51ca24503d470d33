package com.r9.fieldmap

/** อ่านความสูงจาก Dem ที่พิกัด (la, lo) */
internal val elevationLookup: (Double, Double) -> Double? = { la, lo -> Dem.elevationAt(la, lo) }
