/*
 * Keeps POST requests handed over by page JavaScript in shared preferences as a JSON array and
 * replays them later. JavascriptQueueBridge appends records through enqueue. flushQueue takes a
 * snapshot and posts each portal item with OkHttp. It then rewrites the stored list with the
 * failed items plus anything appended after the snapshot. flushQueue makes blocking network calls,
 * so it has to run off the main thread.
 */
package br.com.valnolin.ponto.kiosk

import android.content.Context
import android.webkit.JavascriptInterface
import br.com.valnolin.ponto.AppConfig
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class OfflineQueueManager(private val context: Context) {
    /**
     * The whole queue lives under the single key "items", and every change rewrites all of it.
     */
    private val prefs = context.getSharedPreferences("offline_queue", Context.MODE_PRIVATE)
    /**
     * Both 15 s timeouts limit how long a single item can hold up a flush.
     */
    private val client =
            OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()

    /**
     * capturedAt is epoch milliseconds at queue time and is only stored, never sent.
     */
    data class QueuedRequest(
            val url: String,
            val body: String,
            val headers: JSONObject,
            val capturedAt: Long
    )

    /**
     * Each call returns a new bridge, but every bridge shares this manager's queue and lock.
     */
    fun bridge(): JavascriptQueueBridge = JavascriptQueueBridge()

    fun flushQueue() {
        // The snapshot size is used at the end to find the entries appended while sending.
        val queue = readQueue().toMutableList()
        if (queue.isEmpty()) return

        val toKeep = mutableListOf<QueuedRequest>()
        queue.forEach { item ->
            // Only requests to the portal's own host are replayed; others are dropped.
            if (item.url != AppConfig.BASE_URL && !item.url.startsWith(AppConfig.BASE_URL + "/")) return@forEach

            val requestBuilder = Request.Builder().url(item.url)
            item.headers.keys().forEach { key ->
                requestBuilder.addHeader(key, item.headers.getString(key))
            }
            val body = item.body.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            val request = requestBuilder.post(body).build()

            // An exception such as a timeout or no network counts as a failure, and so does a
            // non-2xx status. use closes the response either way.
            val success =
                    runCatching { client.newCall(request).execute().use { it.isSuccessful } }
                            .getOrDefault(false)

            // Failed items keep their original relative order.
            if (!success) toKeep.add(item)
        }

        // Overwrites the stored list, so entries skipped as non-portal are discarded here too.
        // Records queued while this flush was sending follow the snapshot and are kept after it.
        synchronized(this) { saveQueue(toKeep + readQueue().drop(queue.size)) }
    }

    /**
     * The read-append-write runs under this manager's lock, so it cannot interleave with the final
     * save in flushQueue and lose an entry.
     */
    @Synchronized
    private fun enqueue(request: QueuedRequest) {
        val current = readQueue().toMutableList()
        current.add(request)
        saveQueue(current)
    }

    private fun readQueue(): List<QueuedRequest> {
        // If the key is missing, the result is an empty list.
        val raw = prefs.getString("items", "[]") ?: "[]"
        val arr = JSONArray(raw)
        val result = mutableListOf<QueuedRequest>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            result.add(
                    QueuedRequest(
                            url = obj.getString("url"),
                            body = obj.getString("body"),
                            headers = obj.getJSONObject("headers"),
                            capturedAt = obj.getLong("capturedAt")
                    )
            )
        }
        return result
    }

    private fun saveQueue(items: List<QueuedRequest>) {
        val arr = JSONArray()
        items.forEach { item ->
            arr.put(
                    JSONObject()
                            .put("url", item.url)
                            .put("body", item.body)
                            .put("headers", item.headers)
                            .put("capturedAt", item.capturedAt)
            )
        }
        // apply updates the in-memory preferences at once, so the next readQueue sees this list
        // before the disk write finishes.
        prefs.edit().putString("items", arr.toString()).apply()
    }

    inner class JavascriptQueueBridge {
        @JavascriptInterface
        fun queueRecord(url: String, body: String, headersJson: String) {
            // Header JSON that can't be parsed becomes an empty object, so the record is still
            // queued.
            val headers = runCatching { JSONObject(headersJson) }.getOrDefault(JSONObject())
            enqueue(
                    QueuedRequest(
                            url = url,
                            body = body,
                            headers = headers,
                            capturedAt = System.currentTimeMillis()
                    )
            )
        }
    }
}
