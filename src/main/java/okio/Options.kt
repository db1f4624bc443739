/*
 * App helpers R8 merged into okio's Options companion (the app's own code under that name): moving
 * to a bottom-bar tab, the text a chat PIN attempt shows, and the saved-state error the navigation
 * restore raises for a missing key.
 */
package okio

import androidx.navigation.NavHostController
import app.spirit.messenger.data.ChatPinResult
import app.spirit.messenger.data.`ChatPinResult$Damaged`
import app.spirit.messenger.data.`ChatPinResult$Destroyed`
import app.spirit.messenger.data.`ChatPinResult$NoLock`
import app.spirit.messenger.data.`ChatPinResult$Wait`
import app.spirit.messenger.data.`ChatPinResult$Wrong`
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

        /** What the chat PIN prompt says after [result]; null once the chats are open. */
        fun chatPinErrorText(result: ChatPinResult): String? = when (result) {
            is `ChatPinResult$Wrong` ->
                if (result.attemptsLeft in 1..3) "Wrong chat PIN. ${result.attemptsLeft} tries left before the locked chats are deleted."
                else "Wrong chat PIN."
            is `ChatPinResult$Wait` -> "Too many wrong PINs. Try again in ${(result.waitMs + 999) / 1000} seconds."
            is `ChatPinResult$Destroyed` -> "Too many wrong PINs. The locked chats were deleted."
            is `ChatPinResult$Damaged` -> "The chat lock can't be opened on this phone."
            is `ChatPinResult$NoLock` -> "No chat PIN is set."
            else -> null
        }

        fun keyOrValueNotFoundError(key: String): Nothing =
            throw IllegalArgumentException("No valid saved state was found for the key '$key'. It may be missing, null, or not of the expected type.")
    }
}
