/*
 * Test fixtures: building a Site starts a server over its folder and points Updater at it, so the
 * latest Site built wins. publish turns the folder into a release, and the helpers below wait for
 * MainActivity's log and fake an earlier run's files.
 */
package io.evvotro.app

import java.io.File
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stubs.OtaServer

// A release folder served by the OTA site stand-in; the updater is pointed at it.
class Site(private val dir: File) {
    val server = OtaServer(dir.toPath(), 0)

    init {
        Updater.SITE = "http://127.0.0.1:${server.port}"
        Updater.PUB = server.pub
    }

    /**
     * A null minAndroid or nativeMin leaves its key out of ota.json, since putOpt skips null
     * values.
     */
    fun publish(v: String, android: String, minAndroid: String? = null, nativeMin: String? = "1.0.16",
                ui: Map<String, String> = emptyMap(), apk: String? = null) {
        val apps = JSONObject().put("android", android).putOpt("min_android", minAndroid)
        File(dir, "ota.json").writeText(
            JSONObject().put("v", v).putOpt("native_min", nativeMin).put("apps", apps).toString())
        // Clearing ui and downloads first keeps files from an earlier publish on this folder out
        // of the new release.
        File(dir, "ui").deleteRecursively()
        ui.forEach { (path, text) -> File(dir, "ui/$path").apply { parentFile!!.mkdirs(); writeText(text) } }
        File(dir, "downloads").deleteRecursively()
        apk?.let { File(dir, "downloads/${Updater.APK}").apply { parentFile!!.mkdirs(); writeText(it) } }
    }
}

// What MainActivity logged, once its background check has ended (30 s at most).
fun awaitLog(): List<ShadowLog.LogItem> {
    val end = System.currentTimeMillis() + 30_000
    // Polls every 50 ms and returns at the first entry under TAG, or with whatever is there,
    // possibly nothing, after 30 s.
    while (ShadowLog.getLogsForTag(MainActivity.TAG).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
    return ShadowLog.getLogsForTag(MainActivity.TAG)
}

// What an earlier run of APK version [app] left: UI version "a" holding style.css. Returns filesDir/ota.
fun leaveOtaState(app: String): File {
    val ota = File(RuntimeEnvironment.getApplication().filesDir, "ota")
    File(ota, "a/style.css").apply { parentFile!!.mkdirs(); writeText("stored") }
    File(ota, "state.json").writeText("""{"app":"$app","v":"a","files":{"style.css":1}}""")
    return ota
}
