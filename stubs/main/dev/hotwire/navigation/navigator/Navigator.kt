// Stand-in for the web-navigation library's navigator (not served here): only what this app calls.
package dev.hotwire.navigation.navigator

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import dev.hotwire.core.config.Hotwire
import dev.hotwire.navigation.config.defaultFragmentDestination
import dev.hotwire.navigation.config.registeredDestinations
import dev.hotwire.navigation.destinations.HotwireDestinationDeepLink
import dev.hotwire.navigation.fragments.HotwireWebFragment

data class NavigatorConfiguration(val name: String, val startLocation: String, val navigatorHostId: Int)

/** Shows locations in the container [hostId], each pushed so that Back returns to the page before. */
class Navigator(private val fragmentManager: FragmentManager, private val hostId: Int) {
    fun route(location: String) {
        val properties = Hotwire.pathConfiguration.properties(location)
        val destination = properties["uri"]?.let { uri ->
            registeredDestinations.firstOrNull { it.java.getAnnotation(HotwireDestinationDeepLink::class.java)?.uri == uri }
        } ?: Hotwire.defaultFragmentDestination
        Hotwire.config.logger.debug("route $location to ${destination.java.simpleName}")

        val fragment = destination.java.getDeclaredConstructor().newInstance()
        fragment.arguments = bundleOf(
            HotwireWebFragment.LOCATION to location,
            HotwireWebFragment.MODAL to (properties["context"] == "modal")
        )
        val transaction = fragmentManager.beginTransaction().replace(hostId, fragment)
        // The first page has nothing to go back to.
        if (fragmentManager.findFragmentById(hostId) != null) transaction.addToBackStack(location)
        transaction.commit()
    }
}
