/*
 * The app's packaged open-source notices (OpenSourceLicencesLambda0.NOTICES), parsed: a JSON
 * object whose "components" list names each component (id, name, version, licence, optional
 * copyright, source, and "texts": the titled licence texts it ships, as {"title", "text"} pairs
 * whose text is a key of the top-level "texts" object, which holds each licence text once).
 */
package app.spirit.messenger.ui

import app.spirit.identity.Json

class OpenSourceNotices(val components: List<Component>, val texts: Map<String, String>) {

    class Component(
        val id: String,
        val name: String,
        val version: String,
        val licence: String,
        val copyright: String?,
        val source: String,
        /** Title and text key of each licence text. */
        val texts: List<Pair<String, String>>,
    )

    companion object {
        /** Paragraph breaks of a licence text: one or more blank lines. */
        val BLANK_LINE = Regex("\\n(?:[ \\t]*\\n)+")

        /** A line that starts a list item ("-", "*", "1." or "(a)"). */
        val LIST_ITEM = Regex("^\\s*(?:[-*•]|\\d+[.)]|\\([a-z0-9]+\\))\\s")

        fun parse(text: String): OpenSourceNotices {
            val root = Json.parse(text) as Map<*, *>
            val components = (root["components"] as List<*>).map { entry ->
                val c = entry as Map<*, *>
                Component(
                    id = c["id"] as String,
                    name = c["name"] as String,
                    version = c["version"] as String,
                    licence = c["licence"] as String,
                    copyright = c["copyright"] as String?,
                    source = c["source"] as String,
                    texts = ((c["texts"] as List<*>?) ?: emptyList<Any?>()).map { t ->
                        val pair = t as Map<*, *>
                        (pair["title"] as String) to (pair["text"] as String)
                    },
                )
            }
            val texts = ((root["texts"] as Map<*, *>?) ?: emptyMap<Any?, Any?>()).entries
                .associate { (key, value) -> key as String to value as String }
            return OpenSourceNotices(components, texts)
        }
    }
}
