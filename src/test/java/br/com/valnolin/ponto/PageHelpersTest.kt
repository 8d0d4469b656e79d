/*
 * Calls the PontoKiosk bridge helpers directly and checks the intent each one starts. These cover
 * reopening a downloaded APK and opening the system Downloads and unknown-sources settings
 * screens. The FileProvider cache is reset first, because retryInstallApk builds content URIs.
 */
package br.com.valnolin.ponto

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The PontoKiosk helpers that the page calls. */
@RunWith(RobolectricTestRunner::class)
class PageHelpersTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val bridge by lazy { activity.pontoKiosk() }

    /**
     * Runs the call, then idles the main looper so anything it posted there runs. Returns the next
     * started intent, or null when nothing was started.
     */
    private fun started(call: () -> Unit): Intent? {
        call()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }

    @Before
    fun setUp() = resetFileProviderRoots()

    @Test
    fun retryInstallOpensSavedOrNewestApk() {
        val downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        // With no APK in the downloads directory, retryInstallApk starts nothing.
        assertNull(started { bridge.retryInstallApk() })

        File(downloads, "ponto-7.apk").writeText("APK")
        val install = started { bridge.retryInstallApk() }!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        // The only APK present is opened through a FileProvider content URI named after the file.
        assertEquals("ponto-7.apk", install.data!!.lastPathSegment)

        // The APK opened last is saved and stays preferred over a newer one.
        File(downloads, "ponto-8.apk").apply { writeText("APK") }.setLastModified(System.currentTimeMillis() + 60_000)
        assertEquals("ponto-7.apk", started { bridge.retryInstallApk() }!!.data!!.lastPathSegment)
    }

    @Test
    fun opensSystemScreens() {
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started { bridge.openSystemDownloads() }!!.action)
        val settings = started { bridge.openInstallFromUnknownSourcesSettings() }!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings screen is opened for this package only, through a package: URI.
        assertEquals("package:br.com.valnolin.ponto", settings.dataString)
    }
}
