package br.com.valnolin.ponto

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import br.com.valnolin.ponto.kiosk.OfflineQueueManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

fun MainActivity.shadowWebView(): ShadowWebView = shadowOf(findViewById<WebView>(R.id.webView))

fun MainActivity.offlineQueue() =
    shadowWebView().getJavascriptInterface("AndroidOffline") as OfflineQueueManager.JavascriptQueueBridge

fun MainActivity.pontoKiosk() = shadowWebView().getJavascriptInterface("PontoKiosk") as PontoKioskJavascriptBridge

/** The queue as OfflineQueueManager stores it. */
fun MainActivity.storedQueue() =
    getSharedPreferences("offline_queue", Context.MODE_PRIVATE).getString("items", "[]")

/** Robolectric's default network has no internet capability: this gives it one. */
fun Context.goOnline() {
    val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

fun webRequest(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Polls, running what the app posts to the main looper, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}

/** FileProvider keeps each authority's roots in a static map, but every test has new app dirs. */
fun resetFileProviderRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as HashMap<*, *>).clear()
}
