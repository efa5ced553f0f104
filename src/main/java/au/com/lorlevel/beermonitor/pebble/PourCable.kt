/*
 * Keeps an Action Cable subscription to the pours channel open and hands each broadcast message to
 * onPour, reporting progress through onStatus. A connect opens the websocket to baseUrl plus
 * "/cable"; the server's welcome frame triggers the subscribe command, and confirmation resets the
 * backoff. OkHttp calls Listener on its own threads, and Listener moves every event onto the
 * single handler thread, so the mutable fields are never shared across threads. Failures, closes
 * and watchdog cancels all end in reconnectLater. stop quits that thread, so nothing posted
 * afterwards runs, including a later start.
 */
package au.com.lorlevel.beermonitor.pebble

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// Subscribes to the server's pours channel over the Action Cable websocket
// protocol, reconnecting with a doubling backoff when the connection drops.
class PourCable(
  private val baseUrl: String,
  private val onPour: (JSONObject) -> Unit,
  private val onStatus: (String) -> Unit
) {

  // All of this is only touched on the cable's own handler thread.
  private var socket: WebSocket? = null
  /**
   * Delay before the next reconnect; it doubles after each retry is scheduled (2s, 4s, 8s, 16s,
   * 32s, then 60s for good) and drops back to 2s only when a subscription is confirmed.
   */
  private var backoffMs = MIN_BACKOFF_MS
  /**
   * Also set at connect time, so a new attempt gets the full silence limit before the watchdog can
   * cancel it.
   */
  private var lastHeard = 0L
  private var running = false

  private val client = OkHttpClient()
  private val thread = HandlerThread("PourCable").apply { start() }
  private val handler = Handler(thread.looper)
  /**
   * One shared instance, so reconnectLater can remove a pending reconnect and never leave two
   * queued.
   */
  private val connect = Runnable { connect() }

  fun start() {
    handler.post {
      running = true
      connect()
      handler.postDelayed(watchdog, WATCHDOG_EVERY_MS)
    }
  }

  fun stop() {
    handler.post {
      running = false
      // Clears the watchdog and any queued reconnect.
      handler.removeCallbacksAndMessages(null)
      socket?.close(1000, null)
      // Clearing the reference makes the Listener drop any later callbacks from the closed socket.
      socket = null
      thread.quitSafely()
    }
  }

  private fun connect() {
    if (!running) return
    onStatus("Connecting")
    lastHeard = System.currentTimeMillis()
    val url = baseUrl.trimEnd('/')
    val request = Request.Builder()
      .url("$url/cable")
      .header("Origin", url)
      .build()
    socket = client.newWebSocket(request, Listener())
  }

  private fun reconnectLater() {
    if (!running) return
    socket = null
    handler.removeCallbacks(connect)
    handler.postDelayed(connect, backoffMs)
    // The wait just scheduled uses the old value, so the first retry waits 2s and the next one 4s.
    backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
  }

  // A connection that has gone quiet for too long is treated as dead.
  // Cancel it, and the normal failure path reconnects.
  private val watchdog = object : Runnable {
    override fun run() {
      if (!running) return
      // While a reconnect is pending the socket is null, so the backoff wait is never mistaken for
      // silence. Cancelling leads OkHttp to report a failure, and that failure schedules the
      // reconnect.
      if (socket != null && System.currentTimeMillis() - lastHeard > SILENCE_LIMIT_MS) {
        Log.w(TAG, "nothing from the server for ${SILENCE_LIMIT_MS / 1000}s; reconnecting")
        socket?.cancel()
      }
      handler.postDelayed(this, WATCHDOG_EVERY_MS)
    }
  }

  private fun handle(ws: WebSocket, frame: JSONObject) {
    // A frame without a type reads as an empty string and falls through to the message branch.
    when (frame.optString("type")) {
      "welcome" -> {
        val subscribe = JSONObject()
          .put("command", "subscribe")
          .put("identifier", IDENTIFIER)
        ws.send(subscribe.toString())
      }
      "confirm_subscription" -> {
        backoffMs = MIN_BACKOFF_MS
        onStatus("Listening for pours")
      }
      "reject_subscription" -> onStatus("The server refused the subscription")
      "disconnect" -> ws.cancel()
      "ping" -> Unit
      else -> frame.optJSONObject("message")?.let(onPour)
    }
  }

  private inner class Listener : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
      handler.post {
        // Events from a socket that has since been replaced or stopped are ignored.
        if (webSocket != socket) return@post
        lastHeard = System.currentTimeMillis()
        handle(webSocket, JSONObject(text))
      }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      handler.post {
        if (webSocket != socket) return@post
        Log.w(TAG, "connection failed: ${t.message}")
        onStatus("Disconnected, retrying")
        reconnectLater()
      }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
      handler.post {
        if (webSocket != socket) return@post
        onStatus("Disconnected, retrying")
        reconnectLater()
      }
    }
  }

  companion object {
    private const val TAG = "BeerPour"
    /**
     * Action Cable expects the identifier as a JSON string nested inside the command, not as an
     * object.
     */
    private val IDENTIFIER = JSONObject().put("channel", "PoursChannel").toString()
    private const val MIN_BACKOFF_MS = 2_000L
    private const val MAX_BACKOFF_MS = 60_000L
    private const val SILENCE_LIMIT_MS = 20_000L
    private const val WATCHDOG_EVERY_MS = 5_000L
  }
}
