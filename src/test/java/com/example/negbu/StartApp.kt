package com.example.negbu

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host here, Robolectric, as the launcher would (README: the start command);
 * not a test, and its name keeps it out of the default test run.
 * `-Dopen_url=...` starts it as a notification tap would.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val intent = launcherIntent()
        System.getProperty("open_url")?.let { intent.putExtra("open_url", it) }
        val activity = startMain(intent).get()
        println("Loaded URL: " + shadowOf(activity.webView).lastLoadedUrl)
        println("AndroidNative.getNativeFCMToken(): " + activity.bridge.getNativeFCMToken())
    }
}
