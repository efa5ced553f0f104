/*
 * Exercises the dialog opened from the toolbar's Pebble entry, whose buttons depend on
 * PebbleSettings.enabled. Turn on stores the trimmed house keyword, asks for the notification
 * permission and the battery exemption, and starts PourService. Save with an unchanged keyword
 * only starts the service, while a new keyword stops it and starts it again. Turn off stops it,
 * and Test on watch starts it with an intent that makes it send a test pour. Started and stopped
 * services are read from the application shadow's queues.
 */
package au.com.lorlevel.beermonitor.pebble

import android.Manifest
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import au.com.lorlevel.beermonitor.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.PebbleApp

@RunWith(RobolectricTestRunner::class)
class PebbleDialogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = PebbleSettings(app)
    private val service = PourService::class.java.name
    /**
     * Built on first use, so a test can set PebbleSettings before the activity exists.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * Always the dialog shown last, so after a second open() it is the new dialog.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Opens the dialog from the toolbar's Pebble entry and gives the words on its buttons. */
    private fun open(): List<String> {
        val page = activity.supportFragmentManager.findFragmentById(R.id.main_navigator_host) as WebFragment
        page.toolbarForNavigation()!!.menu.performIdentifierAction(R.id.pebble, 0)
        // Buttons that are not shown are dropped, so the list holds only what the current state
        // offers, in positive, negative, neutral order.
        return listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL).map { dialog.getButton(it) }
            .filter { it.isShown }.map { it.text.toString() }
    }

    private fun press(button: Int, house: String = "") {
        // The dialog must hold exactly one text field, the house keyword; single() fails
        // otherwise.
        dialog.window!!.decorView.allViews.filterIsInstance<EditText>().single().setText(house)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call takes the next intent off the queue, so repeated calls move on, and give null once
     * the queue is empty.
     */
    private fun started() = shadowOf(app).nextStartedService?.component?.className
    private fun stopped() = shadowOf(app).nextStoppedService?.component?.className

    @Test
    fun whenOffTurnOnStoresTheTrimmedKeywordAsksAndStarts() {
        assertEquals(listOf("Turn on", "Cancel"), open())
        press(BUTTON_POSITIVE, "  taproom ")
        assertEquals("taproom", settings.house)
        assertTrue(settings.enabled)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The exemption request names this app's own package in a package: URI.
        assertEquals("package:au.com.lorlevel.beermonitor", battery.dataString)
        assertEquals(service, started())
    }

    @Test
    fun whenOnSaveKeepsABlankKeywordRestartsForAnotherAndTurnOffStops() {
        settings.enabled = true
        assertEquals(listOf("Save", "Turn off", "Test on watch"), open())
        press(BUTTON_POSITIVE, " ")
        assertEquals(PebbleSettings.DEFAULT_HOUSE, settings.house)
        assertNull(stopped())
        assertEquals(service, started())

        open()
        press(BUTTON_POSITIVE, "cellar")
        assertEquals("cellar", settings.house)
        assertEquals(service, stopped())
        assertEquals(service, started())

        open()
        press(BUTTON_NEGATIVE)
        assertFalse(settings.enabled)
        assertEquals(service, stopped())
    }

    @Test
    fun testOnWatchSendsStartedAndPouredForTapTest() {
        settings.enabled = true
        val watch = PebbleApp(app).install()
        open()
        press(BUTTON_NEUTRAL)
        // Android's part: the service gets the intent that the dialog started it with.
        val pourService = Robolectric.buildService(PourService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The service should send two messages to the watch, a started one and then a poured one,
        // so the wait ends once two SENDs are kept.
        assertTrue(idleUntil(5_000) { watch.sends.size == 2 })
        pourService.destroy()
        val (started, poured) = watch.sends.map { it.data!! }
        assertEquals(listOf(1, "test"), listOf(started.value(EVENT), started.value(TAP)))
        // Tap "test" with 30 tenths is a 3.0 s pour; event 1 marks started and 3 marks poured.
        assertEquals(listOf(3, "test", 30), listOf(EVENT, TAP, TENTHS).map { poured.value(it) })
    }
}
