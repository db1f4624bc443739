/*
 * Builds the chat-list ViewModels from a captured Messenger and NodeChain and ignores the
 * CreationExtras argument: selector 0 gives ChatsViewModel, and every other value gives
 * LockedChatsViewModel.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.node.NodeChain
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import app.spirit.messenger.data.Messenger

class SpiritAppLambda44(val messenger: Messenger, val chain: NodeChain?, val classId: Byte) : Function1<CreationExtras, ViewModel?> {
    override fun invoke(p1: CreationExtras): ViewModel {
        val messenger = this.messenger
        val chain = this.chain
        when (classId.toInt()) {
            0 -> {
                // The same Messenger fills three of the constructor's parameters.
                return ChatsViewModel(messenger, messenger, chain, messenger)
            }
            else -> {
                return LockedChatsViewModel(messenger, chain!!)
            }
        }
    }
}
