/*
 * Holds one market menu entry: its label, optional icon, click action, count and selection.
 */
package app.spirit.ui.screens.services

internal data class MarketMenuItem(
    val label: String,
    val icon: List<String>?,
    val onClick: () -> Unit,
    val count: Int = 0,
    val selected: Boolean = false,
)
