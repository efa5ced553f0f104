// Stand-in for the web-navigation library's Hotwire (not served here): only what this app calls.
package dev.hotwire.core.config

import android.content.Context
import dev.hotwire.core.logging.HotwireLogger
import dev.hotwire.core.turbo.config.PathConfiguration

object Hotwire {
    val config = HotwireConfig()

    /** Says which destination, and in which context, each location opens. */
    internal var pathConfiguration = PathConfiguration(emptyList())
        private set

    fun loadPathConfiguration(context: Context, location: PathConfiguration.Location) {
        pathConfiguration = PathConfiguration.load(context, location)
    }
}

class HotwireConfig {
    /** Applied to WebView contents debugging when a web page is shown. */
    var webViewDebuggingEnabled = false

    /** Put before the web view's own user agent. */
    var applicationUserAgentPrefix: String? = null

    val logger = HotwireLogger()
}
