/*
 * Checks that BootReceiver starts PourService on boot-completed and package-replaced broadcasts
 * only once PebbleSettings is enabled, and that it starts nothing for another action.
 */
package au.com.lorlevel.beermonitor.pebble

import android.content.Intent
import android.os.Looper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sends the broadcast, lets the main looper deliver it, and gives the class of the next
     * started service, or null when none was started.
     */
    private fun startedAfter(action: String): String? {
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService?.component?.className
    }

    @Test
    fun aRebootOrAnUpdateStartsThePourServiceOnlyWhenOn() {
        assertNull(startedAfter(Intent.ACTION_BOOT_COMPLETED))
        PebbleSettings(app).enabled = true
        assertEquals(PourService::class.java.name, startedAfter(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(PourService::class.java.name, startedAfter(Intent.ACTION_MY_PACKAGE_REPLACED))
        // onReceive is called directly with an unrelated action, so the check covers the
        // receiver's own test of the action rather than broadcast delivery.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
    }
}
