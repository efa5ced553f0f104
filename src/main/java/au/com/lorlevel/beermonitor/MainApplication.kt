/*
 * Sets up Hotwire once at app start. WebFragment is both the default destination and the only
 * registered one. Web view debugging and framework logging are off, requests carry the app's user
 * agent prefix, and path rules are read from a bundled JSON asset.
 */
package au.com.lorlevel.beermonitor

import android.app.Application
import dev.hotwire.core.config.Hotwire
import dev.hotwire.core.logging.HotwireLogLevel
import dev.hotwire.core.turbo.config.PathConfiguration
import dev.hotwire.navigation.config.defaultFragmentDestination
import dev.hotwire.navigation.config.registerFragmentDestinations

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        Hotwire.apply {
            defaultFragmentDestination = WebFragment::class
            registerFragmentDestinations(
                WebFragment::class
            )

            config.apply {
                webViewDebuggingEnabled = false
                applicationUserAgentPrefix = "Beer Monitor Android;"
                logger.logLevel = HotwireLogLevel.NONE
            }

            // Only an asset path is given, so the rules come from the app package.
            loadPathConfiguration(
                context = this@MainApplication,
                location = PathConfiguration.Location(
                    assetFilePath = "json/path-configuration.json"
                )
            )
        }
    }
}
