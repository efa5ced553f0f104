package au.com.lorlevel.beermonitor.pebble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts the pour watcher again after a phone restart or an app update, if it is turned on.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast is ignored.
        if (intent.action !in ACTIONS) return
        // The setting lives in shared preferences, so it survives a restart. When it is off,
        // nothing starts.
        if (!PebbleSettings(context).enabled) return
        PourService.start(context)
    }

    companion object {
        private val ACTIONS = setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)
    }
}
