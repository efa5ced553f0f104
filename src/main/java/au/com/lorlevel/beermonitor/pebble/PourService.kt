/*
 * Runs the pour relay as a foreground service: onCreate posts the status notification, then starts
 * the Pebble link and a PourCable. Each status from the cable replaces the notification text, and
 * each pour whose house matches the settings goes to the matching Pebble call. The companion
 * start, stop and test helpers are the entry points, and onDestroy stops both parts.
 */
package au.com.lorlevel.beermonitor.pebble

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import au.com.lorlevel.beermonitor.MainActivity
import au.com.lorlevel.beermonitor.R
import org.json.JSONObject

// Foreground service that holds the server connection and relays pours
// for the chosen house to the Pebble.
class PourService : Service() {

  private lateinit var settings: PebbleSettings
  private lateinit var pebble: Pebble
  private lateinit var cable: PourCable

  override fun onCreate() {
    super.onCreate()
    settings = PebbleSettings(this)
    createChannel()
    // Services launched with startForegroundService must call startForeground soon after starting,
    // so this comes before the other setup.
    startForeground(NOTIFICATION_ID, notification("Connecting"), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)

    pebble = Pebble(this).also { it.start() }
    // Both callbacks run on the cable's handler thread, not the main thread.
    cable = PourCable("https://beer.example", ::onPour, ::onStatus).also { it.start() }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // onCreate runs only once per instance, so a repeated start command does not reconnect; only
    // the test action adds any work.
    if (intent?.action == ACTION_TEST) test()
    // Asks the system to recreate the service if it is killed.
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    cable.stop()
    pebble.stop()
    super.onDestroy()
  }

  private fun onPour(event: JSONObject) {
    // Events for any other house are dropped.
    if (event.optString("house") != settings.house) return
    val tap = event.optString("tap")
    // isNull covers both a missing field and a JSON null, so neither shows up as text.
    val beer = if (event.isNull("beer")) "" else event.optString("beer")
    // Unknown event names are ignored; a poured event without seconds sends 0.0.
    when (event.optString("event")) {
      "started" -> pebble.started(tap, beer)
      "stopped" -> pebble.stopped(tap, beer)
      "poured" -> pebble.poured(tap, beer, event.optDouble("seconds", 0.0))
    }
  }

  // Exercises the whole transmit path without a tap pumping.
  private fun test() {
    // Goes straight to the Pebble, skipping both the cable and the house filter.
    pebble.started("test", "Test pour")
    pebble.poured("test", "Test pour", 3.0)
  }

  private fun onStatus(status: String) {
    val manager = getSystemService(NotificationManager::class.java)
    // Reusing the foreground ID updates the existing notification instead of adding a second one.
    manager.notify(NOTIFICATION_ID, notification(status))
  }

  private fun createChannel() {
    // Minimum importance keeps the ongoing notification out of the way.
    val channel = NotificationChannel(CHANNEL_ID, "Pebble", NotificationManager.IMPORTANCE_MIN)
    channel.description = "Shown while pours are being sent to your Pebble"
    channel.setShowBadge(false)
    getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
  }

  private fun notification(status: String): Notification {
    val open = PendingIntent.getActivity(
      this, 0, Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE
    )
    return Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_pour)
      .setContentTitle("Pours from ${settings.house} on your Pebble")
      .setContentText(status)
      .setContentIntent(open)
      .setOngoing(true)
      .build()
  }

  companion object {
    private const val ACTION_TEST = "au.com.lorlevel.beermonitor.pebble.TEST"
    private const val CHANNEL_ID = "pebble"
    private const val NOTIFICATION_ID = 1

    fun start(context: Context) {
      context.startForegroundService(Intent(context, PourService::class.java))
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, PourService::class.java))
    }

    fun test(context: Context) {
      // If the service isn't running yet, it is created and starts connecting before the test
      // runs.
      context.startForegroundService(
        Intent(context, PourService::class.java).setAction(ACTION_TEST)
      )
    }
  }
}
