/*
 * A GPX file cut off mid-tag must make DataImporter.parse throw ImportException.
 */
package com.r9.fieldmap

import org.junit.Test

class DataImporterTest {
    @Test(expected = DataImporter.ImportException::class)
    fun refusesBrokenGpx() {
        DataImporter.parse("<gpx><wpt lat=\"7.0\" lon=\"100.4\"><name>W1</na".toByteArray(), "cut.gpx")
    }
}
