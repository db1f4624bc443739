/*
 * Replays a fixed count and modifier into SpiritBadge each time this composable content is
 * invoked.
 */
package app.spirit.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class SpiritBadgeContent(
    private val count: Int,
    private val modifier: Modifier,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SpiritBadge(count, modifier)
    }
}
