package app.spirit.ui.screens.services

/**
 * The category request sheet: the fields a buyer fills in to suggest a
 * category, and whether the request is in progress, sent or failed.
 */
data class CategoryRequestUi(
    val name: String,
    val description: String,
    val expected: String,
    val reason: String,
    val busy: Boolean,
    val sent: Boolean,
    val error: String?,
)
