/*
 * Starts MainActivity over state left by APK 1.0.16, plus a folder old that state.json does not
 * name. Release b offers APK 1.0.17 and a changed core.js. The stored style.css must still be
 * served and old must be removed.
 */
package io.evvotro.app

import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun startRestoresStateAndRunsTheScheduledCheck() {
        val ota = leaveOtaState("1.0.16")
        File(ota, "old/style.css").apply { parentFile!!.mkdirs(); writeText("replaced") }
        Site(tmp.root).publish("b", android = "1.0.17", ui = mapOf("core.js" to "new"), apk = "apk")

        Robolectric.setupActivity(MainActivity::class.java)

        assertEquals("stored", Updater.file("style.css")!!.readText())
        assertFalse(File(ota, "old").exists())
        // awaitLog returns at the first entry, so single() expects exactly one status to have been
        // logged by then.
        val status = JSONObject(awaitLog().single().msg)
        assertEquals("1.0.17", status.getJSONObject("app").getString("version"))
        assertTrue(status.getBoolean("ui"))
    }
}
