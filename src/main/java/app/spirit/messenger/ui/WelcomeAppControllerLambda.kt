/*
 * A no-argument callback that opens one place of the services area on the nav controller, chosen
 * by kind: 24 selling, 25 orders, 26 the seller dashboard, 27 disputes, and 28 (or any other
 * kind) the market's rules.
 */
package app.spirit.messenger.ui

import androidx.navigation.NavHostController

class WelcomeAppControllerLambda(private val controller: NavHostController, private val kind: Int) : () -> Unit {
    override fun invoke() {
        controller.navigate(
            when (kind) {
                24 -> "services/sell"
                25 -> "services/orders"
                26 -> "services/dashboard"
                27 -> "services/disputes"
                else -> "services/rules"
            }
        )
    }
}
