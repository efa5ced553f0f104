/*
 * Checks how Pebble delivers messages to the watch through PebbleApp's broadcasts. Started first
 * opens the watchapp. Each SEND has a transaction id counting up from 0. An ACK naming that id
 * ends the send. An ACK for another id or a NACK makes it send again, up to four times when
 * nothing answers. Each test starts its own Pebble and stops it afterwards.
 */
package au.com.lorlevel.beermonitor.pebble

import au.com.lorlevel.beermonitor.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PebbleApp
import stubs.PebbleApp.Companion.ACK
import stubs.PebbleApp.Companion.NACK
import stubs.PebbleApp.Companion.SEND
import stubs.PebbleApp.Companion.START

@RunWith(RobolectricTestRunner::class)
class PebbleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val watch = PebbleApp(context).install()
    private val pebble = Pebble(context).also { it.start() }

    @After
    fun stop() = pebble.stop()

    @Test
    fun startedOpensTheWatchappAndEachSendEndsAtItsAck() {
        pebble.started("2", "Pale")
        pebble.stopped("2", "Pale")
        assertTrue(idleUntil(5_000) { watch.sends.size == 2 })
        // A send that its ack did not end would go again within 1.3 s.
        idleUntil(1_500)
        assertEquals(listOf(START, SEND, SEND), watch.received.map { it.action })
        assertEquals(List(3) { Pebble.APP_UUID }, watch.received.map { it.uuid })
        // Two messages take consecutive ids 0 and 1 and carry event 1 for started and 2 for
        // stopped.
        assertEquals(listOf(0, 1), watch.sends.map { it.transactionId })
        assertEquals(listOf(1, 2), watch.sends.map { it.data!!.value(EVENT) })
    }

    @Test
    fun anAckForAnotherTransactionDoesNotEndASendAndANackRetries() {
        // One message, three attempts, each with a new id: 0 gets an ACK for 7 and is not ended, 1
        // is NACKed, and 2 is ACKed, so the sends stop there.
        watch.answer = { id ->
            when (id) {
                0 -> ACK to 7
                1 -> NACK to 1
                else -> ACK to id
            }
        }
        pebble.stopped("2", "Pale")
        assertTrue(idleUntil(5_000) { watch.sends.size == 3 })
        idleUntil(1_500)
        assertEquals(listOf(0, 1, 2), watch.sends.map { it.transactionId })
    }

    @Test
    fun withNoAnswerItGivesUpAfterItsAttempts() {
        watch.answer = { null }
        pebble.poured("2", "Pale", 4.0)
        // With no answer, four sends go out, and the extra 1.5 s shows that no fifth follows.
        assertTrue(idleUntil(8_000) { watch.sends.size == 4 })
        idleUntil(1_500)
        assertEquals(4, watch.sends.size)
    }
}
