/*
 * Gives every test one way to start MainActivity under Robolectric and to play the system around
 * it. startMain builds the activity from a launcher intent and runs setup, which creates, starts
 * and resumes it; the webView and bridge extensions then read from that activity. route hands a
 * URL to the WebView client's shouldOverrideUrlLoading as a main-frame GET with a user gesture,
 * and answerPermissions replies to the newest permission screen through receiveResult.
 */
package com.example.negbu

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** What the tests share: the activity started as the launcher starts it, and the host's answers. */
fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)

fun startMain(intent: Intent = launcherIntent()): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

val Activity.webView: WebView get() = findViewById<WebView>(R.id.webView)!!

/** The page's `AndroidNative` JS bridge. */
val Activity.bridge get() = shadowOf(webView).getJavascriptInterface("AndroidNative") as MainActivity.WebAppInterface

fun MainActivity.route(url: String): Boolean =
    webView.webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    })

/** The system's permission screen answers the newest request: all granted, or all refused. */
fun Activity.answerPermissions(granted: Boolean) {
    // Only the newest started-for-result intent is answered; lastStartedForResult drains the whole
    // queue, so any older pending screens are lost.
    val screen = lastStartedForResult()
    val names = screen.getStringArrayExtra(PERMISSION_NAMES)!!
    // The grant goes to the application shadow before the result is delivered, so a permission
    // check made while handling the result already agrees with it.
    if (granted) shadowOf(application).grantPermissions(*names)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    shadowOf(this).receiveResult(screen, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
}

private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

/** The newest activity started for a result; older ones are dropped. */
fun Activity.lastStartedForResult(): Intent =
    generateSequence { shadowOf(this).nextStartedActivityForResult }.last().intent

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
