package app.spirit.ui.screens.profile

/** The loaded document with its facts and text passages. */
data class LicenceDetailUi(
    val loading: Boolean = true,
    val name: String = "",
    val facts: List<LicenceFactUi> = emptyList(),
    val texts: List<LicenceTextUi> = emptyList(),
    val error: String? = null,
) {
    companion object
}
