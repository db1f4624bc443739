/*
 * Immutable screen state: the typed text, a busy flag and an optional error.
 */
package app.spirit.ui.screens.services

data class AskUi(val text: String, val busy: Boolean, val error: String?)
