/*
 * Launches MainActivity twice under Robolectric. The first launch checks the WebView setup: it
 * loads the portal URL, enables JavaScript, appends the user-agent suffix and registers the
 * AndroidOffline and PontoKiosk bridges. It also checks FLAG_SECURE and that back does not close
 * the activity. The second launch makes the app device owner beforehand and expects lock task to
 * be both permitted and active.
 */
package br.com.valnolin.ponto

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.view.WindowManager
import android.webkit.WebView
import br.com.valnolin.ponto.kiosk.KioskDeviceAdminReceiver
import br.com.valnolin.ponto.kiosk.OfflineQueueManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The launcher starts MainActivity locked down on the portal. */
@RunWith(RobolectricTestRunner::class)
class MainActivityLaunchTest {

    @Test
    fun startsLockedDownOnThePortal() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val shadowWebView = shadowOf(webView)

        assertEquals(AppConfig.BASE_URL, shadowWebView.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" PontoKiosk/1.0"))
        assertTrue(shadowWebView.getJavascriptInterface("AndroidOffline") is OfflineQueueManager.JavascriptQueueBridge)
        assertTrue(shadowWebView.getJavascriptInterface("PontoKiosk") is PontoKioskJavascriptBridge)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        // A dispatched back press must not finish the activity, so the kiosk user cannot leave the
        // portal.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deviceOwnerStartsLockTask() {
        val context = RuntimeEnvironment.getApplication()
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        // The device owner is set before setup(), because the activity is expected to allow-list
        // itself and enter lock task while it launches.
        shadowOf(dpm).setDeviceOwner(ComponentName(context, KioskDeviceAdminReceiver::class.java))

        Robolectric.buildActivity(MainActivity::class.java).setup()

        assertTrue(dpm.isLockTaskPermitted(context.packageName))
        val activityManager = context.getSystemService(ActivityManager::class.java)!!
        // LOCKED rather than PINNED means full lock task, not user screen pinning.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
    }
}
