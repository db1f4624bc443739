/*
 * Holds a search query, its change callback, a modifier and a placeholder, and draws
 * SpiritSearchBar from them whenever invoked as composable content.
 */
package app.spirit.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class SpiritSearchBarContent(
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val modifier: Modifier,
    private val placeholder: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SpiritSearchBar(query, onQueryChange, modifier, placeholder)
    }
}
