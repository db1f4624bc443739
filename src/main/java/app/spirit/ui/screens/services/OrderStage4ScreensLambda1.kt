/*
 * Returns the seller dashboard body as a ColumnScope lambda that the caller runs inside its own
 * Column, which is why the receiver is ColumnScope: weight(1f) needs a parent column to share
 * height with. The body reads one SellerDashboardUi snapshot and reports row taps through onOpen.
 * Everything scrolls together as one column, with sections in a fixed order: earnings, rating,
 * then open orders.
 */
package app.spirit.ui.screens.services

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.icons.SpiritIconPaths

/**
 * Seller dashboard body: the dashboard scrolls as ONE column with its rows as plain children.
 */
internal fun sellerDashboardContent(
    ui: SellerDashboardUi,
    onOpen: (DashboardRowUi) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
        // The error notice is drawn before the loading check, so it shows in both the loading and
        // loaded states.
        ui.error?.let { SpiritNotice(it, Modifier.padding(horizontal = 8.dp, vertical = 8.dp), tone = SpiritNoticeTone.Caution) }
        // While loading, the earnings, rating and orders sections are all hidden, and the
        // placeholders take their place.
        if (ui.loading) MarketPlaceholders(3)
        else {
            ui.earnings?.let { e ->
                MarketSectionLabel("Earnings")
                MarketRows {
                    // Each earnings line appears only when its text is non-empty; when all three
                    // are empty, the explanatory row takes their place, so the block is never
                    // blank.
                    if (e.pending.isNotEmpty()) KeyLine("To release", e.pending)
                    if (e.reserved.isNotEmpty()) KeyLine("In transit", e.reserved)
                    if (e.available.isNotEmpty()) KeyLine("Cleared", e.available)
                    if (e.pending.isEmpty() && e.reserved.isEmpty() && e.available.isEmpty())
                        SpiritListRow("Nothing earned yet", Modifier, "Your Listings stock shops; jobs priced in crypto settle on job confirmation.")
                }
            }
            // The rating section is skipped when no average is present, whatever ratingCount
            // holds.
            ui.ratingAverage?.let {
                MarketSectionLabel("Your rating")
                RatingLine(it, ui.ratingCount, Modifier.padding(horizontal = 12.dp))
            }
            MarketSectionLabel("Open orders")
            if (ui.open.isEmpty()) {
                SpiritEmptyState(
                    "Nothing waiting",
                    "New and open orders appear here, the most urgent first.",
                    icon = SpiritIconPaths.Store,
                )
            } else MarketRows {
                // Dividers go only between rows, since index 0 gets none, so three orders give two
                // dividers.
                ui.open.forEachIndexed { i, o ->
                    if (i > 0) SpiritDivider()
                    // The subtitle joins the non-null alias, status and deadline with a middle
                    // dot; with a null alias it reads "status · deadline".
                    SpiritListRow(
                        o.title, Modifier,
                        listOfNotNull(o.alias, o.status, o.deadline).joinToString(" · "),
                        onClick = { onOpen(o) },
                    )
                }
            }
        }
    }
}
