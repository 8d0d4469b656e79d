/*
 * Gives page JavaScript four methods to call through the WebView. Each one only posts the matching
 * MainActivity handler to the main looper and returns at once, so the activity work runs on the UI
 * thread rather than the WebView's bridge thread.
 */
package br.com.valnolin.ponto

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/** Métodos expostos ao WebView; cada chamada é repassada à thread principal. */
class PontoKioskJavascriptBridge(private val activity: MainActivity) {

    /**
     * This is created once per bridge and bound to the main looper, so every call lands on the UI
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun checkUpdates() {
        mainHandler.post { activity.onForceCheckUpdate() }
    }

    @JavascriptInterface
    fun retryInstallApk() {
        mainHandler.post { activity.onRetryInstallApkFromWeb() }
    }

    @JavascriptInterface
    fun openSystemDownloads() {
        mainHandler.post { activity.onOpenSystemDownloadsFromWeb() }
    }

    @JavascriptInterface
    fun openInstallFromUnknownSourcesSettings() {
        mainHandler.post { activity.onOpenInstallUnknownSourcesFromWeb() }
    }
}
