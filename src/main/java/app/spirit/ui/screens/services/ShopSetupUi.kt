package app.spirit.ui.screens.services

/** Form state for setting up a shop. */
data class ShopSetupUi(
    val handle: String,
    val name: String,
    val bio: String,
    val busy: Boolean,
    val error: String?,
)
