/*
 * Renders either the add button for a seller's listings or the empty-listing placeholder, both
 * driven by MyListingsUi and both sending creation to actions.onNew. While ui.suspended is set,
 * neither one offers a way to create a listing.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.Composable

import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritFilledIconButton
import app.spirit.ui.icons.SpiritIconPaths

// classId 0 is the toolbar action of my listings, any other id the empty state of the listing grid.
internal class ServicesScreensLambda48(
    private val ui: MyListingsUi,
    private val actions: MyListingsActions,
    private val classId: Int
) : @Composable (Any) -> Unit {

    @Composable
    override fun invoke(scope: Any) {
        when (classId) {
            0 -> {
                // A suspended account gets no button at all, not a disabled one.
                if (!ui.suspended) {
                    SpiritFilledIconButton(SpiritIconPaths.Plus, "New listing", actions.onNew, null)
                }
            }
            else -> {
                // When suspended, actionLabel is null, so no action text is offered even though
                // onNew is still passed.
                SpiritEmptyState(
                    "No listings yet",
                    "Add your first service. It is published once Spirit has reviewed it.",
                    icon = SpiritIconPaths.Store,
                    actionLabel = if (ui.suspended) null else "New listing",
                    onAction = actions.onNew
                )
            }
        }
    }
}
