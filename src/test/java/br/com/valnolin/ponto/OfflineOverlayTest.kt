/*
 * Drives the offline overlay through its states: offline at launch, main-frame load errors and
 * recovery, and the reconnect loop. tick() advances the reconnect loop. Every test builds its own
 * activity lazily.
 */
package br.com.valnolin.ponto

import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The offline overlay, and the 10 s loop that flushes and reloads once the network is back. */
@RunWith(RobolectricTestRunner::class)
class OfflineOverlayTest {
    @get:Rule val portal = Portal()

    /**
     * The activity is built lazily, so a test can go online before the first access triggers
     * setup.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val overlay by lazy { activity.findViewById<View>(R.id.offlineOverlay) }
    private val status by lazy { activity.findViewById<TextView>(R.id.offlineText) }

    /**
     * Advancing the main looper clock by one RECONNECT_INTERVAL_MS runs the reconnect loop once.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.RECONNECT_INTERVAL_MS))

    @Test
    fun offlineAtStartShowsOverlayAndStillLoadsThePage() {
        // Robolectric's default network has no internet capability, so the activity starts offline
        // but still loads the portal.
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals("Sem internet. Aguardando conexao para carregar o ponto.\nv1.0.3-SECURE", status.text.toString())
        assertEquals(AppConfig.BASE_URL, activity.shadowWebView().lastLoadedUrl)
    }

    @Test
    fun mainFrameErrorShowsOverlayUntilAPageFinishesWithoutError() {
        RuntimeEnvironment.getApplication().goOnline()
        val client = activity.shadowWebView().webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        assertEquals(View.GONE, overlay.visibility)

        // An error on a subresource (mainFrame = false) must leave the overlay hidden.
        client.onReceivedError(null, webRequest("${AppConfig.BASE_URL}/logo.png", mainFrame = false), error)
        assertEquals(View.GONE, overlay.visibility)
        client.onReceivedError(null, webRequest(AppConfig.BASE_URL), error)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals("Sem conexao com o servidor. Tentando reconectar...\nv1.0.3-SECURE", status.text.toString())
        // The first page finish after the error keeps the overlay. Only the next finish with no
        // error in between hides it.
        client.onPageFinished(null, AppConfig.BASE_URL)
        assertEquals(View.VISIBLE, overlay.visibility)
        client.onPageFinished(null, AppConfig.BASE_URL)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun networkBackFlushesOnceAndReloadsOnce() {
        val answer = CountDownLatch(1)
        // The portal blocks up to 20 s before answering, which holds the flush request open.
        portal.respond = { answer.await(20, TimeUnit.SECONDS); MockResponse() }
        activity.offlineQueue().queueRecord("${AppConfig.BASE_URL}/api/marcar", """{"id":1}""", "{}")
        activity.goOnline()

        tick()
        // The portal answers only after the tick has returned: the UI thread must not wait for it.
        answer.countDown()
        assertEquals("/api/marcar", portal.next().path)
        waitUntil { activity.storedQueue() == "[]" }
        // A successful flush leads to exactly one WebView reload.
        assertEquals(1, activity.shadowWebView().reloadInvocations)

        // A second tick, with an empty queue and the network still up, must neither reload again
        // nor send anything. The 1 s poll returning null proves no request was sent.
        tick()
        assertEquals(1, activity.shadowWebView().reloadInvocations)
        assertNull(portal.requests.poll(1, TimeUnit.SECONDS))
    }
}
