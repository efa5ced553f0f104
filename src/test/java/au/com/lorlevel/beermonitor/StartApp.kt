package au.com.lorlevel.beermonitor

import android.webkit.WebView
import androidx.core.view.allViews
import androidx.fragment.app.FragmentActivity
import dev.hotwire.navigation.fragments.HotwireWebFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, kept out of the test run by its name: starts the app in Robolectric
 * as a phone does, from the manifest's launcher activity, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(launch.component!!.className).asSubclass(FragmentActivity::class.java)
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        val page = activity.supportFragmentManager.fragments.single() as HotwireWebFragment
        val webView = page.requireView().allViews.filterIsInstance<WebView>().single()
        val menu = page.toolbarForNavigation()!!.menu
        println("${app.javaClass.simpleName} started ${activity.javaClass.simpleName}")
        println("Screen: ${page.javaClass.simpleName} showing ${shadowOf(webView).lastLoadedUrl}")
        println("Toolbar: ${(0 until menu.size()).joinToString { menu.getItem(it).title.toString() }}")
    }
}
