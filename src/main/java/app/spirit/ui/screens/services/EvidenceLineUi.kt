/*
 * One evidence line: its text, a time string and an outgoing flag.
 */
package app.spirit.ui.screens.services

data class EvidenceLineUi(val id: String, val text: String, val outgoing: Boolean, val time: String)
