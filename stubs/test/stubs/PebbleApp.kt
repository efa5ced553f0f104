// Stand-in for the Pebble phone app, another app on the phone that talks to the watch: it keeps the
// START and SEND broadcasts it gets and answers each SEND, by default with RECEIVE_ACK for its
// transaction id.
package stubs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray

class PebbleApp(private val context: Context) : BroadcastReceiver() {
    class Received(val action: String, val uuid: UUID?, val transactionId: Int, val data: JSONArray?)

    val received = CopyOnWriteArrayList<Received>()
    val sends get() = received.filter { it.action == SEND }

    /** The reply to a SEND's transaction id: an action and the id it names, or null for none. */
    var answer: (Int) -> Pair<String, Int>? = { ACK to it }

    fun install() = apply {
        context.registerReceiver(this, IntentFilter(START).apply { addAction(SEND) }, Context.RECEIVER_EXPORTED)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra("transaction_id", -1)
        val data = intent.getStringExtra("msg_data")?.let(::JSONArray)
        received += Received(intent.action!!, intent.getSerializableExtra("uuid") as UUID?, id, data)
        if (intent.action != SEND) return
        answer(id)?.let { (action, to) -> context.sendBroadcast(Intent(action).putExtra("transaction_id", to)) }
    }

    companion object {
        const val START = "com.getpebble.action.app.START"
        const val SEND = "com.getpebble.action.app.SEND"
        const val ACK = "com.getpebble.action.app.RECEIVE_ACK"
        const val NACK = "com.getpebble.action.app.RECEIVE_NACK"
    }
}
