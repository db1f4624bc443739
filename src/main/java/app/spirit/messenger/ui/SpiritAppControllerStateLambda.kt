/*
 * "Sell something" on the services home: without a shop it opens the shop set-up, with one it
 * starts a new listing. The services state is read when the callback runs, not when it is built.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import app.spirit.ui.screens.services.ServicesHomeState

class SpiritAppControllerStateLambda(
    private val controller: NavHostController,
    private val state: State<*>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        val hasShop = (state.value as ServicesHomeState).hasShop
        controller.navigate(if (!hasShop) "services/shop" else "services/edit/new")
    }
}
