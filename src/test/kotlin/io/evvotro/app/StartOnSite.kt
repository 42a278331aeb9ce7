/*
 * Nothing is asserted: each entry is printed with its tag, message and any throwable, and the
 * server is stopped at the end.
 */
package io.evvotro.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The README's start command, run by name only (the default test run leaves it out): serves
// stubs/site with the OTA site stand-in, starts MainActivity pointed at it, waits for its check
// to end and prints what the listener logged.
@RunWith(RobolectricTestRunner::class)
class StartOnSite {
    @Test fun start() {
        // A relative path, resolved against the working directory the test runs in.
        val site = Site(File("stubs/site"))
        Robolectric.setupActivity(MainActivity::class.java)
        awaitLog().forEach { println("${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " ($t)" } ?: "")) }
        site.server.stop()
    }
}
