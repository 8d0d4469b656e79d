/*
 * Drives PontoKiosk.checkUpdates() against the Portal. setUp routes the version.txt path to one
 * queued version per request and any other path to APK bytes. Each check shows a toast. Only a
 * newer numeric version leads to an APK download and an installer launch.
 */
package br.com.valnolin.ponto

import android.content.Intent
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URI
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

/** PontoKiosk.checkUpdates() reads version.txt and installs a newer published APK. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule val portal = Portal()

    /**
     * Each version.txt request takes one entry; once the queue is empty the body is "".
     */
    private val versions = ConcurrentLinkedQueue<String>()
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val bridge by lazy { activity.pontoKiosk() }

    @Before
    fun setUp() {
        resetFileProviderRoots()
        // Requests are matched by path only, so the APK download is every request that is not the
        // version check.
        portal.respond = { request ->
            if (request.path == URI(AppConfig.VERSION_CHECK_URL).path) MockResponse().setBody(versions.poll() ?: "")
            else MockResponse().setBody("APK-BYTES")
        }
    }

    @Test
    fun newerVersionDownloadsAndInstalls() {
        // "6" must count as newer, while "5" in the next test must not.
        versions.add("6")
        bridge.checkUpdates()

        // The manual-check toast is shown first; the final toast is asserted once the installer
        // has started.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Buscando atualizações manualmente..." }
        assertEquals(URI(AppConfig.VERSION_CHECK_URL).path, portal.next().path)
        // The APK download must follow the version check, with no other request in between.
        assertEquals(URI(AppConfig.APK_DOWNLOAD_URL).path, portal.next().path)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertEquals("Nova versão detectada (6). Atualizando...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sameOrNonNumericVersionDownloadsNothing() {
        // Same version, non-numeric version, same again: each check reads version.txt and shows
        // one toast.
        versions.addAll(listOf("5", "abc", "5"))
        repeat(3) { bridge.checkUpdates() }
        waitUntil { ShadowToast.shownToastCount() == 3 }

        repeat(3) { assertEquals(URI(AppConfig.VERSION_CHECK_URL).path, portal.next().path) }
        // No APK request arrives within 2 s, so none of the three checks downloaded anything.
        assertNull(portal.requests.poll(2, TimeUnit.SECONDS))
    }
}
