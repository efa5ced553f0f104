/*
 * Creates PourService against a CableServer and a PebbleApp receiver and checks its foreground
 * notification and what it passes on. Only pours for the house named in the notification title
 * reach the watch, as a started message and a poured one. Each test instance starts its own server
 * and receiver; afterwards the service is destroyed and the server closed.
 */
package au.com.lorlevel.beermonitor.pebble

import android.app.Notification
import android.app.NotificationManager
import au.com.lorlevel.beermonitor.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CableServer
import stubs.PebbleApp
import stubs.PebbleApp.Companion.SEND
import stubs.PebbleApp.Companion.START

@RunWith(RobolectricTestRunner::class)
class PourServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = CableServer().start()
    private val watch = PebbleApp(app).install()
    private val service = Robolectric.buildService(PourService::class.java).create()

    @After
    fun stop() {
        service.destroy()
        server.close()
    }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun relaysTheChosenHousesPoursToTheWatch() {
        // Straight after create the foreground notification says Connecting; once subscribed it is
        // updated under id 1.
        assertEquals("Connecting", shadowOf(service.get()).lastForegroundNotification.text())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertTrue(idleUntil(10_000) { notifications.getNotification(1)?.text() == "Listening for pours" })
        val notification = notifications.getNotification(1)
        assertEquals("Pours from harbour on your Pebble", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // This pour is for another house and must not reach the watch.
        server.broadcast(JSONObject("""{"house":"cellar","tap":"9","beer":"Stout","event":"started"}"""))
        server.broadcast(JSONObject("""{"house":"harbour","tap":"2","beer":"Pale","event":"started"}"""))
        server.broadcast(JSONObject("""{"house":"harbour","tap":"2","beer":null,"event":"poured","seconds":4.26}"""))
        assertTrue(idleUntil(10_000) { watch.sends.size == 2 })
        // Gives any extra, unwanted send time to arrive before the list is checked.
        idleUntil(500)
        assertEquals(listOf(START, SEND, SEND), watch.received.map { it.action })
        val (started, poured) = watch.sends.map { it.data!! }
        assertEquals(listOf(1, "2", "Pale"), listOf(started.value(EVENT), started.value(TAP), started.value(BEER)))
        // A null beer arrives as an empty string, and 4.26 s becomes 43 tenths (42.6 rounded).
        assertEquals(listOf(3, "2", "", 43), listOf(EVENT, TAP, BEER, TENTHS).map { poured.value(it) })
    }
}
