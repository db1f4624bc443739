/*
 * Holds the problem-report form state: reasons, chosen messages, a free-text statement, attached
 * files, and busy, error and sent flags.
 */
package app.spirit.ui.screens.services

data class ProblemReportUi(
    val evidence: Boolean = false,
    val reasons: List<Pair<String, String>> = emptyList(),
    val selected: String? = null,
    val messages: List<String> = emptyList(),
    val chosen: Set<String> = emptySet(),
    val statement: String = "",
    val files: List<String> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val sent: Boolean = false,
    /** Why the last picked file couldn't be attached, if it couldn't. */
    val pickFail: String? = null,
)
