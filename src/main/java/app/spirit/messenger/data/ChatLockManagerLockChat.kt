/*
 * Guards locking and unlocking a contact's chat: locking needs a stored PIN, unlocking needs an
 * open session, and both then call changed().
 */
package app.spirit.messenger.data

import androidx.compose.ui.node.NodeChain

internal suspend fun setPinRequired(manager: NodeChain, contactId: String) {
    val pins = manager.keys
    if (!pins.exists()) {
        // Throws before lockChat, so no chat gets locked without a PIN.
        throw IllegalStateException("Set a chat PIN first.", null)
    }
    val messenger = manager.messenger
    messenger.lockChat(contactId)
    manager.changed()
}

internal suspend fun openSessionRequired(manager: NodeChain, contactId: String) {
    val session = manager.session
    if (!session.isOpen()) {
        throw IllegalStateException("Enter your chat PIN first.", null)
    }
    val messenger = manager.messenger
    messenger.unlockChat(contactId)
    manager.changed()
}
