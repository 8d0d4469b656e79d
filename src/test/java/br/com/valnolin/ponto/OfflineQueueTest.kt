/*
 * Exercises the AndroidOffline queue. It checks the capture script injected when a portal page
 * finishes, and flushes that replay queued POSTs to the Portal. flush() triggers a replay by
 * cycling the activity through pause and resume. The queue left behind is read back with
 * storedQueue from SharedPreferences.
 */
package br.com.valnolin.ponto

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/** POSTs captured offline are queued through AndroidOffline and replayed on flush. */
@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {
    @get:Rule val portal = Portal()

    /**
     * The controller is kept, so flush() can pause and resume the same activity built by setup().
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity by lazy { controller.setup().get() }
    private val queue by lazy { activity.offlineQueue() }

    /** onResume flushes the queue. */
    private fun flush() {
        controller.pause().resume()
    }

    @Test
    fun pageLoadInjectsCaptureScriptForThePortal() {
        // Finishing a portal page injects the capture script. The script must hand records to
        // queueRecord and turn relative URLs into absolute ones by prefixing BASE_URL.
        activity.shadowWebView().webViewClient.onPageFinished(null, AppConfig.BASE_URL)

        val script = activity.shadowWebView().lastEvaluatedJavascript
        assertTrue(script.contains("window.AndroidOffline.queueRecord(absolute, body, headers)"))
        assertTrue(script.contains("\"${AppConfig.BASE_URL}\" + url"))
    }

    @Test
    fun flushReplaysPortalRecordsInOrderAndDropsOthers() {
        // A record for a foreign host is dropped without being sent, yet the queue still ends
        // empty.
        queue.queueRecord("https://elsewhere.example/api", "{}", "{}")
        queue.queueRecord("${AppConfig.BASE_URL}/api/marcar", """{"id":1}""", """{"X-Token":"abc"}""")
        queue.queueRecord("${AppConfig.BASE_URL}/api/marcar", """{"id":2}""", "not json")
        flush()

        val first = portal.next()
        assertEquals("POST", first.method)
        assertEquals("/api/marcar", first.path)
        assertEquals("""{"id":1}""", first.body.readUtf8())
        assertEquals("abc", first.getHeader("X-Token"))
        assertTrue(first.getHeader("Content-Type")!!.startsWith("application/json"))
        val second = portal.next()
        assertEquals("""{"id":2}""", second.body.readUtf8())
        assertNull(second.getHeader("X-Token"))
        waitUntil { activity.storedQueue() == "[]" }
        // The 1 s poll returning null confirms no third request, so the foreign record never
        // reached the portal.
        assertNull(portal.requests.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun errorStatusKeepsRecordForNextFlush() {
        // A 500 answer must keep the record queued; the portal.next() below just consumes that
        // failed attempt.
        portal.respond = { MockResponse().setResponseCode(500) }
        queue.queueRecord("${AppConfig.BASE_URL}/api/marcar", """{"id":1}""", "{}")
        flush()
        portal.next()

        portal.respond = { MockResponse() }
        flush()
        assertEquals("""{"id":1}""", portal.next().body.readUtf8())
        waitUntil { activity.storedQueue() == "[]" }
    }

    @Test
    fun recordQueuedWhileFlushIsSendingIsKept() {
        // respond runs on the server thread while id 1 is being sent, so id 2 is queued in the
        // middle of a flush.
        portal.respond = {
            queue.queueRecord("${AppConfig.BASE_URL}/api/marcar", """{"id":2}""", "{}")
            MockResponse()
        }
        queue.queueRecord("${AppConfig.BASE_URL}/api/marcar", """{"id":1}""", "{}")
        flush()

        assertEquals("""{"id":1}""", portal.next().body.readUtf8())
        // Once the queue no longer holds both records, exactly id 2 must remain. The flush removes
        // only what it sent.
        waitUntil { JSONArray(activity.storedQueue()).length() != 2 }
        val kept = JSONArray(activity.storedQueue())
        assertEquals(1, kept.length())
        assertEquals("""{"id":2}""", kept.getJSONObject(0).getString("body"))
    }
}
