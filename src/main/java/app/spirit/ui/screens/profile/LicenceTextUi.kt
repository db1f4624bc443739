package app.spirit.ui.screens.profile

/** A titled passage of free text. */
data class LicenceTextUi(
    val title: String,
    val paragraphs: List<String>,
)
