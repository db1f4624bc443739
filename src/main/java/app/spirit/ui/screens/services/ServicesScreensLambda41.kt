/*
 * Draws one of two cells of the services home grid, picked by the classId fixed at construction,
 * reading from ServicesHomeState and reporting taps through ServicesHomeActions. It keeps no state
 * of its own, so every recomposition rereads state.recent and state.recentOn. The chip list and
 * the switch therefore follow whatever the state owner writes back after an action. The
 * LazyGridItemScope argument is not used.
 */
package app.spirit.ui.screens.services

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritToggle
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

// Grid item of the services home: classId 0 lists the recent searches, any other id shows the recent-search setting.
internal class ServicesScreensLambda41(
    private val state: ServicesHomeState,
    private val actions: ServicesHomeActions,
    private val classId: Int
) : @Composable (LazyGridItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        when (classId) {
            0 -> {
                Column {
                    MarketSectionLabel("Recent searches (on this phone only)")
                    // Each recent term is paired with itself, so the chip label and the value
                    // handed back on tap are the same string. With selected set to null, no chip
                    // is marked.
                    ChipRow(
                        ArrayList(state.recent.map { it to it }),
                        null,
                        onSelect = { actions.onRecent(it as String) }
                    )
                    // The link is drawn unconditionally, even when state.recent is empty. The list
                    // here only changes once actions.onClearRecent leads to a new state.
                    MarketTextLink("Clear recent searches", actions.onClearRecent, Modifier.padding(horizontal = 12.dp))
                }
            }
            else -> {
                // Spans the full cell width, with an 8dp gap above the caption.
                Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    BasicText(
                        text = "Your exact search terms are processed on your phone. Spirit sees which broad groups of services your phone downloads, not what you type.",
                        style = style(SpiritTypeScale.caption, SpiritColors.textTertiary),
                        modifier = Modifier.padding(horizontal = 12.dp)
                    )
                    // The row is at least 48dp tall, and its children are centred vertically so
                    // the label lines up with the toggle.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the label all the width the toggle leaves free, so long
                        // text wraps instead of pushing the toggle out of the row.
                        BasicText(
                            "Remember recent searches (this phone only)",
                            style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                            modifier = Modifier.weight(1.0f)
                        )
                        // The switch position comes from state.recentOn on every recomposition,
                        // and flips are passed to actions.onRecentOn.
                        SpiritToggle(
                            state.recentOn,
                            actions.onRecentOn,
                            "Remember recent searches"
                        )
                    }
                }
            }
        }
    }
}
