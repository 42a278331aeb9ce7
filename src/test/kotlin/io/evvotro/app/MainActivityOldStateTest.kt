/*
 * Checks that starting the app drops state recorded by APK version 1.0.15. The style.css from its
 * UI folder a must no longer be served, and that folder must be deleted. awaitLog holds the test
 * until the background check has logged.
 */
package io.evvotro.app

import java.io.File
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// A JVM of its own: Updater.init runs once per JVM.
@RunWith(RobolectricTestRunner::class)
class MainActivityOldStateTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun startDropsStateOfAnotherApkVersion() {
        val ota = leaveOtaState("1.0.15")
        Site(tmp.root).publish("b", android = "1.0.16")

        Robolectric.setupActivity(MainActivity::class.java)

        assertNull(Updater.file("style.css"))
        assertFalse(File(ota, "a").exists())
        awaitLog()
    }
}
