package au.com.lorlevel.beermonitor.pebble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends pour events to the Beer Pour watchapp through the Pebble app's PebbleKit broadcasts:
 * messages go out on `com.getpebble.action.app.SEND` as a JSON tuple array, and replies come
 * back on `.RECEIVE_ACK` / `.RECEIVE_NACK`.
 */
class Pebble(private val context: Context) {

    /**
     * This is only read and written on the outbox thread. It wraps after 255 back to 0.
     */
    private var nextTransactionId = 0

    /**
     * A single thread, so messages go out in the order they happened.
     */
    private val outbox = Executors.newSingleThreadExecutor()

    /**
     * Acks and nacks from the Pebble app, matched to a message by transaction id.
     */
    private val replies = LinkedBlockingQueue<Reply>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing id gives -1. That never matches, because sent ids are always 0 to 255.
            val transactionId = intent.getIntExtra(TRANSACTION_ID, -1)
            replies.offer(Reply(transactionId, intent.action == ACTION_RECEIVE_ACK))
        }
    }

    /**
     * Listens for the Pebble app's acks and nacks.
     */
    fun start() {
        val filter = IntentFilter().apply {
            addAction(ACTION_RECEIVE_ACK)
            addAction(ACTION_RECEIVE_NACK)
        }
        // Exported, because the acks and nacks are broadcast by the Pebble app, a separate app.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    }

    /**
     * This must only follow start(), because unregistering a receiver that was never registered
     * throws. shutdownNow interrupts a send in progress and drops the queued ones.
     */
    fun stop() {
        context.unregisterReceiver(receiver)
        outbox.shutdownNow()
    }

    fun started(tap: String, beer: String) {
        // Opens the watchapp, or brings it to the front.
        context.sendBroadcast(Intent(ACTION_START).putExtra(APP_UUID_KEY, APP_UUID))
        // This gets more attempts than the other events, at most 15 × (1 s + 0.3 s) ≈ 19.5 s. That
        // leaves time for the watchapp to open after ACTION_START.
        send(message(EVENT_STARTED, tap, beer), times = 15)
    }

    fun stopped(tap: String, beer: String) {
        send(message(EVENT_STOPPED, tap, beer), times = 4)
    }

    fun poured(tap: String, beer: String, seconds: Double) {
        val dictionary = message(EVENT_POURED, tap, beer)
            .put(int(KEY_TENTHS, Math.round(seconds * 10).toInt()))
        send(dictionary, times = 4)
    }

    /**
     * Keeps sending until the watch acknowledges *this* transaction, or gives up after [times]
     * attempts. A reply to any other transaction does not count.
     */
    private fun send(dictionary: JSONArray, times: Int) {
        outbox.execute {
            repeat(times) { attempt ->
                val transactionId = nextTransactionId
                // Every attempt takes a new id, so a late ack for an earlier attempt is not
                // mistaken for this one.
                nextTransactionId = (nextTransactionId + 1) % 0x100
                // Replies left over from earlier sends are dropped before this attempt goes out.
                replies.clear()

                context.sendBroadcast(
                    Intent(ACTION_SEND)
                        .putExtra(APP_UUID_KEY, APP_UUID)
                        .putExtra(TRANSACTION_ID, transactionId)
                        .putExtra(MSG_DATA, dictionary.toString())
                )

                if (awaitAck(transactionId)) return@execute

                Log.d(TAG, "no ack for transaction $transactionId (attempt ${attempt + 1} of $times)")
                // With times = 4, the worst case is 4 × (1 s wait + 0.3 s gap) = 5.2 s before
                // giving up.
                Thread.sleep(RETRY_GAP_MS)
            }
            Log.w(TAG, "gave up sending $dictionary")
        }
    }

    private fun awaitAck(transactionId: Int): Boolean {
        val deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS
        while (true) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) return false

            val reply = replies.poll(remaining, TimeUnit.MILLISECONDS) ?: return false
            // A nack for this id ends the wait at once and the attempt is retried. Replies for
            // other ids are discarded, and waiting continues until the deadline.
            if (reply.transactionId == transactionId) return reply.ack
        }
    }

    private fun message(event: Int, tap: String, beer: String): JSONArray {
        return JSONArray()
            .put(int(KEY_EVENT, event))
            .put(string(KEY_TAP, tap))
            .put(string(KEY_BEER, beer))
    }

    /**
     * Ints are sent as 4-byte values.
     */
    private fun int(key: Int, value: Int): JSONObject =
        JSONObject()
            .put("key", key)
            .put("type", "int")
            .put("length", 4)
            .put("value", value)

    private fun string(key: Int, value: String): JSONObject =
        JSONObject()
            .put("key", key)
            .put("type", "string")
            .put("length", 0)
            .put("value", value)

    private data class Reply(val transactionId: Int, val ack: Boolean)

    companion object {
        private const val TAG = "BeerPour"

        /** Time for the watch to ack before we treat the message as lost. */
        private const val REPLY_TIMEOUT_MS = 1_000L

        private const val RETRY_GAP_MS = 300L

        private const val ACTION_START = "com.getpebble.action.app.START"
        private const val ACTION_SEND = "com.getpebble.action.app.SEND"
        private const val ACTION_RECEIVE_ACK = "com.getpebble.action.app.RECEIVE_ACK"
        private const val ACTION_RECEIVE_NACK = "com.getpebble.action.app.RECEIVE_NACK"

        private const val MSG_DATA = "msg_data"
        private const val TRANSACTION_ID = "transaction_id"
        private const val APP_UUID_KEY = "uuid"

        /** The watchapp's UUID. */
        val APP_UUID: UUID = UUID.fromString("b60b9313-f9e0-4d03-b5e2-511eaa98d265")

        /** Message keys the watchapp reads. */
        private const val KEY_EVENT = 10000
        private const val KEY_TAP = 10001
        private const val KEY_BEER = 10002
        private const val KEY_TENTHS = 10003

        private const val EVENT_STARTED = 1
        private const val EVENT_STOPPED = 2
        private const val EVENT_POURED = 3
    }
}
