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
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun startRestoresStateAndRunsTheScheduledCheck() {
        val ota = File(RuntimeEnvironment.getApplication().filesDir, "ota")
        File(ota, "a/style.css").apply { parentFile!!.mkdirs(); writeText("stored") }
        File(ota, "old/style.css").apply { parentFile!!.mkdirs(); writeText("replaced") }
        File(ota, "state.json").writeText("""{"app":"1.0.16","v":"a","files":{"style.css":1}}""")
        Site(tmp.root).publish("b", android = "1.0.17", ui = mapOf("core.js" to "new"), apk = "apk")

        Robolectric.setupActivity(MainActivity::class.java)

        assertEquals("stored", Updater.file("style.css")!!.readText())
        assertFalse(File(ota, "old").exists())
        val status = JSONObject(awaitLog().single().msg)
        assertEquals("1.0.17", status.getJSONObject("app").getString("version"))
        assertTrue(status.getBoolean("ui"))
    }
}
