/*
 * Immutable snapshot of a report form: reasons, chosen reason, note, send progress.
 */
package app.spirit.ui.screens.services

data class ReportUi(val reasons: List<Pair<String, String>>, val selected: String?, val note: String, val noteMax: Int, val sending: Boolean, val sent: Boolean, val error: String?)
