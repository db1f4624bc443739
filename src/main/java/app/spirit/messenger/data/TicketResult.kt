/*
 * Outcomes of a ticket request; Ready overrides toString so its ticket string is left out of
 * printed output.
 */
package app.spirit.messenger.data

sealed interface TicketResult {
    data class Ready(val ticket: String) : TicketResult {
        override fun toString(): String = "TicketResult.Ready(redacted)"
    }
    data object Expired : TicketResult
    data class WrongCode(val attemptsLeft: Int) : TicketResult
    data class Failed(val message: String) : TicketResult
}
