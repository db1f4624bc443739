/*
 * Draws a wrapping row of pill-shaped single-choice options, one per value–label pair. The entry
 * whose value equals selected is highlighted, and taps are reported through onSelect. Each item
 * keeps its click handler and semantics block in composer slots, so recomposition reuses them
 * until the callback, the value or the selection state changes.
 */
package app.spirit.ui.screens.conversation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

internal class ProtectedMediaLambda16(
    private val items: List<Pair<Int, String>>,
    private val selected: Int,
    private val onSelect: (Int) -> Unit,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        // The body runs unless (changed and 17) equals exactly 16; otherwise the group is skipped.
        // For example, changed = 16 gives 16 and skips, while changed = 17 gives 17 and runs.
        if (composer.shouldExecute(changed and 1, (changed and 17) != 16)) {
            items.forEach { (v, label) ->
                val on = v == selected
                // RoundedCornerShape clamps the 999.dp radius to half the box size, so a 48dp-tall
                // option gets fully rounded 24dp ends.
                val shape = RoundedCornerShape(999.dp)
                // Click handler is remembered per callback and choice value.
                val clickChanged = composer.changed(onSelect) or composer.changed(v)
                // Remembered slots are read by position, so each item must always read the click
                // slot before the semantics slot, in the same order.
                var onClick = composer.rememberedValue()
                // Composer.Empty marks a slot never written, as on first composition, so the
                // handler is always created at least once.
                if (clickChanged || onClick === Composer.Empty) {
                    // The handler reports this item's value to onSelect. It is cast to () -> Unit
                    // when attached to clickable.
                    onClick = { onSelect(v) }
                    composer.updateRememberedValue(onClick)
                }
                // Semantics block is remembered per selection state.
                val onChanged = composer.changed(on)
                var properties = composer.rememberedValue()
                if (onChanged || properties === Composer.Empty) {
                    // It is cast to a SemanticsPropertyReceiver block below, and it is rebuilt
                    // only when this item's selected flag flips.
                    val selectedBlock: SemanticsPropertyReceiver.() -> Unit = { selected = on }
                    properties = selectedBlock
                    composer.updateRememberedValue(properties)
                }
                Box(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .clip(shape)
                        .background(if (on) SpiritColors.blueTint else SpiritColors.surfaceWhite)
                        .border(
                            1.dp,
                            if (on) SpiritColors.bluePrimary else SpiritColors.borderSoft,
                            shape,
                        )
                        .clickable(role = Role.RadioButton, onClick = onClick as () -> Unit)
                        .semantics(mergeDescendants = false, properties = properties as SemanticsPropertyReceiver.() -> Unit)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The unselected style starts from bodySmall with textSecondary, then
                    // overrides the color to textPrimary. Only the type scale differs from the
                    // selected state.
                    BasicText(
                        text = label,
                        style = if (on) SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary) else
                            SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary).copy(color = SpiritColors.textPrimary),
                    )
                }
            }
        } else composer.skipToGroupEnd()
    }
}
