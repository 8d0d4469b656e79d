/*
 * Feeds URLs to the WebViewClient's shouldOverrideUrlLoading, where true means the load is
 * refused, to pin down which hosts the WebView may open.
 */
package br.com.valnolin.ponto

import android.webkit.WebResourceRequest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Only the portal's host, partner-system.example and their subdomains load in the WebView. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    @Test
    fun onlyAllowedHostsLoad() {
        val client = Robolectric.buildActivity(MainActivity::class.java).setup().get().shadowWebView().webViewClient
        fun refused(url: String) = client.shouldOverrideUrlLoading(null, webRequest(url))

        assertFalse(refused("${AppConfig.BASE_URL}/ponto"))
        assertFalse(refused("https://rh.${AppConfig.ALLOWED_HOST}/"))
        assertTrue(refused("https://elsewhere.example/"))
        // The "x" glued in front of the host must be refused, so a host counts as a subdomain only
        // after a dot.
        assertTrue(refused("https://x${AppConfig.ALLOWED_HOST}/"))
        // A relative URL has no host and is refused, as is a null request below.
        assertTrue(refused("/ponto"))
        assertTrue(client.shouldOverrideUrlLoading(null, null as WebResourceRequest?))
    }
}
