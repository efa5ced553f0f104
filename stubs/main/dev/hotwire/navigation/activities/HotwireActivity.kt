// Stand-in for the web-navigation library's activity (not served here): only what this app calls.
package dev.hotwire.navigation.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import dev.hotwire.navigation.navigator.Navigator
import dev.hotwire.navigation.navigator.NavigatorConfiguration

abstract class HotwireActivity : AppCompatActivity() {
    abstract fun navigatorConfigurations(): List<NavigatorConfiguration>

    /** Once the subclass has set its content, each navigator opens its start location in its host. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // A recreated activity gets its pages back from the fragment manager.
        if (savedInstanceState != null) return
        navigatorConfigurations().forEach {
            Navigator(supportFragmentManager, it.navigatorHostId).route(it.startLocation)
        }
    }
}
