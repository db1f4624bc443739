/*
 * Captures every argument of one SpiritListRow call and replays them, unchanged and in the same
 * order, whenever it is invoked as composable content.
 */
package app.spirit.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class SpiritListRowContent(
    private val text: String,
    private val modifier: Modifier,
    private val subtitle: String?,
    private val onClick: (() -> Unit)?,
    private val leading: (@Composable () -> Unit)?,
    private val trailing: (@Composable () -> Unit)?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SpiritListRow(text, modifier, subtitle, onClick, leading, trailing)
    }
}
