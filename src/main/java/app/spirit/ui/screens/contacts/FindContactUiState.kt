/*
 * Holds the find-contact form: the typed username and invite, searching and sending flags, and the
 * outcome.
 */
package app.spirit.ui.screens.contacts

data class FindContactUiState(
    val username: String,
    val invite: String,
    val searching: Boolean,
    val sending: Boolean,
    val result: FoundContactUi?,
    val notFound: Boolean,
    val error: String?,
)
