/*
 * Answers the contact's history request with allow. A UserFacingException is not rethrown: its
 * message goes to the model's error.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.UserFacingException

private class ConversationViewModelHistoryRespond(
    private val model: ConversationViewModel,
    private val allow: Boolean,
) {
    suspend operator fun invoke() = try {
        model.chats.respondHistory(model.contactId, allow)
    } catch (error: UserFacingException) {
        model.error.value = error.message
    }
}
