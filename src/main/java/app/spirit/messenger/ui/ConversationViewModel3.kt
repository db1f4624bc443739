/*
 * Groups the conversation's suspend tasks. The two watchers run until their flows complete or the
 * caller is cancelled. markRead and sync report UserFacingException messages through model.error
 * instead of throwing.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.UserFacingException

internal class ConversationViewModel3(private val model: ConversationViewModel) {
    suspend fun watchChatsVersion() {
        model.chats.version.collect(ConversationViewModelChatsCollector(model))
    }

    suspend fun watchVisibility() {
        model.visibility.collect(ConversationViewModelVisibilityCollector(model))
    }

    suspend fun markRead() {
        try {
            model.chats.markDisplayed(model.contactId)
        } catch (e: UserFacingException) {
            // Any other exception type still propagates to the caller.
            model.error.value = e.message
        }
    }

    suspend fun sync() {
        try {
            model.chats.sync { it == model.contactId }
        } catch (e: UserFacingException) {
            model.error.value = e.message
        }
    }
}
