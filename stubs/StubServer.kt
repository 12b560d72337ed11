// Stand-in server for every fixed https host that the app calls (model APIs, Google, Spotify, Turso, the
// licence server, the calls server, the hosted cloud). One TLS server on 127.0.0.1:443 answers them all:
// stubs/hosts maps the names to 127.0.0.1 (-Djdk.net.hosts.file) and the certificate that stubs/cert.sh
// makes for those names is both its key store and the test JVM's trust store. Each stand-in registers
// its routes in install(); a request goes to the longest path prefix registered for its Host.
package stubs

import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object StubServer {
    private class Route(val host: String, val pathPrefix: String, val handler: (RecordedRequest) -> MockResponse)

    private val routes = CopyOnWriteArrayList<Route>()
    private var server: MockWebServer? = null

    /** Serves [host] requests whose path starts with [pathPrefix] with [handler]. */
    fun route(host: String, pathPrefix: String, handler: (RecordedRequest) -> MockResponse) {
        routes += Route(host, pathPrefix, handler)
    }

    /** Starts the server once per JVM, with every stand-in's routes. */
    @Synchronized
    fun start() {
        if (server != null) return
        installAll()
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        val s = MockWebServer()
        s.useHttps(tls.socketFactory, false)
        s.protocols = listOf(Protocol.HTTP_1_1)
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val host = request.getHeader("Host").orEmpty().substringBefore(':')
                val path = request.requestUrl?.encodedPath.orEmpty()
                // An unmatched host or path gets a plain-text 404 naming it, and a handler
                // exception gets a 500 with the exception text. No real service behind these hosts
                // answers that way.
                val route = routes.filter { it.host == host && path.startsWith(it.pathPrefix) }
                    .maxByOrNull { it.pathPrefix.length }
                    ?: return MockResponse().setResponseCode(404).setBody("no stand-in for $host$path")
                return try {
                    route.handler(request)
                } catch (e: Exception) {
                    MockResponse().setResponseCode(500).setBody("stand-in failed: $e")
                }
            }
        }
        try {
            s.start(InetAddress.getByName("127.0.0.1"), 443)
        } catch (e: BindException) {
            // An earlier test sandbox of this JVM already serves the port.
        }
        server = s
    }

    /** Every stand-in registers its routes here. */
    private fun installAll() {
        GoogleStub.install()
        SpotifyStub.install()
        TursoStub.install()
        EmbeddingStub.install()
        LicenseStub.install()
        CloudSyncStub.install()
        SpeechStub.install()
        CallsStub.install()
        ModelStub.install()
        ChatGptAuthStub.install()
    }
}
