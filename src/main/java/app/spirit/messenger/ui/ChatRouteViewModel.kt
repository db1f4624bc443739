/*
 * Makes the conversation view model of one chat: attachments work when the messenger has an
 * attachment service; the chat PIN goes through the chat-lock manager; with the phone's Spirit Mode
 * keys the model gets Spirit Mode, its chat driver (ChatRouteLambda21's driver branch, on the
 * model's scope) and Protected Media v2.
 */
package app.spirit.messenger.ui

import android.content.Context
import androidx.compose.ui.node.NodeChain
import androidx.navigation.NavBackStackEntry
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.spiritmode.SpiritChatDriver
import kotlinx.coroutines.CoroutineScope

internal fun createChatViewModel(
    id: String,
    messenger: Messenger,
    chain: NodeChain?,
    keys: KeyringPhoneKeys?,
    context: Context,
    entry: NavBackStackEntry,
): ConversationViewModel {
    val spirit = if (keys != null) messenger else null
    val driver: ((CoroutineScope) -> SpiritChatDriver)? =
        if (keys != null) { scope -> ChatRouteLambda21(context, entry, keys, messenger)(scope) as SpiritChatDriver } else null
    return ConversationViewModel(id, messenger, messenger.attachmentService != null, chain, spirit, driver, spirit, messenger)
}
