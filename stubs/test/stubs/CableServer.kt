// Stand-in for the site's pours server (Action Cable at https://beer.example/cable), which can't be
// had here: the part of Action Cable that PourCable reads, on 127.0.0.1:443. The tests' JVM reaches
// it through settings only (the pom's argLine): the hosts file beside it, and beer.example.p12, with
// the server's self-signed beer.example certificate, as the trust store.
package stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** Confirms subscriptions to [channel] and rejects any other. */
class CableServer(private val channel: String = "PoursChannel") : Closeable {
    private val server = MockWebServer()
    private val pinger = Executors.newSingleThreadScheduledExecutor()

    /** Each open client, with its confirmed subscription's identifier ("" before one). */
    private val clients = ConcurrentHashMap<WebSocket, String>()

    val connections get() = server.requestCount

    fun start(): CableServer {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance(File(System.getProperty("javax.net.ssl.trustStore")), password)
        val keys = KeyManagerFactory.getInstance("PKIX").apply { init(keyStore, password) }
        server.useHttps(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Listener())
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        pinger.scheduleAtFixedRate({ send("""{"type":"ping"}""") }, 3, 3, TimeUnit.SECONDS)
        return this
    }

    /** Sends the pour to every confirmed subscriber. */
    fun broadcast(pour: JSONObject) = clients.forEach { (client, identifier) ->
        if (identifier.isNotEmpty()) client.send(JSONObject().put("identifier", identifier).put("message", pour).toString())
    }

    fun disconnect() = send("""{"type":"disconnect"}""")

    private fun send(frame: String) = clients.keys.forEach { it.send(frame) }

    override fun close() {
        pinger.shutdownNow()
        server.shutdown()
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            clients[webSocket] = ""
            webSocket.send("""{"type":"welcome"}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val identifier = JSONObject(text).takeIf { it.optString("command") == "subscribe" }?.getString("identifier") ?: return
            val confirmed = JSONObject(identifier).optString("channel") == channel
            if (confirmed) clients[webSocket] = identifier
            val type = if (confirmed) "confirm_subscription" else "reject_subscription"
            webSocket.send(JSONObject().put("identifier", identifier).put("type", type).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            clients.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            clients.remove(webSocket)
        }
    }
}
