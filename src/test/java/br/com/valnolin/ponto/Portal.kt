package br.com.valnolin.ponto

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.rules.ExternalResource
import java.io.File
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * MockWebServer playing the portal of AppConfig.BASE_URL: every host is proxied to it, and it
 * serves TLS for AppConfig.ALLOWED_HOST with a certificate the JVM is made to trust. Start it
 * before MainActivity, which builds its HTTP clients then.
 */
class Portal : ExternalResource() {
    private val server = MockWebServer()
    private val previousProxy = ProxySelector.getDefault()

    /** Requests received, except the tunnels to the portal itself. */
    val requests = LinkedBlockingQueue<RecordedRequest>()

    @Volatile var respond: (RecordedRequest) -> MockResponse = { MockResponse() }

    override fun before() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(AppConfig.ALLOWED_HOST).build()
        val trustStore = KeyStore.getInstance("PKCS12")
        trustStore.load(null, null)
        trustStore.setCertificateEntry("portal", certificate.certificate)
        val trustStoreFile = File.createTempFile("portal", ".p12")
        trustStoreFile.deleteOnExit()
        trustStoreFile.outputStream().use { trustStore.store(it, "portal".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "portal")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        val tunnel = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.requestLine.startsWith("CONNECT ${AppConfig.ALLOWED_HOST}:")) return tunnel
                // The response is chosen before the test can see the request and change respond.
                val response = if (request.method == "CONNECT") tunnel else respond(request)
                requests.add(request)
                return response
            }

            override fun peek() = tunnel
        }
        server.start()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI?) = listOf(server.toProxyAddress())
            override fun connectFailed(uri: URI?, address: SocketAddress?, e: IOException?) {}
        })
    }

    override fun after() {
        ProxySelector.setDefault(previousProxy)
        server.shutdown()
    }

    fun next(): RecordedRequest =
        requests.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("the portal received no request")
}
