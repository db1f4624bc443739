/*
 * Builds a ChatLockStatus snapshot from the manager's key store, messenger and session.
 */
package app.spirit.messenger.data

import androidx.compose.ui.node.NodeChain

internal suspend fun chatLockManagerStatus(manager: NodeChain): ChatLockStatus {
    val messenger = manager.messenger
    val pinSet = manager.keys.exists()
    val hidden = manager.hidden
    val duress = messenger.lockedChatCount()
    val open = manager.session.isOpen()
    // The argument order must match the ChatLockStatus constructor's parameters.
    return ChatLockStatus(duress, pinSet, hidden, open)
}
