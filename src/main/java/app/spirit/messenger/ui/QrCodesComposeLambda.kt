/*
 * Builds a composable slot with a close icon button; clicking it reports an empty query to clear
 * the search.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.Composable
import app.spirit.ui.components.SpiritIconButton
import app.spirit.ui.icons.SpiritIconPaths

internal fun clearSearchIcon(onQueryChange: (String) -> Unit): @Composable () -> Unit =
    {
        SpiritIconButton(SpiritIconPaths.Close, "Clear search", { onQueryChange("") })
    }
