/*
 * Tests call Updater directly: init runs only in the first setUp, and each setUp clears lastCheck
 * and app and collects every status the listener gets into seen. Cases cover check and applyUi,
 * signatures, native_min, the required flag, repeated manual checks and APK download.
 */
package io.evvotro.app

import android.content.Context
import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Each test publishes a release of its own UI version; Updater stays one object for them all.
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var ctx: Context
    private lateinit var site: Site
    private val seen = mutableListOf<JSONObject>()

    companion object { var ota: File? = null } // filesDir/ota of the first test, where init put it

    @Before fun setUp() {
        ctx = RuntimeEnvironment.getApplication()
        if (ota == null) { Updater.init(ctx); ota = File(ctx.filesDir, "ota") }
        // Reset so that one test's result and check time do not carry into the next.
        Updater.lastCheck = 0
        Updater.app = null
        Updater.listener = { seen += it }
        site = Site(tmp.root)
    }

    @After fun tearDown() = site.server.stop()

    @Test fun checkThenApplyServesChangedSharedFilesOnly() {
        val bundled = ctx.assets.open("www/style.css").use { String(it.readBytes()) }
        // style.css is published with the bundled asset's exact bytes, unlike core.js.
        site.publish("u1", android = "1.0.17", apk = "apk",
            ui = mapOf("style.css" to bundled, "core.js" to "new core", "index.html" to "<p>"))

        val s = Updater.check(ctx, true)
        assertTrue(s.getBoolean("ui"))
        assertEquals("1.0.17", s.getJSONObject("app").getString("version"))
        assertEquals(s.toString(), seen.last().toString())
        // check only reports the UI update; core.js is not served until applyUi.
        assertNull(Updater.file("core.js"))

        Updater.applyUi()
        assertFalse(Updater.status().getBoolean("ui"))
        val core = Updater.file("core.js")!!
        assertEquals(File(ota, "u1/core.js"), core)
        assertEquals("new core", core.readText())
        // Expected: nothing is served for style.css, which matches the bundle, and index.html is
        // not written into u1.
        assertNull(Updater.file("style.css"))
        assertFalse(File(ota, "u1/index.html").exists())
    }

    @Test fun manifestSignedByAnotherKeyIsRejected() {
        site.publish("k1", android = "1.0.17", apk = "apk", ui = mapOf("core.js" to "forged"))
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        // Replacing PUB after Site set it means the server's signature no longer matches the key
        // Updater checks.
        Updater.PUB = Base64.getEncoder().encodeToString(other.public.encoded)

        assertThrows(SecurityException::class.java) { Updater.check(ctx, false) }
        assertNull(Updater.app)
        assertFalse(File(ota, "k1").exists())
    }

    @Test fun releaseWithoutNativeMinFetchesNoUi() {
        site.publish("n1", android = "1.0.17", nativeMin = null, ui = mapOf("core.js" to "newer core"))
        Updater.check(ctx, false)
        // Without native_min, the changed core.js is expected not to be fetched, so no n1 folder
        // appears.
        assertFalse(File(ota, "n1").exists())
    }

    @Test fun requiredFollowsMinAndroid() {
        // Each pair is a min_android value and the required flag expected for android 1.0.17. null
        // leaves min_android out, and min doubles as the failure message.
        for ((min, required) in listOf("1.0.17" to true, "1.0.16" to false, null to false)) {
            site.publish("r1", android = "1.0.17", minAndroid = min, apk = "apk")
            assertEquals(min, required, Updater.check(ctx, false).getJSONObject("app").getBoolean("required"))
        }
    }

    @Test fun secondManualCheckWithin20sFetchesNothing() {
        site.publish("t1", android = "1.0.17", apk = "apk")
        Updater.check(ctx, true)
        site.publish("t2", android = "1.0.18", apk = "apk", ui = mapOf("core.js" to "t2"))

        // lastCheck is not reset between the two manual checks, so the second should return t1's
        // status and fetch nothing.
        assertEquals("1.0.17", Updater.check(ctx, true).getJSONObject("app").getString("version"))
        assertFalse(File(ota, "t2").exists())
    }

    @Test fun downloadApkKeepsOnlyTheVerifiedApk() {
        site.publish("d1", android = "1.0.17", apk = "apk bytes")
        Updater.check(ctx, false)
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        File(dir, "old.apk").writeText("old")
        // old.apk must be gone afterwards; seen is cleared so its first entry is the download's
        // first progress.
        seen.clear()

        val apk = Updater.downloadApk(ctx)
        assertEquals(File(dir, Updater.APK), apk)
        assertEquals("apk bytes", apk.readText())
        assertEquals(0, seen.first().getInt("progress"))
        assertEquals(100, seen.last().getInt("progress"))
        assertFalse(Updater.busy)
        assertFalse(File(dir, "old.apk").exists())
    }

    @Test fun downloadApkErrors() {
        site.publish("e1", android = "1.0.17", apk = "good")
        Updater.check(ctx, false)
        // Same v, other APK bytes: the test expects the download to fail against what the first
        // check recorded.
        site.publish("e1", android = "1.0.17", apk = "changed")

        val bad = assertThrows(IllegalStateException::class.java) { Updater.downloadApk(ctx) }
        assertEquals("Файл обновления повреждён — попробуйте ещё раз.", bad.message)
        // A failed download leaves no APK file and reports the message to the listener with
        // progress null.
        assertFalse(File(ctx.cacheDir, "updates/${Updater.APK}").exists())
        assertEquals(bad.message, seen.last().getString("error"))
        assertTrue(seen.last().isNull("progress"))

        site.publish("e2", android = "1.0.16", apk = "same version")
        // With app and lastCheck cleared, the test expects downloadApk to see the 1.0.16 release
        // and fail with "no update".
        Updater.app = null
        Updater.lastCheck = 0
        assertEquals("no update", assertThrows(IllegalStateException::class.java) { Updater.downloadApk(ctx) }.message)
    }
}
