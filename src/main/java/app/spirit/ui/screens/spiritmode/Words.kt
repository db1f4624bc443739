package app.spirit.ui.screens.spiritmode

/** One explainer's copy and decorative art, grouped so the screen stays tidy. */
internal data class Words(
    val title: String,
    val body: String,
    val icon: List<String>,
)
