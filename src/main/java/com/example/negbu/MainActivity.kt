/*
 * Hosts a web app in a single WebView and connects it to native features: the push token exposed
 * to page JavaScript, camera and image upload, page camera requests, printing, APK downloads and
 * hand-off of non-web links to other apps. On create it picks a start URL from a notification
 * extra, else the last saved page on the app's own host, else the default, and stamps an
 * app_version query parameter on it. The same stamp is reapplied on in-app navigation to the own
 * host, on refresh and on notification intents. One shared permission launcher feeds
 * handlePermissionResult, which answers whichever of the pending file chooser callback or pending
 * WebView permission request is waiting. A separate opening flow started from onStart asks for
 * notification and location permissions and offers the settings screen for ones that can no longer
 * be asked.
 */
package com.example.negbu

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.example.negbu.databinding.ActivityMainBinding
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate and read later with !!, so it is only usable from onCreate onward.
     */
    private var binding: ActivityMainBinding? = null
    /**
     * Serves camera and storage requests made for the WebView; its result goes to
     * handlePermissionResult, which relies on fileChooserCallback or pendingPermissionRequest
     * being set before launch to know what to answer.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<Array<String>>

    /**
     * Set true when a print job starts and cleared in onResume; while true the back handler
     * ignores back presses.
     */
    private var isDownloading: Boolean = false

    /**
     * Callback handed over by onShowFileChooser; each reply sets it back to null so a later result
     * cannot reach an old page request.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Remembers whether the page asked for capture, because the permission result arrives later
     * and must decide between camera and picker.
     */
    private var fileChooserCaptureEnabled: Boolean = false
    /**
     * Set by openCamera just before launching the camera; a non-null value in the result marks the
     * capture path, whose image is written to this URI rather than returned in the intent data.
     */
    private var cameraImageUri: Uri? = null
    /**
     * A page camera request waiting for the runtime CAMERA permission; handlePermissionResult
     * grants or denies it and clears it.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Used for both the camera intent and the image picker; the shared result handler tells them
     * apart by cameraImageUri.
     */
    private val fileChooserLauncher: ActivityResultLauncher<Intent>

    /**
     * Null until the token task succeeds, so page JavaScript that asks too early gets null and has
     * to ask again.
     */
    private var nativeFCMToken: String? = null

    // Açılışda soruşulan icazələrin vəziyyəti
    private var openingPermissionFlowActive: Boolean = false
    /**
     * Keeps onStart from rerunning the opening flow; onStop resets it only when no flow is active
     * and the stop is not a configuration change.
     */
    private var openingPermissionsChecked: Boolean = false
    /**
     * Display names of permissions that the opening flow found blocked; consumed and cleared by
     * showOpeningPermissionSettings.
     */
    private var blockedOpeningPermissions: List<String> = emptyList()
    /**
     * Returning from the app settings screen by any result ends the opening flow.
     */
    private val openingSettingsLauncher: ActivityResultLauncher<Intent>
    /**
     * Result handler for the opening notification and location request.
     */
    private val openingPermissionsLauncher: ActivityResultLauncher<Array<String>>

    companion object {
        // SharedPreferences key under which onPageFinished stores the last own-host page.
        private const val urlKey = "lastLoadedUrl"
        // Besides being the fallback start page, its host defines what isOwnAppUrl accepts as the
        // app's own site.
        private const val defaultUrl = "https://webapp.example/"
    }

    inner class WebAppInterface {
        @JavascriptInterface
        fun getNativeFCMToken(): String? {
            Log.d("WebAppInterface", "JavaScript tərəfindən 'getNativeFCMToken' çağırıldı.")
            return nativeFCMToken
        }
    }

    /**
     * registerForActivityResult has to be called before the activity reaches STARTED, so all
     * launchers are registered in the initializer rather than when they are needed.
     */
    init {
        // Tətbiq ayarlarından qayıdanda icazə axını bitir
        openingSettingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            openingPermissionFlowActive = false
        }

        // Açılış icazələri launcher
        openingPermissionsLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                results[Manifest.permission.POST_NOTIFICATIONS] == true
            ) {
                // Fetches the token again once notifications are allowed on Android 13 and later.
                getAndStoreFcmToken()
            }
            // Always runs after the request, so blocked permissions found before it are shown in
            // the settings dialog, or the flow simply ends when none were blocked.
            showOpeningPermissionSettings()
        }

        // Permission request launcher
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            handlePermissionResult(permissions)
        }

        // File chooser launcher
        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val resultData = result.data
            // The camera usually returns RESULT_OK without data, so cameraImageUri is checked
            // first; a picker returns its URI in data; a cancel yields null, which tells the
            // WebView the chooser closed empty.
            val fileUris = if (result.resultCode == Activity.RESULT_OK) {
                when {
                    cameraImageUri != null -> arrayOf(cameraImageUri!!)
                    resultData != null -> resultData.data?.let { arrayOf(it) }
                    else -> null
                }
            } else null

            // Answers the page and clears both fields, so the next chooser starts fresh and a
            // stale camera URI cannot be reused.
            fileChooserCallback?.onReceiveValue(fileUris)
            fileChooserCallback = null
            cameraImageUri = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        binding = ActivityMainBinding.inflate(layoutInflater)
        // The layout must be set before the WebView and refresh views are read from the binding
        // below.
        setContentView(binding!!.root)

        // Firebase is initialized before the token request that follows depends on it.
        FirebaseApp.initializeApp(this)
        getAndStoreFcmToken()

        val mWebView: WebView = binding!!.webView
        mWebView.settings.javaScriptEnabled = true
        // Registered before the first loadUrl so the bridge exists on the first page.
        mWebView.addJavascriptInterface(WebAppInterface(), "AndroidNative")

        // DOM storage, pinch zoom without on-screen buttons, media autoplay without a tap and, on
        // Android 10 and later, no forced dark rendering.
        mWebView.settings.apply {
            domStorageEnabled = true
            loadsImagesAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = true
            mediaPlaybackRequiresUserGesture = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                forceDark = WebSettings.FORCE_DARK_OFF
            }
        }

        WebView.setWebContentsDebuggingEnabled(false)
        // Cookies, including third-party ones for this WebView, are accepted; flush writes the
        // cookie store to disk.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(mWebView, true)
            flush()
        }

        val currentVersion = getAppVersion()
        Log.d("MainActivity", "Tətbiq Versiyası: $currentVersion")

        // A notification URL is used only when it points to the own host; any other value is
        // dropped to null.
        val incomingUrlFromNotification = intent.getStringExtra("open_url")?.takeIf { isOwnAppUrl(it) }
        val prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        // Falls back to defaultUrl when nothing has been saved yet.
        val lastSavedUrl = prefs.getString(urlKey, defaultUrl)!!

        // Example: no notification extra and a saved own-host page /orders loads /orders; a saved
        // page on another host loads defaultUrl instead.
        val baseUrlToLoad: String = when {
            incomingUrlFromNotification != null -> {
                Log.d("MainActivity", "Bildirişdən gələn URL tapıldı: $incomingUrlFromNotification")
                incomingUrlFromNotification
            }
            else -> {
                Log.d("MainActivity", "Bildiriş URL-i tapılmadı, son yadda saxlanan URL istifadə olunur.")
                if (isOwnAppUrl(lastSavedUrl)) lastSavedUrl else defaultUrl
            }
        }

        // Example: /page?a=1&app_version=1.0 with version 1.2 becomes /page?a=1&app_version=1.2.
        val finalUrlToLoad = addOrUpdateAppVersionParam(baseUrlToLoad, currentVersion)
        mWebView.loadUrl(finalUrlToLoad)
        Log.d("MainActivity", "Yüklənən ilkin/sonuncu URL: $finalUrlToLoad")

        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Location is granted only to origins on the own host, and retain=false means the
                // choice is not remembered, so the question comes back each time.
                callback.invoke(origin, isOwnAppUrl(origin), false)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Any request that includes video capture is granted whole, including other
                // resources it lists, once the app holds CAMERA; otherwise it waits for the
                // runtime permission result.
                val videoCapturePermission = request.resources.find { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }
                if (videoCapturePermission != null) {
                    if (checkPermission(Manifest.permission.CAMERA)) {
                        request.grant(request.resources)
                    } else {
                        pendingPermissionRequest = request
                        requestPermissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
                    }
                } else {
                    // Requests without video capture, such as audio only, are refused.
                    request.deny()
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Returning true below means this activity now owns the callback and must answer
                // it, which every path in the result handlers does or clears.
                fileChooserCallback = filePathCallback
                fileChooserCaptureEnabled = fileChooserParams.isCaptureEnabled

                val permissionsToRequest = mutableListOf<String>()

                if (fileChooserParams.isCaptureEnabled) {
                    permissionsToRequest.add(Manifest.permission.CAMERA)
                }
                // The storage permission is always added, so a capture request asks for both
                // camera and storage.
                permissionsToRequest.add(getStoragePermission())

                // Example: capture page with camera granted but storage missing asks for both;
                // handlePermissionResult then opens the camera only if both end up granted.
                if (!checkPermissions(permissionsToRequest.toTypedArray())) {
                    requestPermissionLauncher.launch(permissionsToRequest.toTypedArray())
                } else if (fileChooserParams.isCaptureEnabled && checkPermission(Manifest.permission.CAMERA)) {
                    openCamera()
                } else {
                    openFileChooser()
                }
                return true
            }
        }

        mWebView.webViewClient = object : WebViewClient() {

            // Returning true means the app handled the link and the WebView does not load it;
            // false lets the WebView load it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                Log.d("WebView", "Intercepted URL: $url") // Debug üçün URL-i logla

                val uri = Uri.parse(url)
                // Checked before any scheme branch, so any link whose path ends in .apk goes to
                // the download manager and never into the WebView.
                if (uri.path?.endsWith(".apk", ignoreCase = true) == true) {
                    val context = view.context
                    Toast.makeText(context, "YENİ APK ENDİRMƏ KODU", Toast.LENGTH_LONG).show()
                    try {
                        val downloadUri = url.toUri()
                        // --- TƏHLÜKƏSİZLİK YOXLAMASI ---
                        // Yalnız HTTP və ya HTTPS protokollarının işlənməsini təmin edin.
                        require(downloadUri.scheme.equals("https", true) || downloadUri.scheme.equals("http", true)) {
                            "Yalnız HTTP/HTTPS linkləri dəstəklənir."
                        }
                        // A millisecond timestamp keeps repeated downloads from colliding on the
                        // same file name.
                        val fileName = "webapp_${System.currentTimeMillis()}.apk"
                        val request = DownloadManager.Request(downloadUri)
                        request.setTitle(fileName)
                        request.setDescription("APK faylı endirilir...")
                        request.setMimeType("application/vnd.android.package-archive")
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                        // User-Agent və Cookie başlıqlarını əlavə edin
                        request.addRequestHeader("User-Agent", view.settings.userAgentString)
                        CookieManager.getInstance().getCookie(url)?.let { cookies ->
                            if (cookies.isNotBlank()) {
                                request.addRequestHeader("Cookie", cookies)
                            }
                        }

                        // Android 10 and later save to the public Downloads folder; older versions
                        // save to the app's own external Downloads folder.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Android 10 (Q) və yuxarı versiyalar üçün ümumi Downloads qovluğu
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                        } else {
                            // Köhnə versiyalar üçün tətbiqin öz Downloads qovluğu
                            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
                        }

                        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        dm.enqueue(request)

                        Toast.makeText(context, "Yükləmə başladıldı. Bildirişlərdən izləyə bilərsiniz.", Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        Log.e("WebView", "APK yükləməsi başladıla bilmədi", e)
                        Toast.makeText(context, "Yükləmə başladıla bilmədi.", Toast.LENGTH_LONG).show()
                    }
                    return true // Bu URL-in işləndiyini göstərir və WebView-də açılmasını lazım bilmir.
                }
                // HTTP/HTTPS linklərini və Print URL-lərini emal edirik.
                when {
                    // PRINTING MEXANİZMİ: CƏHD EDİLƏN LİNK ÜÇÜN FAYL VƏ ÇAP TƏSDİQ BLOKU
                    url.startsWith("http://") || url.startsWith("https://") -> {
                        when {
                            // A print link is not loaded; the page currently shown in the WebView
                            // is what gets printed.
                            url.endsWith("print.pdf", ignoreCase = true) || url.endsWith("/print") -> {
                                isDownloading = true
                                createWebPrintJob(view)
                                return true // WebView bu linki idarə etdi.
                            }
                            // Google Maps linklərini Google Maps tətbiqində aç
                            url.startsWith("http://googleusercontent.com/maps.google.com/") -> {
                                try {
                                    // Linki cihazdakı Google Maps tətbiqi ilə açmağa çalışırıq.
                                    val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                                    intent.setPackage("com.google.android.apps.maps")
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(intent)
                                    return true
                                } catch (e: Exception) {
                                    // Cihazda Google Maps yoxdursa, Play Store-a yönləndir
                                    try {
                                        val intent = Intent(Intent.ACTION_VIEW, "market://details?id=com.google.android.apps.maps".toUri())
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        startActivity(intent)
                                        Toast.makeText(view.context, "Google Maps tətbiqi tapılmadı. Play Store açılır...", Toast.LENGTH_LONG).show()
                                    } catch (e: Exception) {
                                        Log.e("WebViewError", "Play Store açılmadı", e)
                                    }
                                    return true
                                }
                            }
                            // Standart URL-ləri emal et
                            else -> {
                                // Öz domen üçün dinamik parametr əlavəsi
                                if (isOwnAppUrl(url)) {
                                    val version = getAppVersion()
                                    val updatedUrl = addOrUpdateAppVersionParam(url, version)
                                    if (updatedUrl != url) {
                                        view.loadUrl(updatedUrl) // URL dəyişibsə, onu yenilə və WebView-də aç.
                                        return true
                                    }
                                }
                                return false // Digər URL-lər üçün WebView-in özü emal etsin.
                            }
                        }
                    }

                    // Custom Scheme (Waze, GEO, Tel və s.) və INTENT linklərini emal edirik.
                    else -> {
                        try {
                            val intent: Intent
                            val targetUri = url.toUri()

                            if (url.startsWith("intent://")) {
                                // Waze linki xüsusi "intent://" formatında ola bilər
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                // Səhifə yalnız brauzerdən açıla bilən activity-ləri başlada bilər
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.component = null
                                intent.selector = null
                                // Intent-in öz browser_fallback_url-ini de yoxlaya bilərik
                                if (intent.resolveActivity(packageManager) == null) {
                                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                                    if (fallbackUrl != null) {
                                        view.loadUrl(fallbackUrl)
                                        return true
                                    }
                                }
                            } else {
                                // Standart custom scheme linkləri (geo, waze, tel və s.)
                                intent = Intent(Intent.ACTION_VIEW, targetUri)
                            }

                            // Activity-ni yeni task-da başlat
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                            startActivity(intent)
                            return true // WebView bu linki idarə etdi.

                        } catch (e: ActivityNotFoundException) {
                            // Uygun bir tətbiq tapılmadıqda (məsələn, Waze/Maps quraşdırılmayıb)
                            Log.e("WebView", "URL açıla bilmədi: $url", e)

                            // Play Store-a yönləndir (sadəcə bəzi ssenarilər üçün)
                            if (url.startsWith("waze://")) {
                                try {
                                    val playStoreIntent = Intent(Intent.ACTION_VIEW, "market://details?id=com.waze".toUri())
                                    playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(playStoreIntent)
                                    Toast.makeText(view.context, "Waze tətbiqi tapılmadı. Play Store açılır...", Toast.LENGTH_LONG).show()
                                } catch (e2: Exception) {
                                    Log.e("WebViewError", "Play Store açılmadı", e2)
                                }
                            } else if (url.startsWith("geo:")) {
                                try {
                                    val playStoreIntent = Intent(Intent.ACTION_VIEW, "market://details?id=com.google.android.apps.maps".toUri())
                                    playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(playStoreIntent)
                                    Toast.makeText(view.context, "Google Maps tətbiqi tapılmadı. Play Store açılır...", Toast.LENGTH_LONG).show()
                                } catch (e2: Exception) {
                                    Log.e("WebViewError", "Play Store açılmadı", e2)
                                }
                            } else {
                                // tel: links get a call-specific message; every other unhandled
                                // scheme gets a generic one.
                                val msg = if (url.startsWith("tel:")) "Zəng etmək üçün tətbiq tapılmadı." else "Bu linki idarə etmək üçün tətbiq tapılmadı."
                                Toast.makeText(view.context, msg, Toast.LENGTH_SHORT).show()
                            }
                            // Always true, so the WebView never tries to load a scheme it cannot
                            // display.
                            return true
                        } catch (e: Exception) {
                            // URI parse xətası və ya digər problemlər
                            Log.e("WebView", "URL açılarkən ümumi xəta: $url", e)
                            Toast.makeText(view.context, "Link açılarkən xəta baş verdi.", Toast.LENGTH_SHORT).show()
                            return true
                        }
                    }
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Cookies are written to disk after each page so a sudden process end keeps the
                // session.
                CookieManager.getInstance().flush()

                // Yalnız öz domenə daxil olan URL-ləri yadda saxla
                if (isOwnAppUrl(url)) {
                    val prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                    prefs.edit().putString(urlKey, url).apply()
                    Log.d("MainActivity", "URL yadda saxlanıldı: $url")
                }
            }
        }

        val swipeRefresh = binding!!.main
        // The pull gesture is turned off here; when refresh does run, it reloads the current page
        // with a fresh stamp and stops the spinner at once.
        swipeRefresh.isEnabled = false
        swipeRefresh.setOnRefreshListener {
            val current = mWebView.url ?: defaultUrl
            val version = getAppVersion()
            val finalUrl = addOrUpdateAppVersionParam(current, version)
            mWebView.loadUrl(finalUrl)
            swipeRefresh.isRefreshing = false
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val webView = binding!!.webView

                // While a print job is in progress the back press is ignored until onResume clears
                // the flag.
                if (isDownloading) {
                    Toast.makeText(this@MainActivity, "Sənəd yüklənir, zəhmət olmasa gözləyin.", Toast.LENGTH_SHORT).show()
                    return
                }

                // Back moves through WebView history first; only at its start is the user asked to
                // confirm leaving.
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Çıxış")
                        .setMessage("WebApp-dan çıxmaq istəyirsiniz?")
                        .setPositiveButton("Bəli") { _, _ ->
                            finish()
                        }
                        .setNegativeButton("Xeyr", null)
                        .show()
                }
            }
        })

        // -1 is the default for a missing extra and means there is nothing to cancel.
        val notificationId = intent.getIntExtra("notification_id_to_cancel", -1)
        if (notificationId != -1) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(notificationId)
            Log.d("FCM_Cancel", "onCreate: Bildiriş ID $notificationId ləğv edildi.")
        }
    }

    /**
     * Asynchronous; the listener stores the token when the task succeeds, and a failure only logs,
     * leaving any earlier token in place.
     */
    private fun getAndStoreFcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                nativeFCMToken = task.result
                Log.d("FCM_Token", "Native token uğurla alındı və yadda saxlanıldı.")
            } else {
                Log.w("FCM_Token", "Native token alına bilmədi.", task.exception)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cookies are written to disk whenever the activity leaves the foreground.
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        // Çap ekranından qayıdanda çap işi bitib
        isDownloading = false
    }

    // =======================================================================
    // PDF VƏ DİGƏR KÖMƏKÇİ FUNKSİYALAR
    // =======================================================================

    private fun createWebPrintJob(webView: WebView) {
        // The adapter prints the WebView's current content; fileName becomes the job name, and A4
        // at 600 dpi with no margins are only the preset attributes the print dialog starts with.
        val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = "WebApp"
        val printAdapter = webView.createPrintDocumentAdapter(jobName)

        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        val currentDateAndTime = sdf.format(Date())
        val fileName = "WebApp_$currentDateAndTime.pdf"

        val resolution = PrintAttributes.Resolution("res1", "res1", 600, 600)

        val printAttributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(resolution)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        isDownloading = true

        printManager.print(fileName, printAdapter, printAttributes)

        Toast.makeText(this, "Sənəd PDF kimi yüklənir...", Toast.LENGTH_LONG).show()
    }


    /**
     * Returns versionName, or "Unknown" when the package lookup fails or no version name is set.
     */
    private fun getAppVersion(): String {
        var version: String? = null
        try {
            val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            version = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return version ?: "Unknown"
    }

    /**
     * The query is rebuilt without any old app_version and the new one appended last; the path and
     * fragment are kept by buildUpon.
     */
    private fun addOrUpdateAppVersionParam(baseUrl: String, appVersion: String): String {
        val targetUri = baseUrl.toUri()
        val uriBuilder = targetUri.buildUpon().clearQuery()

        // Parametrləri yenidən qur
        val existingParams = targetUri.queryParameterNames
        // getQueryParameter returns only the first value, so repeated names collapse: ?t=1&t=2
        // with version 2.0 becomes ?t=1&app_version=2.0.
        for (paramName in existingParams) {
            if (paramName != "app_version") {
                uriBuilder.appendQueryParameter(paramName, targetUri.getQueryParameter(paramName))
            }
        }

        uriBuilder.appendQueryParameter("app_version", appVersion)
        return uriBuilder.build().toString()
    }

    /**
     * Accepts only http or https URLs whose host is the default URL's host or a subdomain of it;
     * the leading dot in the suffix test rejects a host that merely ends in the same letters.
     */
    private fun isOwnAppUrl(url: String): Boolean {
        val uri = url.toUri()
        val scheme = uri.scheme ?: return false
        val host = uri.host ?: return false
        val ownHost = defaultUrl.toUri().host ?: return false
        if (!scheme.equals("https", true) && !scheme.equals("http", true)) return false
        return host.equals(ownHost, true) || host.endsWith(".$ownHost", true)
    }

    private fun checkPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True for an empty array, because all() holds vacuously.
     */
    private fun checkPermissions(permissions: Array<String>): Boolean {
        return permissions.all { checkPermission(it) }
    }

    /**
     * Android 13 and later split storage access by media type, so images need READ_MEDIA_IMAGES
     * there and READ_EXTERNAL_STORAGE below.
     */
    private fun getStoragePermission(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    }

    /**
     * The output URI comes from a FileProvider whose authority must match the one declared for
     * this package; it is stored before launch so the result handler can return it.
     */
    private fun openCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (cameraIntent.resolveActivity(packageManager) != null) {
            val photoFile = createImageFile()
            cameraImageUri = FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.provider",
                photoFile
            )
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
            fileChooserLauncher.launch(cameraIntent)
        } else {
            Toast.makeText(this, "Kamera tətbiqi tapılmadı.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            .format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds a unique suffix, so two photos in the same second do not overwrite
        // each other.
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
    }

    private fun openFileChooser() {
        // Offers a single openable image; the picker's result URI comes back through
        // fileChooserLauncher.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        val chooser = Intent.createChooser(intent, "Şəkil Seç")
        fileChooserLauncher.launch(chooser)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Yeni Intent-i cari Activity-yə təyin et ki, getIntent() yenisini qaytarsın
        setIntent(intent)
        Log.d("MainActivity", "onNewIntent çağırıldı.")

        // As in onCreate, only own-host URLs are accepted; the notification is cancelled only when
        // such a URL was present.
        val incomingUrl = intent.getStringExtra("open_url")?.takeIf { isOwnAppUrl(it) }
        val notificationId = intent.getIntExtra("notification_id_to_cancel", -1)

        if (incomingUrl != null) {
            Log.d("MainActivity", "Bildirişdən gələn YENİ URL yüklənir: $incomingUrl")

            // Yeni URL-ə app versiyasını əlavə edək
            val version = getAppVersion()
            val finalUrlToLoad = addOrUpdateAppVersionParam(incomingUrl, version)
            binding?.let {
                // Mövcud WebView-un URL-ini yeniləyirik
                it.webView.loadUrl(finalUrlToLoad)
            }

            // Bildirişi səliqəli şəkildə idarə et
            if (notificationId != -1) {
                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(notificationId)
                Log.d("FCM_Cancel", "onNewIntent: Bildiriş ID $notificationId ləğv edildi.")
            }
        }
    }

    /**
     * The map holds only the permissions that were requested; anything absent stays false.
     * Example: capture page with camera granted and storage denied leaves only camera true, so the
     * chooser callback gets null rather than the camera.
     */
    private fun handlePermissionResult(permissions: Map<String, Boolean>) {
        var isCameraGranted = false
        var isStorageGranted = false

        permissions.forEach { (permission, isGranted) ->
            when (permission) {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION -> {
                    if (isGranted) {
                        Toast.makeText(this, "Məkan icazəsi verildi.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Məkan icazəsi tələb olunur.", Toast.LENGTH_SHORT).show()
                    }
                }
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES -> {
                    isStorageGranted = isGranted
                    if (!isGranted) {
                        Toast.makeText(this, "Yaddaş icazəsi tələb olunur.", Toast.LENGTH_SHORT).show()
                    }
                }
                Manifest.permission.CAMERA -> {
                    isCameraGranted = isGranted
                    if (!isGranted) {
                        Toast.makeText(this, "Kamera icazəsi tələb olunur.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // A request that came from onPermissionRequest asks only for CAMERA and has no chooser
        // callback, so only the pending request below is answered.
        if (fileChooserCallback != null) {
            if (isCameraGranted || isStorageGranted) {
                // Hər iki icazə varsa və kamera inputu tələb olunursa, kameranı aç
                if (isCameraGranted && isStorageGranted && fileChooserCaptureEnabled) {
                    openCamera()
                } else if (isStorageGranted) {
                    openFileChooser()
                } else {
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = null
                }
            } else {
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = null
            }
        }

        pendingPermissionRequest?.let { request ->
            if (isCameraGranted) {
                request.grant(request.resources)
                Log.d("PermissionRequest", "Kamera icazəsi verildi. Pending sorğusu təsdiqləndi.")
            } else {
                request.deny()
                Log.d("PermissionRequest", "Kamera icazəsi rədd edildi. Pending sorğusu ləğv edildi.")
            }
            pendingPermissionRequest = null
        }
    }

    override fun onStart() {
        super.onStart()
        // Skipped while a chooser or camera request is in progress, so returning from the camera
        // or picker does not start the opening flow.
        if (!openingPermissionsChecked && fileChooserCallback == null && pendingPermissionRequest == null) {
            openingPermissionsChecked = true
            openingPermissionFlowActive = true
            requestOpeningPermissions()
        }
    }

    override fun onStop() {
        super.onStop()
        // Ekran dönməsi və ya icazə axını zamanı yoxlamanı sıfırlama
        if (!openingPermissionFlowActive && !isChangingConfigurations) {
            openingPermissionsChecked = false
        }
    }

    /**
     * The rationale check is false both before the first request and after a permanent denial, so
     * a saved requested flag tells these apart: flag set and no rationale means the permission is
     * treated as blocked.
     */
    private fun requestOpeningPermissions() {
        val prefs = getSharedPreferences("OpeningPermissionRequests", Context.MODE_PRIVATE)
        val permissions = mutableListOf<String>()
        val blocked = mutableListOf<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !checkPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            val permission = Manifest.permission.POST_NOTIFICATIONS
            // Əvvəl soruşulub və yenidən soruşmaq olmursa, icazə bağlı sayılır
            if (prefs.getBoolean("notification_requested", false) && !shouldShowRequestPermissionRationale(permission)) {
                blocked.add("Bildiriş")
            } else {
                permissions.add(permission)
            }
        } else if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            blocked.add("Bildiriş")
        }

        // Location is asked only when neither precision is held, and both are then requested
        // together.
        if (!checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
            !checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            val canAskAgain = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
            if (prefs.getBoolean("location_requested", false) && !canAskAgain) {
                blocked.add("Məkan")
            } else {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }

        blockedOpeningPermissions = blocked
        // With nothing to ask, the flow goes straight to the settings dialog, or ends if nothing
        // is blocked either.
        if (permissions.isEmpty()) {
            showOpeningPermissionSettings()
            return
        }

        // The flags are saved before launching, and only for permissions actually being asked.
        prefs.edit().apply {
            if (permissions.contains(Manifest.permission.POST_NOTIFICATIONS)) {
                putBoolean("notification_requested", true)
            }
            if (permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                putBoolean("location_requested", true)
            }
        }.apply()

        openingPermissionsLauncher.launch(permissions.toTypedArray())
    }

    /**
     * Shows the dialog once for the collected names; openingPermissionFlowActive stays true while
     * the dialog and settings screen are open, and every exit path clears it.
     */
    private fun showOpeningPermissionSettings() {
        if (blockedOpeningPermissions.isEmpty()) {
            openingPermissionFlowActive = false
            return
        }

        val names = blockedOpeningPermissions.joinToString(" və ")
        // Cleared before showing, so a later call does not repeat the same dialog.
        blockedOpeningPermissions = emptyList()

        AlertDialog.Builder(this)
            .setTitle("İcazələri aktiv edin")
            .setMessage("$names icazəsi bağlıdır. Telefon ayarlarında bildirişləri və ya İcazələr bölməsində məkan icazəsini aktiv edə bilərsiniz.")
            .setPositiveButton("Ayarları aç") { _, _ ->
                try {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = "package:$packageName".toUri()
                    openingSettingsLauncher.launch(intent)
                } catch (e: ActivityNotFoundException) {
                    openingPermissionFlowActive = false
                    Toast.makeText(this, "Tətbiq ayarları açıla bilmədi.", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("İndi yox") { _, _ ->
                openingPermissionFlowActive = false
            }
            .setOnCancelListener {
                openingPermissionFlowActive = false
            }
            .show()
    }
}
