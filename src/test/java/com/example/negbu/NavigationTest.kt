/*
 * Drives MainActivity's URL handling under Robolectric: notification extras on launch and on a new
 * intent, link routing through the WebView client, downloads, printing, the remembered page and
 * the back button. Each test starts a fresh activity with startMain and reads the results from the
 * shadows of the WebView, NotificationManager, DownloadManager, toasts and dialogs. The two shadow
 * classes at the end replace WebView printing and PrintManager only in the print test, so a print
 * link can be traced to the job it submits.
 */
package com.example.negbu

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Notification links, link routing, the remembered page and the back flow. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    /**
     * The extras a notification tap carries: the page to open and the id of the notification to
     * remove.
     */
    private fun notificationIntent(url: String, id: Int) =
        launcherIntent().putExtra("open_url", url).putExtra("notification_id_to_cancel", id)

    private fun postNotification(id: Int) = notifications.notify(id, Notification.Builder(app, "push").build())

    @Test
    fun notificationUrlOpensOwnPagesOnlyAndCancelsTheNotification() {
        postNotification(7)
        // The subdomain shop.webapp.example counts as an own page, and app_version is appended
        // after the existing query with an ampersand.
        val activity = startMain(notificationIntent("https://shop.webapp.example/a?x=1", 7)).get()
        assertEquals("https://shop.webapp.example/a?x=1&app_version=1.0", shadowOf(activity.webView).lastLoadedUrl)
        assertNull(shadowOf(notifications).getNotification(7))

        // Neither may load: the first only names the domain in its query, the second has the right
        // host but the ftp scheme, so host and scheme are both checked.
        for (foreign in listOf("https://evil.example/?webapp.example", "ftp://webapp.example/file")) {
            assertEquals("https://webapp.example/?app_version=1.0",
                shadowOf(startMain(launcherIntent().putExtra("open_url", foreign)).get().webView).lastLoadedUrl)
        }
    }

    @Test
    fun newIntentLoadsOwnPageAndCancelsItsNotification() {
        val controller = startMain()
        postNotification(9)
        // The last load is still the launch page, so a foreign URL in a new intent loads nothing.
        controller.newIntent(notificationIntent("https://evil.example/", 9))
        assertEquals("https://webapp.example/?app_version=1.0", shadowOf(controller.get().webView).lastLoadedUrl)

        // Plain http on the own host is accepted, and the notification it names is cancelled.
        controller.newIntent(notificationIntent("http://webapp.example/news/3", 9))
        assertEquals("http://webapp.example/news/3?app_version=1.0", shadowOf(controller.get().webView).lastLoadedUrl)
        assertNull(shadowOf(notifications).getNotification(9))
    }

    @Test
    fun apkLinksGoToDownloadManagerOverHttpOnly() {
        val activity = startMain().get()
        // The site's cookie must reach the download request as a Cookie header.
        CookieManager.getInstance().setCookie("https://webapp.example/", "sid=42")
        // True means the link is claimed, so the WebView does not load the .apk itself.
        assertTrue(activity.route("https://webapp.example/files/app.apk"))
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java)!!)
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        // Only the title's prefix and the destination's .apk ending are asserted; the rest of each
        // is left open.
        assertTrue(request.title.startsWith("webapp_"))
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        assertTrue(request.destination.toString().endsWith(".apk"))
        assertTrue(request.requestHeaders.contains(android.util.Pair("Cookie", "sid=42")))
        assertEquals("Yükləmə başladıldı. Bildirişlərdən izləyə bilərsiniz.", ShadowToast.getTextOfLatestToast())

        // A content-scheme .apk link is still claimed, but it adds no download request and a
        // different toast is shown.
        assertTrue(activity.route("content://webapp.example/files/app.apk"))
        assertEquals(1, downloads.requestCount)
        assertEquals("Yükləmə başladıla bilmədi.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(shadows = [PrintableWebView::class, RecordingPrintManager::class])
    fun printLinksStartAPrintJobAndBackWaits() {
        val controller = startMain()
        val activity = controller.get()
        assertTrue(activity.route("https://webapp.example/invoice/print"))
        val job = RecordingPrintManager.lastJob!!
        // The eight- and six-digit groups change from run to run, so the name is matched by
        // pattern.
        assertTrue(job.first.matches(Regex("WebApp_\\d{8}_\\d{6}\\.pdf")))
        assertEquals(PrintAttributes.MediaSize.ISO_A4, job.second.mediaSize)
        assertEquals(600, job.second.resolution!!.horizontalDpi)
        assertEquals("Sənəd PDF kimi yüklənir...", ShadowToast.getTextOfLatestToast())
        // Back while the print is pending only shows a waiting toast and keeps the activity open.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Sənəd yüklənir, zəhmət olmasa gözləyin.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // After a pause and resume the waiting state is over, and the next back press reaches the
        // exit dialog.
        controller.pause().resume()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(latestDialog().isShowing)
    }

    @Test
    fun ownLinksGetAppVersionAndOtherWebLinksStay() {
        val activity = startMain().get()
        assertTrue(activity.route("https://webapp.example/profile?tab=2"))
        assertEquals("https://webapp.example/profile?tab=2&app_version=1.0", shadowOf(activity.webView).lastLoadedUrl)
        // A URL that already carries app_version returns false and is left to the WebView, as is a
        // foreign web link.
        assertFalse(activity.route("https://webapp.example/profile?tab=2&app_version=1.0"))
        assertFalse(activity.route("https://news.example/today"))
    }

    /**
     * Makes the package manager resolve exactly this intent to an activity in other.app.
     */
    private fun install(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "other.app.Main" } })

    private fun market(id: String) = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id"))

    @Test
    fun outsideLinksOpenTheirAppsElsePlayStoreOrToast() {
        val activity = startMain().get()
        // With checkActivities on, starting an intent that no activity handles throws, so the
        // activity must find a handler before it starts one.
        shadowOf(app).checkActivities(true)
        val started = { shadowOf(activity).nextStartedActivity }
        install(market("com.google.android.apps.maps"))
        install(market("com.waze"))

        val maps = "http://googleusercontent.com/maps.google.com/?q=Baku"
        // Only the maps app's Play Store page resolves at this point, so that page is what opens.
        assertTrue(activity.route(maps))
        assertEquals("market://details?id=com.google.android.apps.maps", started().dataString)
        // Once the maps package can handle the link, the same route opens the link in that
        // package.
        install(Intent(Intent.ACTION_VIEW, Uri.parse(maps)).setPackage("com.google.android.apps.maps"))
        assertTrue(activity.route(maps))
        assertEquals("com.google.android.apps.maps", started().`package`)

        // The zxing package has no handler, so the percent-decoded browser_fallback_url is loaded
        // in the WebView.
        assertTrue(activity.route("intent://scan/#Intent;scheme=zxing;package=com.zxing;" +
            "S.browser_fallback_url=https%3A%2F%2Fwebapp.example%2Fscan;end"))
        assertEquals("https://webapp.example/scan", shadowOf(activity.webView).lastLoadedUrl)
        // This intent URL names a component and has no fallback; the test expects a toast instead
        // of a start.
        assertTrue(activity.route("intent://home#Intent;scheme=https;component=com.example.negbu/.MainActivity;end"))
        assertEquals("Bu linki idarə etmək üçün tətbiq tapılmadı.", ShadowToast.getTextOfLatestToast())

        // geo opens directly once it has a handler; waze has none and goes to its Play Store page;
        // tel has neither and ends in a toast.
        install(Intent(Intent.ACTION_VIEW, Uri.parse("geo:40.4,49.8")))
        assertTrue(activity.route("geo:40.4,49.8"))
        assertEquals("geo:40.4,49.8", started().dataString)
        assertTrue(activity.route("waze://?ll=40.4,49.8"))
        assertEquals("market://details?id=com.waze", started().dataString)
        assertTrue(activity.route("tel:+994120000000"))
        assertEquals("Zəng etmək üçün tətbiq tapılmadı.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun finishedOwnPageIsRememberedForNextStart() {
        val activity = startMain().get()
        // Only the own page is stored; the foreign page finishing afterwards leaves lastLoadedUrl
        // as it was.
        activity.webView.webViewClient.onPageFinished(activity.webView, "https://webapp.example/cart?app_version=1.0")
        activity.webView.webViewClient.onPageFinished(activity.webView, "https://news.example/today")
        assertEquals("https://webapp.example/cart?app_version=1.0", app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            .getString("lastLoadedUrl", null))
        assertEquals("https://webapp.example/cart?app_version=1.0", shadowOf(startMain().get().webView).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInWebViewElseAsksBeforeExit() {
        val activity = startMain().get()
        // With canGoBack true, back steps back inside the WebView instead of leaving.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)

        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = latestDialog()
        assertEquals("Çıxış", dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The negative button only closes the dialog; a second back opens a new dialog, and its
        // positive button finishes the activity once the main looper runs.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}

/** The host's WebView has no print engine here: it hands out an adapter that prints nothing. */
@Implements(WebView::class)
class PrintableWebView : ShadowWebView() {
    /**
     * The adapter's layout and write callbacks do nothing, so no output is produced.
     */
    @Implementation
    fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?,
                              callback: LayoutResultCallback?, extras: Bundle?) = Unit
        override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?,
                             cancel: CancellationSignal?, callback: WriteResultCallback?) = Unit
    }
}

/** Records the job that reaches the host's print service. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes): PrintJob? {
        // lastJob lives in the companion, so it keeps the previous job, even one from another
        // test, until the next print call overwrites it.
        lastJob = name to attributes
        return null
    }

    companion object {
        var lastJob: Pair<String, PrintAttributes>? = null
    }
}
