/*
 * Checks that MainActivity's download listener fetches only the APK link from the portal, saves it
 * as update_auto.apk and opens it in the package installer. The PDF and foreign-host downloads are
 * fired first, so the first request the Portal records must be the APK one. The test then waits
 * for the started activity before it reads the file and the install intent.
 */
package br.com.valnolin.ponto

import android.content.Intent
import android.os.Environment
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** An APK download from an allowed host is fetched and handed to the installer. */
@RunWith(RobolectricTestRunner::class)
class ApkDownloadTest {
    @get:Rule val portal = Portal()

    /**
     * FileProvider's static root cache must be emptied, or an install URI would be built against a
     * previous test's app directories.
     */
    @Before
    fun setUp() = resetFileProviderRoots()

    @Test
    fun apkFromPortalIsSavedAndOpenedInInstaller() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // These bytes are what the saved APK file must contain.
        portal.respond = { MockResponse().setBody("APK-BYTES") }
        val downloads = activity.shadowWebView().downloadListener

        downloads.onDownloadStart("${AppConfig.BASE_URL}/relatorio.pdf", "", "", "application/pdf", 0)
        downloads.onDownloadStart("https://elsewhere.example/ponto.apk", "", "", "", 0)
        downloads.onDownloadStart("${AppConfig.BASE_URL}/aplicativo_download.php?id=3", "", "", "", 0)

        assertEquals("/aplicativo_download.php?id=3", portal.next().path)
        val saved = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update_auto.apk")
        // Waiting for the installer launch also means the download has finished writing, so the
        // file can be read.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("APK-BYTES", saved.readText())
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        assertEquals("br.com.valnolin.ponto.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer reads the APK through the content URI, so the intent must grant read
        // permission.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
