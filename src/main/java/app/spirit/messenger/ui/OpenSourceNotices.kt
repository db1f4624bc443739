/*
 * The open-source notices the licence screens show: each component with its facts and the licence
 * texts it names, and the texts themselves by key. BLANK_LINE splits a text into paragraphs and
 * LIST_ITEM tells list lines, which keep their breaks, from hard-wrapped prose.
 */
package app.spirit.messenger.ui

data class OpenSourceNotices(
    val components: List<Component>,
    val texts: Map<String, String>,
) {
    /** One component: [texts] pairs a section title with the key of its licence text. */
    data class Component(
        val id: String,
        val name: String,
        val version: String,
        val licence: String,
        val copyright: String?,
        val source: String,
        val texts: List<Pair<String, String>>,
    )

    companion object {
        /** One or more empty (or blank) lines between paragraphs. */
        val BLANK_LINE = Regex("\\n[ \\t]*\\n\\s*")

        /** A line that starts a list item: a bullet, or a number or letter with "." or ")". */
        val LIST_ITEM = Regex("^\\s*([-*\u2022]|\\(?[0-9a-zA-Z]{1,3}[.)])\\s")
    }
}
