package com.r9.fieldmap

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TerrainRouterTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun terrainCheckAllPass() = assertAllPass(runCheck { TerrainCheck.main(arrayOf()) })

    /** A 3" tile rising 1 m per sample eastward, read through Dem as the app does (plain .hgt in baseDir). */
    @Test fun routeOverHgtTile() {
        val dir = File(tmp.root, "dem").apply { mkdirs() }
        DataOutputStream(BufferedOutputStream(FileOutputStream(File(dir, "N07E100.hgt")))).use { o ->
            for (row in 0 until 1201) for (col in 0 until 1201) o.writeShort(col)
        }
        Dem.baseDir = dir; Dem.invalidate()
        val pcts = mutableListOf<Int>()
        val r = TerrainRouter.route(7.5, 100.5, 7.52, 100.53, elevationLookup) { pcts.add(it) }
        assertNotNull(r)
        // Columns 600 → 636 on a steady climb: the ascent is the 36 m difference.
        assertEquals(36.0, r!!.ascentM, 0.5)
        assertEquals(100, pcts.last())
    }
}
