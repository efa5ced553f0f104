/*
 * Runs PourCable over a real web socket against CableServer and follows the statuses it reports: a
 * refused subscription, a new connection after a disconnect frame, and none once stopped. The test
 * reads the status list while the callback appends to it, so the list is copy-on-write.
 */
package au.com.lorlevel.beermonitor.pebble

import au.com.lorlevel.beermonitor.*
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CableServer

@RunWith(RobolectricTestRunner::class)
class PourCableTest {
    private val statuses = CopyOnWriteArrayList<String>()

    /**
     * The first callback is left empty and the second records each status; the cable connects as
     * soon as it is built.
     */
    private fun cable() = PourCable("https://beer.example", {}, { statuses += it }).also { it.start() }

    /**
     * One "Listening for pours" status is reported for each confirmed subscription, so this waits
     * for that many.
     */
    private fun listening(times: Int) = idleUntil(10_000) { statuses.count { it == "Listening for pours" } == times }

    @Test
    fun aRejectedSubscriptionIsReported() {
        // The server confirms only this channel, so PourCable's subscription is refused.
        CableServer(channel = "TapsChannel").start().use {
            val cable = cable()
            assertTrue(idleUntil(10_000) { "The server refused the subscription" in statuses })
            cable.stop()
        }
    }

    @Test
    fun aDisconnectFrameConnectsAgain() {
        CableServer().start().use { server ->
            val cable = cable()
            assertTrue(listening(1))
            server.disconnect()
            assertTrue(listening(2))
            cable.stop()
            // One request for the first connection and one for the reconnect.
            assertEquals(2, server.connections)
            assertEquals(
                listOf("Connecting", "Listening for pours", "Disconnected, retrying", "Connecting", "Listening for pours"),
                statuses
            )
        }
    }

    @Test
    fun noReconnectFollowsStop() {
        CableServer().start().use { server ->
            val cable = cable()
            assertTrue(listening(1))
            server.disconnect()
            assertTrue(idleUntil(10_000) { "Disconnected, retrying" in statuses })
            cable.stop()
            // The reconnect was due 2 s after the drop.
            idleUntil(3_000)
            // Only the first connection reached the server.
            assertEquals(1, server.connections)
        }
    }
}
