/*
 * At start, initializes Updater, logs each status it reports, and once CHECK_EVERY has passed
 * since lastCheck runs a check on a new thread.
 */
package io.evvotro.app

import android.app.Activity
import android.os.Bundle
import android.util.Log

// The app's start: sets the updater going and runs the scheduled check off the main thread.
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Updater.init(this)
        Updater.listener = { Log.i(TAG, it.toString()) }
        if (System.currentTimeMillis() - Updater.lastCheck >= Updater.CHECK_EVERY) Thread {
            // Catching Throwable means a failed check is only logged, never fatal.
            try { Updater.check(this, false) } catch (t: Throwable) { Log.w(TAG, "update check failed", t) }
        }.start()
    }

    companion object { const val TAG = "Updater" }
}
