/*
 * The my-listings grid's items: the empty state, one cell per listing (a tap marks it for the
 * listing sheet) and the footer with the new-listing button and the shop links.
 */
package app.spirit.ui.screens.services

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.icons.SpiritIconPaths

/** A seller who may still publish is offered the new-listing flow from the empty state. */
@Composable
fun MyListingsEmpty(ui: MyListingsUi, actions: MyListingsActions) = SpiritEmptyState(
    "No listings yet",
    "Add the services you offer.",
    icon = SpiritIconPaths.Store,
    actionLabel = if (ui.suspended) null else "New listing",
    onAction = actions.onNew,
)

/** One listing; a tap puts its id in the sheet state, so the sheet shows that listing. */
@Composable
fun MyListingCell(listing: MyListingUi, sheetListing: MutableState<Any?>) = SpiritListRow(
    listing.title,
    Modifier,
    listOfNotNull(listing.status, listing.price, listing.badge).joinToString(" · "),
    { sheetListing.value = listing.id },
)

@Composable
fun MyListingsFooter(actions: MyListingsActions) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        MarketPrimaryButton("New listing", actions.onNew)
        MarketTextLink("Suggest a service", actions.onRequestCategory)
        MarketTextLink("Rules", actions.onRules)
    }
}
