// Stand-in for the web-navigation library's destination settings (not served here): only what this
// app calls.
package dev.hotwire.navigation.config

import androidx.fragment.app.Fragment
import dev.hotwire.core.config.Hotwire
import kotlin.reflect.KClass

internal val registeredDestinations = mutableSetOf<KClass<out Fragment>>()
private var defaultDestination: KClass<out Fragment>? = null

/** Opens every location that no registered destination's deep link takes. */
var Hotwire.defaultFragmentDestination: KClass<out Fragment>
    get() = checkNotNull(defaultDestination) { "no default fragment destination" }
    set(value) {
        defaultDestination = value
    }

fun Hotwire.registerFragmentDestinations(vararg destinations: KClass<out Fragment>) {
    registeredDestinations += destinations
}
