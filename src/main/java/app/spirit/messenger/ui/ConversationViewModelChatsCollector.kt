/*
 * Reloads the conversation each time a chats version value arrives. Swallowing UserFacingException
 * keeps a single failed reload from ending the whole collection.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.UserFacingException

import kotlinx.coroutines.flow.FlowCollector

internal class ConversationViewModelChatsCollector(
    private val model: ConversationViewModel,
) : FlowCollector<Long> {
    // Every change of the chats version reloads the conversation; user-facing failures are ignored here.
    override suspend fun emit(value: Long) {
        try { model.reload() } catch (_: UserFacingException) { }
    }
}
