/*
 * Checks what MainActivity loads on launch and that its push token survives a restart, using the
 * AppHost helpers. Saved pages are written straight into MyPrefs under lastLoadedUrl before
 * startMain, because the activity reads them while it is being created.
 */
package com.example.negbu

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launch and the push token. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private fun saveLastUrl(url: String) = RuntimeEnvironment.getApplication()
        .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("lastLoadedUrl", url).commit()

    @Test
    fun launchLoadsDefaultPageWithAppVersionAndSettings() {
        val webView = startMain().get().webView
        assertEquals("https://webapp.example/?app_version=1.0", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
    }

    @Test
    fun launchReopensSavedOwnPageAndIgnoresSavedForeignPage() {
        // The saved app_version 0.9 comes back as 1.0: the other query parameters stay and the
        // version is replaced rather than added a second time.
        saveLastUrl("https://webapp.example/orders?id=5&app_version=0.9")
        assertEquals("https://webapp.example/orders?id=5&app_version=1.0",
            shadowOf(startMain().get().webView).lastLoadedUrl)

        saveLastUrl("https://elsewhere.example/page")
        assertEquals("https://webapp.example/?app_version=1.0", shadowOf(startMain().get().webView).lastLoadedUrl)
    }

    @Test
    fun tokenReachesTheBridgeAndStaysAfterRestart() {
        val first = startMain()
        val token = first.get().bridge.getNativeFCMToken()
        assertNotNull(token)
        // The first activity is destroyed before the second starts, so an equal token shows it was
        // read back from storage, not carried over by the activity.
        first.pause().stop().destroy()

        assertEquals(token, startMain().get().bridge.getNativeFCMToken())
    }
}
