package au.com.lorlevel.beermonitor

import android.os.Bundle
import android.view.View
import au.com.lorlevel.beermonitor.pebble.PebbleDialog
import dev.hotwire.navigation.destinations.HotwireDestinationDeepLink
import dev.hotwire.navigation.fragments.HotwireWebFragment
import java.net.URI

@HotwireDestinationDeepLink(uri = "hotwire://fragment/web")
class WebFragment : HotwireWebFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        offerTheHistoryInTheToolbar()
    }

    /**
     * Adds the history and Pebble entries to the toolbar of every non-modal page except the
     * history page itself. History is pushed with `route`, so it can be backed out of.
     */
    private fun offerTheHistoryInTheToolbar() {
        // Modal screens get no history or Pebble menu.
        if (isModal) return
        // No link to the history page on the history page.
        if (location.endsWith(HISTORY_PATH)) return

        val toolbar = toolbarForNavigation() ?: return
        // The menu is cleared before inflating, so the entries do not double up when the view is
        // created again.
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.web)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.history -> {
                    navigator.route(historyUrl())
                    true
                }
                R.id.pebble -> {
                    PebbleDialog.show(requireActivity())
                    true
                }
                else -> false
            }
        }
    }

    private fun historyUrl(): String {
        val current = URI(location)
        return URI(current.scheme, current.authority, HISTORY_PATH, null, null).toString()
    }

    companion object {
        private const val HISTORY_PATH = "/history"
    }
}
