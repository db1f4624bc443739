/*
 * Describes an update card: title, detail, optional action and progress, and canLater.
 */
package app.spirit.ui.screens.contacts

data class UpdateCardUi(
    val title: String,
    val detail: String,
    val action: String? = null,
    val progress: Float? = null,
    val canLater: Boolean = true,
)
