// Stand-in for the web-navigation library's path configuration (not served here): only what this
// app calls.
package dev.hotwire.core.turbo.config

import android.content.Context
import java.net.URI
import org.json.JSONObject

/** Rules of `patterns` (regular expressions found in a location's path) and their `properties`. */
class PathConfiguration(private val rules: List<Rule>) {
    data class Location(val assetFilePath: String)

    class Rule(val patterns: List<Regex>, val properties: Map<String, String>)

    /** The properties of every rule that matches the location's path; a later rule wins. */
    fun properties(location: String): Map<String, String> {
        val path = URI(location).path.orEmpty()
        return rules.filter { rule -> rule.patterns.any { it.containsMatchIn(path) } }
            .fold(emptyMap()) { properties, rule -> properties + rule.properties }
    }

    companion object {
        fun load(context: Context, location: Location): PathConfiguration {
            val json = context.assets.open(location.assetFilePath).bufferedReader().use { it.readText() }
            val rules = JSONObject(json).getJSONArray("rules")
            return PathConfiguration((0 until rules.length()).map { i ->
                val patterns = rules.getJSONObject(i).getJSONArray("patterns")
                val properties = rules.getJSONObject(i).getJSONObject("properties")
                Rule(
                    (0 until patterns.length()).map { Regex(patterns.getString(it)) },
                    properties.keys().asSequence().associateWith { properties.getString(it) }
                )
            })
        }
    }
}
