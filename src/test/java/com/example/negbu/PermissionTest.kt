/*
 * Checks how MainActivity answers the page's camera, geolocation and file input requests, and
 * which permissions it asks for on opening. PageRequest and FileInput play the WebView's own
 * request objects and record what the activity grants, denies or hands back. Most tests start
 * through startAnswered, which refuses the opening request so that later requests are the only
 * ones pending, then answer system screens with answerPermissions or answerLastStart. Which
 * opening permissions are asked depends on the OpeningPermissionRequests flags and on
 * shouldShowRequestPermissionRationale.
 */
package com.example.negbu

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The page's camera, geolocation, the file chooser and the opening permissions. */
@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The pair the file input needs before the camera is used; tests grant or expect exactly these
     * two, in this order.
     */
    private val pictureAccess = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)

    /**
     * A page request for one resource that records the activity's grant or deny.
     */
    private class PageRequest(private val wanted: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://webapp.example/")
        override fun getResources() = arrayOf(wanted)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /**
     * An image-only file input in open mode; capture selects between the camera and a picker.
     */
    private class FileInput(private val capture: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** FileProvider keeps its roots for the whole run, as in one process; so every test gets the same storage. */
    @Before
    fun sameExternalStorage() = ShadowEnvironment.setExternalStoragePublicDirectory(File("target/external-files").absoluteFile.toPath())

    private val MainActivity.chrome get() = webView.webChromeClient!!

    /** Shows the page's file input with a plain callback, as the WebView does; returns what the page received. */
    private fun MainActivity.pickFile(capture: Boolean): MutableList<Array<Uri>?> {
        // Each callback call adds one entry, so single() in the tests also proves the page was
        // answered exactly once; a null entry means nothing was picked.
        val received = mutableListOf<Array<Uri>?>()
        chrome.onShowFileChooser(webView, ValueCallback<Array<Uri>> { received.add(it) }, FileInput(capture))
        return received
    }

    /** The activity started as the app runs, with the opening permission request answered (refused). */
    private fun startAnswered() = startMain().get().apply { answerPermissions(false) }

    /**
     * Delivers resultCode and data to the newest started-for-result intent and returns that intent
     * so the test can inspect what was launched.
     */
    private fun Activity.answerLastStart(resultCode: Int, data: Intent? = null): Intent {
        val started = lastStartedForResult()
        shadowOf(this).receiveResult(started, resultCode, data)
        return started
    }

    @Test
    fun pageCameraFollowsTheCameraPermissionAndGeolocationIsAllowedForOwnPages() {
        val activity = startAnswered()
        val refused = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        activity.chrome.onPermissionRequest(refused)
        // A page camera request becomes a runtime CAMERA request; when that is refused, the page
        // request is denied.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.answerPermissions(false)
        assertTrue(refused.denied)

        val allowed = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        activity.chrome.onPermissionRequest(allowed)
        activity.answerPermissions(true)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), allowed.granted)

        // With CAMERA already granted, the page is granted at once without a new system request.
        val again = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        activity.chrome.onPermissionRequest(again)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), again.granted)

        // Audio capture is denied, and the deny has happened by the time onPermissionRequest
        // returns.
        val microphone = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        activity.chrome.onPermissionRequest(microphone)
        assertTrue(microphone.denied)

        // The answer is origin, allow, retain; retain is false in both cases, so the WebView does
        // not remember either answer.
        var answer: Triple<String, Boolean, Boolean>? = null
        val record = GeolocationPermissions.Callback { origin, allow, retain -> answer = Triple(origin, allow, retain) }
        activity.chrome.onGeolocationPermissionsShowPrompt("https://webapp.example", record)
        assertEquals(Triple("https://webapp.example", true, false), answer)
        activity.chrome.onGeolocationPermissionsShowPrompt("https://news.example", record)
        assertEquals(Triple("https://news.example", false, false), answer)
    }

    @Test
    fun fileInputOpensCameraOrPickerAndHandsTheResultToThePage() {
        val activity = startAnswered()
        // Both picture permissions are granted up front, so the file input goes straight to the
        // camera or the picker.
        shadowOf(app).grantPermissions(*pictureAccess)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })

        val photo = activity.pickFile(capture = true)
        val camera = activity.answerLastStart(Activity.RESULT_OK)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera writes to a URI under the app's provider authority, and that same URI is what
        // the page receives.
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.example.negbu.provider", output.authority)
        assertArrayEquals(arrayOf(output), photo.single())

        val picked = activity.pickFile(capture = false)
        val image = Uri.parse("content://media/external/images/1")
        // The picker is wrapped in a chooser whose EXTRA_INTENT is a GET_CONTENT intent typed from
        // the page's accept type.
        val chooser = activity.answerLastStart(Activity.RESULT_OK, Intent().setData(image))
        val content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_GET_CONTENT, chooser.action to content.action)
        assertEquals("image/*", content.type)
        assertArrayEquals(arrayOf(image), picked.single())

        val cancelled = activity.pickFile(capture = false)
        // A cancelled picker still answers the page, with null.
        activity.answerLastStart(Activity.RESULT_CANCELED)
        assertNull(cancelled.single())
    }

    @Test
    fun fileInputAsksForPermissionsThenOpensCameraOrHandsBackNull() {
        val activity = startAnswered()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })

        // Without the picture permissions, a capture request first asks for both; when they are
        // refused the page gets null.
        val refused = activity.pickFile(capture = true)
        assertArrayEquals(pictureAccess, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.answerPermissions(false)
        assertNull(refused.single())

        val photo = activity.pickFile(capture = true)
        // Once the permissions are granted, the same request goes on to the camera, and the page
        // receives exactly one URI.
        activity.answerPermissions(true)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, activity.answerLastStart(Activity.RESULT_OK).action)
        assertEquals(1, photo.single()!!.size)
    }

    @Test
    fun openingAsksForNotificationsAndLocationOnce() {
        // A first start asks for notifications and both location permissions in one request and
        // sets both flags before any answer arrives.
        val activity = startMain().get()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val prefs = app.getSharedPreferences("OpeningPermissionRequests", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("notification_requested", false) && prefs.getBoolean("location_requested", false))
        // When everything is granted, no dialog follows.
        activity.answerPermissions(true)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun blockedOpeningPermissionsLeadToTheAppSettings() {
        // Both set as already asked, with no rationale to show, is how blocked permissions look,
        // so the activity offers its settings page instead of asking again.
        app.getSharedPreferences("OpeningPermissionRequests", Context.MODE_PRIVATE).edit()
            .putBoolean("notification_requested", true).putBoolean("location_requested", true).commit()
        val activity = startMain().get()
        val dialog = latestDialog()
        assertEquals("İcazələri aktiv edin", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Bildiriş və Məkan icazəsi"))
        // The button click is handled through the main looper, so the looper is idled before the
        // started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The settings screen is started for a result and points at this package's details page.
        val settings = activity.lastStartedForResult()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.example.negbu", settings.dataString)

        // Notifications may still be asked for; refused, only location is named as blocked.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        // With a rationale available, notifications are asked for again on their own; refusing
        // them leaves location as the only blocked permission the dialog names.
        val again = startMain().get()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(again).lastRequestedPermission.requestedPermissions)
        again.answerPermissions(false)
        val locationOnly = latestDialog()
        assertTrue(locationOnly.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Məkan icazəsi"))
        // The negative button just dismisses the dialog once the looper runs.
        locationOnly.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(locationOnly.isShowing)
    }
}
