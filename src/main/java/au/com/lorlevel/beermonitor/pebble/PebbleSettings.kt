package au.com.lorlevel.beermonitor.pebble

import android.content.Context
import android.content.SharedPreferences

/**
 * Whether pours go to the watch, and which house's taps they come from. Defaults off.
 */
class PebbleSettings(context: Context) {
    /**
     * Everything is stored in a private preferences file named "pebble".
     */
    private val prefs = context.getSharedPreferences("pebble", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean(ENABLED, false)
        set(value) = prefs.edit().putBoolean(ENABLED, value).apply()

    var house: String
        get() = prefs.getString(HOUSE, DEFAULT_HOUSE) ?: DEFAULT_HOUSE
        set(value) = prefs.edit().putString(HOUSE, value.trim()).apply()

    companion object {
        const val DEFAULT_HOUSE = "harbour"
        private const val ENABLED = "enabled"
        private const val HOUSE = "house"
    }
}
