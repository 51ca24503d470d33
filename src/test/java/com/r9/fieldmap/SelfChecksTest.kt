/*
 * Each test runs one self-check program's main through runCheck, which captures what it prints,
 * and passes that text to assertAllPass; an exception thrown out of main also fails the test,
 * because runCheck rethrows it after restoring System.out.
 */
package com.r9.fieldmap

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each self-check program must close with ALL PASS (Robolectric for StreamCheck's android Bitmaps). */
@RunWith(RobolectricTestRunner::class)
class SelfChecksTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun mathCheck() = assertAllPass(runCheck { MathCheck.main(arrayOf()) })
    @Test fun tileMathCheck() = assertAllPass(runCheck { TileMathCheck.main(arrayOf()) })
    @Test fun pyramidCheck() = assertAllPass(runCheck { PyramidCheck.main(arrayOf()) })
    @Test fun dataCheck() = assertAllPass(runCheck { DataCheck.main(arrayOf()) })

    @Test fun streamCheck() {
        // TemporaryFolder gives each test a new empty root, and StreamCheck reads the written
        // fixtures back from that path.
        TiffFixtures.all.forEach { TiffFixtures.write(tmp.root, it) }
        assertAllPass(runCheck { StreamCheck.main(arrayOf(tmp.root.path)) })
    }
}
