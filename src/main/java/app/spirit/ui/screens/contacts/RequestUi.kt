/*
 * Identifies one contact request by its id, with a username and a kind.
 */
package app.spirit.ui.screens.contacts

data class RequestUi(
    val requestId: String,
    val username: String,
    val kind: RequestKind,
)
