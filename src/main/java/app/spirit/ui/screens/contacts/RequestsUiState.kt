/*
 * Holds the request items with busyId, nullable muted, confirmingDeclineAll and confirmingSpam.
 */
package app.spirit.ui.screens.contacts

data class RequestsUiState(
    val items: List<RequestUi>,
    val busyId: String?,
    val muted: Boolean?,
    val confirmingDeclineAll: Boolean,
    val confirmingSpam: String?,
)
