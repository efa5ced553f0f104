// Stand-in for the web-navigation library's deep-link annotation (not served here).
package dev.hotwire.navigation.destinations

/** The path configuration's `uri` that opens the annotated destination. */
@Target(AnnotationTarget.CLASS)
annotation class HotwireDestinationDeepLink(val uri: String)
