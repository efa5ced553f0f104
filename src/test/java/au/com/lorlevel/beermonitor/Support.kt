package au.com.lorlevel.beermonitor

import android.os.Looper
import java.time.Duration
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

/** Keys of the watch messages. */
const val EVENT = 10000
const val TAP = 10001
const val BEER = 10002
const val TENTHS = 10003

/**
 * Lets [millis] pass, on the clock too, while the main looper, which delivers broadcasts, runs; stops
 * early when [done] holds, and says whether it held. Robolectric's clock moves only when told to, and
 * the handlers' delayed posts follow that clock.
 */
fun idleUntil(millis: Long, done: () -> Boolean = { false }): Boolean {
    val deadline = System.currentTimeMillis() + millis
    while (!done()) {
        if (System.currentTimeMillis() >= deadline) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    return true
}

/** The value under [key] in a watch message. */
fun JSONArray.value(key: Int): Any =
    (0 until length()).map(::getJSONObject).first { it.getInt("key") == key }.get("value")
