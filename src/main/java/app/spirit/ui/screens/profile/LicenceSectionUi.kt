/*
 * Holds a titled group of licence fact rows, kept in list order.
 */
package app.spirit.ui.screens.profile

data class LicenceSectionUi(
    val title: String,
    val rows: List<LicenceFactUi>,
)
