/*
 * Picks a destination by reading the current value of a Compose state at the moment of the tap, so
 * each route reflects the latest screen state rather than the value when the action was built.
 * Each selector expects a different state type: ProfileUiState, ListingDetailUi or
 * ServicesHomeState. A state of the wrong type fails the cast.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import app.spirit.ui.screens.conversation.ProfileUiState
import app.spirit.ui.screens.services.ListingDetailUi
import app.spirit.ui.screens.services.ServicesHomeState

/**
 * Navigates to a route chosen from the current screen state.
 *
 * @property controller Navigation controller receiving the route navigation command.
 *
 * @property state State the route is chosen from.
 *
 * @property classId Selects the route.
 */
class ServicesRouteAction(private val controller: NavHostController, private val state: MutableState<*>, private val classId: Byte) : Function0<Unit> {
    /**
     * This constructor fixes selector 1, the listing provider route.
     */
    constructor(state: MutableState<*>, controller: NavHostController) : this(controller, state, 1)

    /**
     * 0: opens backup setup when a backup action is offered.
     *
     * 1: opens the provider page of the shown listing, if any.
     *
     * Otherwise: opens the new-listing editor when the user has a shop, else the shop setup.
     */
    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                if ((state.value as ProfileUiState).backupAction != null) {
                    controller.navigate("backup/enable")
                }
            }
            1 -> {
                val listingDetailUi = state.value as ListingDetailUi?
                if (listingDetailUi != null) {
                    // For example, a listing with shopId 42 navigates to services/provider/42.
                    controller.navigate("services/provider/" + listingDetailUi.shopId)
                }
            }
            else -> controller.navigate(if (!(state.value as ServicesHomeState).hasShop) "services/shop" else "services/edit/new")
        }
    }
}
