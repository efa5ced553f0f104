// Stand-in for the web-navigation library's logging (not served here): only what this app calls.
package dev.hotwire.core.logging

import android.util.Log

enum class HotwireLogLevel { NONE, DEBUG }

class HotwireLogger {
    var logLevel = HotwireLogLevel.DEBUG

    fun debug(message: String) {
        if (logLevel >= HotwireLogLevel.DEBUG) Log.d("Hotwire", message)
    }
}
