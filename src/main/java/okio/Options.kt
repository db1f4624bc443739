/*
 * App helpers R8 merged into okio's Options companion (the app's own code under that name): moving
 * to a bottom-bar tab, and the saved-state error the navigation restore raises for a missing key.
 */
package okio

import androidx.navigation.NavHostController
import app.spirit.ui.components.SpiritTab

class Options private constructor() {
    companion object {
        /** Shows [tab]'s screen: one copy of it above the chats list, which stays at the bottom. */
        fun tab(nav: NavHostController, tab: SpiritTab) {
            nav.navigate(tab.route) {
                popUpTo("chats")
                launchSingleTop = true
            }
        }

        fun keyOrValueNotFoundError(key: String): Nothing =
            throw IllegalArgumentException("No valid saved state was found for the key '$key'. It may be missing, null, or not of the expected type.")
    }
}
