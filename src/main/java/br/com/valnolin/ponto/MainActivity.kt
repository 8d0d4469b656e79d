/*
 * Runs a locked-down, full-screen kiosk that shows one web page in a WebView, keeps failed
 * same-host POSTs from that page for later replay, and updates its own APK from a server. onCreate
 * wires the views, blocks back, sets up the WebView with two JavaScript bridges, enters lock task
 * mode when device policy allows it, loads the base URL and schedules an update check aligned to 4
 * AM. While the activity is resumed, a main-thread runnable polls connectivity, flushes the
 * offline queue and reloads the page once after an outage. Version checks, APK downloads, queue
 * flushes and installs all run on one background thread. Installs are silent when the app is
 * device owner and the APK's signers match the installed app; otherwise they go through the system
 * installer.
 */
package br.com.valnolin.ponto

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import br.com.valnolin.ponto.kiosk.KioskDeviceAdminReceiver
import br.com.valnolin.ponto.kiosk.OfflineQueueManager

import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var offlineOverlay: View
    private lateinit var offlineStatus: TextView
    private lateinit var queueManager: OfflineQueueManager
    /**
     * Lazily built and shared by the version check and the APK download; the long read timeout
     * leaves room for a large APK body.
     */
    private val apkHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Set by a main-frame error and read then cleared in onPageFinished, so the overlay that an
     * error shows is not hidden when the failed load finishes.
     */
    private var pageHadError = false
    /**
     * Set by showOffline and consumed by reconnectRunnable, so one outage leads to exactly one
     * reload once a network is back.
     */
    private var reloadAfterNetworkRecoveryPending = false

    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs queue flushes, version checks, downloads and installs one after
     * another, so a flush never overlaps a download.
     */
    private val syncExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Reposts itself until onPause removes it; each tick flushes the queue and performs any
     * pending reload, but only when a network is reported available.
     */
    private val reconnectRunnable = object : Runnable {
        override fun run() {
            if (isNetworkAvailable()) {
                syncExecutor.execute { queueManager.flushQueue() }
                if (reloadAfterNetworkRecoveryPending) {
                    reloadAfterNetworkRecoveryPending = false
                    webView.reload()
                }
            }
            // Rescheduled whether or not the network is up, so polling continues through an
            // outage.
            uiHandler.postDelayed(this, AppConfig.RECONNECT_INTERVAL_MS)
        }
    }

    /**
     * Triggers a check only while the local hour is 4, so how many checks happen within that hour
     * depends on the interval constant.
     */
    private val updateCheckRunnable = object : Runnable {
        override fun run() {
            val calendar = Calendar.getInstance()
            if (calendar.get(Calendar.HOUR_OF_DAY) == 4) {
                checkForUpdates()
            }
            uiHandler.postDelayed(this, AppConfig.UPDATE_CHECK_INTERVAL_MS) // Check every hour
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen capture of the window; FLAG_FULLSCREEN hides
        // the status bar.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SECURE or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Lets content draw behind the system bars, which configureImmersiveFullscreen then hides.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        offlineOverlay = findViewById(R.id.offlineOverlay)
        offlineStatus = findViewById(R.id.offlineText)
        // Must exist before configureWebView registers its bridge and before onResume queues the
        // first flush.
        queueManager = OfflineQueueManager(this)

        configureBackBlocking()
        configureImmersiveFullscreen()
        configureWebView()
        startLockTaskIfPermitted()
        loadStartUrl()

        // Schedule update check for 4 AM
        val now = Calendar.getInstance()
        // Targets 4:00:00 today and moves to tomorrow if that has passed. At 22:30 the delay is
        // 5.5 hours; at 03:00 it is 1 hour. Milliseconds are not reset, so the delay can be off by
        // under a second.
        val nextCheck = Calendar.getInstance()
        nextCheck.set(Calendar.HOUR_OF_DAY, 4)
        nextCheck.set(Calendar.MINUTE, 0)
        nextCheck.set(Calendar.SECOND, 0)
        if (nextCheck.before(now)) {
            nextCheck.add(Calendar.DAY_OF_MONTH, 1)
        }
        val delay = nextCheck.timeInMillis - now.timeInMillis
        // After this first run the runnable reschedules itself on its own interval.
        uiHandler.postDelayed(updateCheckRunnable, delay)
    }

    override fun onResume() {
        super.onResume()
        configureImmersiveFullscreen()
        // post rather than postDelayed, so the first connectivity check runs right after resuming.
        uiHandler.post(reconnectRunnable)
        // Flushes without checking connectivity first; the reconnect tick that follows flushes
        // again only when a network is reported.
        syncExecutor.execute { queueManager.flushQueue() }
    }

    override fun onPause() {
        super.onPause()
        // Only the reconnect poll stops while paused; the update runnable keeps going until
        // onDestroy.
        uiHandler.removeCallbacks(reconnectRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        uiHandler.removeCallbacks(updateCheckRunnable)
        syncExecutor.shutdown()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) configureImmersiveFullscreen()
    }

    /**
     * Expects the body to be a plain integer. A non-2xx status, a missing body or non-numeric text
     * ends the task quietly, and any exception is swallowed.
     */
    private fun checkForUpdates() {
        syncExecutor.execute {
            try {
                val request = Request.Builder()
                    .url(AppConfig.VERSION_CHECK_URL)
                    .build()
                
                apkHttpClient.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) return@execute
                    val serverVersionStr = resp.body?.string()?.trim() ?: return@execute
                    val serverVersion = serverVersionStr.toIntOrNull() ?: return@execute

                    // Only a strictly higher server number triggers a download. With version code
                    // 5, a server value of 6 updates and 5 does nothing.
                    if (serverVersion > BuildConfig.VERSION_CODE) {
                        // Posted to the main looper because this code runs on the executor thread.
                        uiHandler.post {
                            Toast.makeText(this, "Nova versão detectada ($serverVersion). Atualizando...", Toast.LENGTH_SHORT).show()
                        }
                        // Queued on the same single thread, so the download starts only after this
                        // task returns.
                        startSilentUpdateDownload(AppConfig.APK_DOWNLOAD_URL)
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * Always writes update_auto.apk in the app-specific external Downloads folder, replacing the
     * previous file. It is reached both from the version check and from the WebView download
     * listener on the main thread.
     */
    private fun startSilentUpdateDownload(url: String) {
        syncExecutor.execute {
            try {
                // Returns null when shared storage is unavailable, in which case nothing is
                // downloaded.
                val destDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return@execute
                val request = Request.Builder().url(url).build()
                apkHttpClient.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) return@execute
                    val body = resp.body ?: return@execute
                    val destFile = File(destDir, "update_auto.apk")
                    
                    body.byteStream().use { inp ->
                        FileOutputStream(destFile).use { out ->
                            try {
                                inp.copyTo(out)
                            } catch (e: Exception) {
                                // A download that breaks off leaves no truncated APK for a retry.
                                destFile.delete()
                                throw e
                            }
                        }
                    }

                    // Signature parsing and the install session's copy stay on this thread.
                    openPackageInstaller(destFile)
                }
            } catch (_: Exception) { }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are accepted for this WebView, so embedded content from other hosts
        // keeps its sessions.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // File and content URLs are blocked, and MIXED_CONTENT_NEVER_ALLOW stops an HTTPS page
            // from loading HTTP subresources.
            databaseEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Lets page media start without a tap.
            mediaPlaybackRequiresUserGesture = false
            setSupportMultipleWindows(false)
            userAgentString = userAgentString + " PontoKiosk/1.0"
        }

        // The injected fetch wrapper calls queueRecord on the object registered under
        // AndroidOffline.
        webView.addJavascriptInterface(queueManager.bridge(), "AndroidOffline")
        webView.addJavascriptInterface(PontoKioskJavascriptBridge(this), "PontoKiosk")
        webView.webChromeClient = WebChromeClient()

        // Only downloads that look like APKs and come from allowed hosts are handled; every other
        // download is ignored.
        webView.setDownloadListener { url, _, _, mimeType, _ ->
            if (looksLikeApkDownload(url, mimeType) && isAllowedUrl(url)) {
                startSilentUpdateDownload(url)
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                // A missing request is treated as blocked, since true cancels the load.
                val uri = request?.url ?: return true
                // Allowed hosts load in place; any other URL is dropped rather than handed to
                // another app.
                return !isAllowedUrl(uri.toString())
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Clears the overlay at every page start; a failing main-frame load shows it again
                // through onReceivedError.
                hideOffline()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Re-injected on every finished page because a new document has a fresh window;
                // the script's own flag stops it from wrapping fetch twice in one document.
                injectOfflineCaptureScript()
                if (!pageHadError) {
                    hideOffline()
                }
                pageHadError = false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)
                // Errors on images, scripts or XHR do not show the overlay; only the top-level
                // page counts.
                if (request?.isForMainFrame == true) {
                    pageHadError = true
                    showOffline("Sem conexao com o servidor. Tentando reconectar...")
                }
            }
        }
    }

    /**
     * The wrapper reacts only to rejected fetches (network failures), not to HTTP error statuses.
     * Example: offline, fetch("/api/punch", {method: "post", body: "{...}"}) is queued as BASE_URL
     * + "/api/punch" with that body, and the original error is rethrown so the page still sees the
     * failure. A non-string body is queued as "{}", and BASE_URL is written into the script text
     * by Kotlin.
     */
    private fun injectOfflineCaptureScript() {
        val script = """
            (function() {
              if (window.__pontoOfflineHooked) return;
              window.__pontoOfflineHooked = true;
              const originalFetch = window.fetch;
              window.fetch = async function(input, init) {
                try {
                  return await originalFetch(input, init);
                } catch (e) {
                  try {
                    const method = ((init && init.method) || "GET").toUpperCase();
                    const url = (typeof input === "string") ? input : (input && input.url ? input.url : "");
                    const sameHost = url.indexOf("${AppConfig.BASE_URL}") === 0 || url.startsWith("/");
                    if (method === "POST" && sameHost && window.AndroidOffline) {
                      const body = (init && typeof init.body === "string") ? init.body : "{}";
                      const headers = (init && init.headers && typeof init.headers === "object") ? JSON.stringify(init.headers) : "{}";
                      const absolute = url.startsWith("/") ? "${AppConfig.BASE_URL}" + url : url;
                      window.AndroidOffline.queueRecord(absolute, body, headers);
                    }
                  } catch (_) {}
                  throw e;
                }
              };
            })();
        """.trimIndent()
        // The result is ignored, so injection errors go unnoticed.
        webView.evaluateJavascript(script, null)
    }

    /**
     * Loads even when offline; the overlay and the pending-reload flag set by showOffline make the
     * reconnect poll reload once a network appears.
     */
    private fun loadStartUrl() {
        if (!isNetworkAvailable()) {
            showOffline("Sem internet. Aguardando conexao para carregar o ponto.")
        }
        webView.loadUrl(AppConfig.BASE_URL)
    }

    /**
     * As device owner, it allowlists this package for lock task, turns off every lock-task system
     * UI feature, disables the status bar and adds two user restrictions. It then starts lock task
     * whenever it is permitted. Any failure is swallowed, and the app then runs without lock task.
     */
    private fun startLockTaskIfPermitted() {
        val dpm = getSystemService(DevicePolicyManager::class.java)
        val admin = ComponentName(this, KioskDeviceAdminReceiver::class.java)
        
        try {
            if (dpm.isDeviceOwnerApp(packageName)) {
                dpm.setLockTaskPackages(admin, arrayOf(packageName))
                // setLockTaskFeatures exists only from API 28.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
                }
                dpm.setStatusBarDisabled(admin, true)
                dpm.addUserRestriction(admin, android.os.UserManager.DISALLOW_CREATE_WINDOWS)
                dpm.addUserRestriction(admin, android.os.UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS)
            }

            if (dpm.isLockTaskPermitted(packageName)) {
                startLockTask()
            }
        } catch (_: Throwable) { }
    }

    private fun configureBackBlocking() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Consuming back with an empty handler keeps the user on this screen; WebView
                // history is never walked either.
                override fun handleOnBackPressed() {
                    // Voltar nativo bloqueado.
                }
            },
        )
    }

    /**
     * Called on create, on resume and on focus gain because the system can bring the bars back; a
     * swipe shows them only briefly.
     */
    private fun configureImmersiveFullscreen() {
        WindowInsetsControllerCompat(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun showOffline(message: String) {
        // Any call arms exactly one reload for the next tick that finds a network.
        reloadAfterNetworkRecoveryPending = true
        offlineOverlay.visibility = View.VISIBLE
        offlineStatus.text = message + "\nv${BuildConfig.VERSION_NAME}-SECURE"
    }

    private fun hideOffline() {
        offlineOverlay.visibility = View.GONE
    }

    /**
     * Gates both WebView navigation and the APK download listener.
     */
    private fun isAllowedUrl(url: String): Boolean {
        return try {
            // A URL without a host (relative, data:, mailto:) or one that fails to parse is
            // rejected. The suffix checks include the leading dot, so "xtimeclock.example" does
            // not match.
            val host = URI(url).host ?: return false
            // Exact domain or a subdomain of it
            host.equals(AppConfig.ALLOWED_HOST, ignoreCase = true) ||
                host.endsWith("." + AppConfig.ALLOWED_HOST, ignoreCase = true) ||
                host.equals("partner-system.example", ignoreCase = true) ||
                host.endsWith(".partner-system.example", ignoreCase = true)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * True when the active network declares internet capability; whether the server actually
     * answers only shows up through page loads.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun getSharedPrefs(): SharedPreferences =
        getSharedPreferences(PREFS, MODE_PRIVATE)

    private fun saveLastApkPath(file: File) {
        try {
            getSharedPrefs().edit().putString(KEY_LAST_APK, file.absolutePath).apply()
        } catch (_: Throwable) {
        }
    }

    /**
     * Prefers the saved path if that file still exists; otherwise takes the most recently modified
     * .apk in the Downloads folder. Returns null when neither exists.
     */
    private fun getPreferredApkFile(): File? {
        val prefs = getSharedPrefs()
        prefs.getString(KEY_LAST_APK, null)?.takeIf { it.isNotBlank() }?.let { path ->
            val f = File(path)
            if (f.isFile) return f
        }
        val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null
        // listFiles returns null for an unreadable folder, which yields null here.
        return dir.listFiles { _, name -> name.endsWith(".apk", ignoreCase = true) }
            ?.maxByOrNull { it.lastModified() }
    }

    /**
     * The toast is posted to the main looper so it works from whichever thread calls this; the
     * check itself runs on the executor.
     */
    internal fun onForceCheckUpdate() {
        uiHandler.post {
            Toast.makeText(this, "Buscando atualizações manualmente...", Toast.LENGTH_SHORT).show()
        }
        checkForUpdates()
    }

    /**
     * Recording the chosen file makes later retries pick the same APK while it exists. The install
     * runs on the calling thread.
     */
    internal fun onRetryInstallApkFromWeb() {
        val file = getPreferredApkFile() ?: return
        saveLastApkPath(file)
        openPackageInstaller(file)
    }

    /**
     * Fails silently when no activity handles the intent; NEW_TASK allows starting it outside the
     * current task.
     */
    internal fun onOpenSystemDownloadsFromWeb() {
        try {
            startActivity(
                Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * Opens this app's own "install unknown apps" setting through a package: URI.
     */
    internal fun onOpenInstallUnknownSourcesFromWeb() {
        try {
            startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(android.net.Uri.parse("package:$packageName"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Throwable) {
        }
    }

    private fun looksLikeApkDownload(url: String, mimeType: String?): Boolean {
        val m = mimeType?.lowercase(Locale.ROOT).orEmpty()
        if (m.contains("vnd.android.package-archive") || m.contains("application/apk")) {
            return true
        }
        val u = url.lowercase(Locale.ROOT)
        if (u.endsWith(".apk")) return true
        if (u.contains("aplicativo_download.php")) return true
        val uri = android.net.Uri.parse(url)
        val f = uri.getQueryParameter("f") ?: return false
        return f.endsWith(".apk", ignoreCase = true)
    }

    /**
     * The signature check runs only for a device owner; in every other case the user sees the
     * system installer.
     */
    private fun openPackageInstaller(file: File) {
        val dpm = getSystemService(DevicePolicyManager::class.java)
        if (dpm.isDeviceOwnerApp(packageName) && isSignedUpdateOfThisApp(file)) {
            silentInstall(file)
        } else {
            legacyInstall(file)
        }
    }

    @Suppress("DEPRECATION")
    private fun isSignedUpdateOfThisApp(file: File): Boolean {
        return try {
            val pm = packageManager
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                val signers = archive.signingInfo?.apkContentsSigners
                archive.packageName == packageName && !signers.isNullOrEmpty() &&
                    signers.all { pm.hasSigningCertificate(packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509) }
            } else {
                val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
                val own = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
                val theirs = archive.signatures
                archive.packageName == packageName && !own.isNullOrEmpty() && !theirs.isNullOrEmpty() &&
                    own.toSet() == theirs.toSet()
            }
        } catch (_: Throwable) {
            false
        }
    }

    private fun silentInstall(file: File) {
        // Any failure while creating, writing or committing the session falls back to the
        // installer screen, and a session already opened is abandoned first.
        var session: android.content.pm.PackageInstaller.Session? = null
        try {
            val packageInstaller = packageManager.packageInstaller
            val params = android.content.pm.PackageInstaller.SessionParams(
                android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            // A full install replaces the whole existing package in one session.
            val sessionId = packageInstaller.createSession(params)
            session = packageInstaller.openSession(sessionId)

            java.io.FileInputStream(file).use { inStream ->
                session.openWrite("package_install_session", 0, file.length()).use { outStream ->
                    inStream.copyTo(outStream)
                    session.fsync(outStream)
                }
            }

            // The PendingIntent relaunches this activity when the installer reports a result;
            // FLAG_IMMUTABLE is required for PendingIntents from API 31.
            val intent = Intent(this, MainActivity::class.java) // Intent for callback
            val pendingIntent = android.app.PendingIntent.getActivity(this, 0, intent, 
                android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT)
            
            session.commit(pendingIntent.intentSender)
            // After commit the install belongs to the system; close only releases this handle.
            session.close()
        } catch (e: Exception) {
            // Fallback to legacy if silent install fails
            runCatching { session?.abandon() }
            legacyInstall(file)
        }
    }

    /**
     * The authority must match the FileProvider declared for this package, and the read grant lets
     * the installer open the content URI. Failures, such as a file outside the provider's paths or
     * no installer present, are swallowed.
     */
    private fun legacyInstall(file: File) {
        try {
            val uri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                file,
            )
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(install)
        } catch (_: Throwable) {
        }
    }

    /**
     * The preferences file and key under which the last APK path is stored.
     */
    companion object {
        private const val PREFS = "ponto_kiosk"
        private const val KEY_LAST_APK = "last_apk_path"
    }
}
