/*
 * Builds the dialog that turns watch pours on or off and edits the house keyword kept in
 * PebbleSettings. Its buttons depend on the saved flag: Turn on and Cancel when off, and Save,
 * Turn off and a watch test when on. Turn on and Save both go through turnOn, which stores the
 * keyword, may restart PourService, asks for exemptions and starts the service.
 */
package au.com.lorlevel.beermonitor.pebble

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Turns the pours-on-the-watch feature on and off, and sets which house's taps it follows.
 */
object PebbleDialog {
    fun show(activity: Activity) {
        val settings = PebbleSettings(activity)

        // 20 dp in pixels; at density 2.0 the sides get 40 px and the top 20 px.
        val padding = (20 * activity.resources.displayMetrics.density).toInt()
        val house = EditText(activity).apply {
            hint = "House keyword, e.g. harbour"
            setText(settings.house)
            setSingleLine()
        }
        val holder = FrameLayout(activity).apply {
            setPadding(padding, padding / 2, padding, 0)
            addView(house)
        }

        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("Pours on my Pebble")
            .setMessage(
                if (settings.enabled) {
                    "On. The Beer Pour watchapp opens on your Pebble whenever one of " +
                        "this house's taps pours."
                } else {
                    "Opens the Beer Pour watchapp on your Pebble whenever one of this " +
                        "house's taps pours. Install the watchapp first."
                }
            )
            .setView(holder)

        // The flag is read once, when the dialog opens.
        if (settings.enabled) {
            dialog
                .setPositiveButton("Save") { _, _ -> turnOn(activity, settings, house.text.toString()) }
                .setNegativeButton("Turn off") { _, _ ->
                    settings.enabled = false
                    // The flag is cleared first, so BootReceiver will not start the service again
                    // after a restart.
                    PourService.stop(activity)
                }
                .setNeutralButton("Test on watch") { _, _ -> PourService.test(activity) }
        } else {
            dialog
                .setPositiveButton("Turn on") { _, _ -> turnOn(activity, settings, house.text.toString()) }
                .setNegativeButton("Cancel", null)
        }

        dialog.show()
    }

    private fun turnOn(activity: Activity, settings: PebbleSettings, house: String) {
        // Looked at before it is written, or it is never different.
        val changed = house.isNotBlank() && house.trim() != settings.house
        // A blank entry keeps the old keyword. A typed "  harbour " with "harbour" saved gives
        // changed false, so no restart happens.
        if (house.isNotBlank()) settings.house = house

        // Stopped so that it comes back up with the new keyword.
        if (settings.enabled && changed) PourService.stop(activity)

        // This is the flag BootReceiver checks after a phone restart or app update.
        settings.enabled = true
        // Neither request waits for an answer, so the service starts even if permission is refused
        // or still pending.
        askForNotifications(activity)
        askToRunInTheBackground(activity)
        PourService.start(activity)
    }

    /**
     * Asks for permission to post notifications on Android 13 and later.
     */
    private fun askForNotifications(activity: Activity) {
        // POST_NOTIFICATIONS is asked for at run time only from API 33, so earlier versions skip
        // the prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return
        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }

    /**
     * Asks to be exempted from battery optimisation so the service keeps running in the
     * background.
     */
    private fun askToRunInTheBackground(activity: Activity) {
        val battery = activity.getSystemService(PowerManager::class.java)
        // Already exempt, so the prompt does not reopen on every Save.
        if (battery.isIgnoringBatteryOptimizations(activity.packageName)) return

        activity.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
        )
    }
}
