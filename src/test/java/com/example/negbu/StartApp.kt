package com.example.negbu

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("open_url")?.let { intent.putExtra("open_url", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<android.webkit.WebView>(R.id.webView)
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidNative") as MainActivity.WebAppInterface
        println("Loaded URL: " + shadowOf(webView).lastLoadedUrl)
        println("AndroidNative.getNativeFCMToken(): " + bridge.getNativeFCMToken())
    }
}
