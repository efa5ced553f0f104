package au.com.lorlevel.beermonitor

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import dev.hotwire.navigation.activities.HotwireActivity
import dev.hotwire.navigation.navigator.NavigatorConfiguration

class MainActivity : HotwireActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Draw behind the system bars and handle the insets ourselves.
        enableEdgeToEdge()

        // Edge-to-edge is turned on before the activity's own setup and before any content is set.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        keepContentAboveTheSystemBars()
    }

    /**
     * Pads the bottom of the root view so nothing is drawn under the navigation bar or the
     * keyboard.
     */
    private fun keepContentAboveTheSystemBars() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root)) { view, insets ->
            // Whichever is taller, the navigation bar or the keyboard, sets the bottom padding.
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The keyboard inset is measured from the bottom of the screen and already covers the
            // navigation bar, so the larger of the two is used rather than their sum. For example,
            // a 48 px bar and a 900 px keyboard give 900, not 948.
            val gap = maxOf(systemBars.bottom, keyboard.bottom)
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, gap)
            // Handed on rather than consumed.
            insets
        }
    }

    /**
     * There is one navigator, named "main". It opens at the start location inside
     * main_navigator_host.
     */
    override fun navigatorConfigurations() = listOf(
        NavigatorConfiguration(
            name = "main",
            startLocation = "https://beer.example",
            navigatorHostId = R.id.main_navigator_host
        )
    )
}
