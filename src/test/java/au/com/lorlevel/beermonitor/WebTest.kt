/*
 * Drives MainActivity in Robolectric and checks the page in the main navigator host: its web view,
 * user agent and toolbar entries, how pushed and modal pages lose the entries, and how the root's
 * bottom padding follows window insets. Each route commits a fragment transaction that runs later,
 * so every navigation step is followed by idling the main looper before anything is read.
 */
package au.com.lorlevel.beermonitor

import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.allViews
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly set-up activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Looked up on every call because each route replaces the fragment in the host, so a kept
     * reference would still point at the earlier page.
     */
    private fun page() = activity.supportFragmentManager.findFragmentById(R.id.main_navigator_host) as WebFragment

    private fun entries() = page().toolbarForNavigation()!!.menu.let { menu -> (0 until menu.size()).map { menu.getItem(it).title.toString() } }

    @Test
    fun opensTheSiteInAWebFragmentWithHistoryAndPebble() {
        val webView = page().requireView().allViews.filterIsInstance<WebView>().single()
        assertEquals("https://beer.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.startsWith("Beer Monitor Android;"))
        assertEquals(listOf("History", "Pebble"), entries())
    }

    @Test
    fun historyIsPushedWithoutEntriesAndBackReturns() {
        // The History menu action pushes a new page, whose toolbar the next assertions read.
        page().toolbarForNavigation()!!.menu.performIdentifierAction(R.id.history, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://beer.example/history", page().location)
        assertEquals(emptyList<String>(), entries())

        // Back pops the transaction that the history route put on the back stack, which brings the
        // first page back.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://beer.example", page().location)
    }

    @Test
    fun aModalPageGetsNoEntries() {
        page().navigator.route("https://beer.example/taps/new")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page().isModal)
        assertEquals(emptyList<String>(), entries())
    }

    @Test
    fun theBottomPaddingIsTheLargerOfTheNavigationBarAndTheKeyboard() {
        val root = activity.findViewById<View>(R.id.root)
        // Applies insets that set only the navigation bar and keyboard bottoms, then reads the
        // padding the root took: bar 48 with keyboard 900 gives 900, and bar 48 with keyboard 0
        // gives 48.
        fun padding(bar: Int, keyboard: Int): Int {
            val insets = WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, bar))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboard))
                .build()
            ViewCompat.dispatchApplyWindowInsets(root, insets)
            return root.paddingBottom
        }
        assertEquals(900, padding(bar = 48, keyboard = 900))
        assertEquals(48, padding(bar = 48, keyboard = 0))
    }
}
