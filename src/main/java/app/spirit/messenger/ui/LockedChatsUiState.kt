/*
 * Holds what the Locked Chats page shows: chat rows and an optional PIN prompt.
 */
package app.spirit.messenger.ui

import app.spirit.ui.screens.contacts.ChatRowUi
import app.spirit.ui.screens.conversation.ChatPinUi

data class LockedChatsUiState(val rows: List<ChatRowUi>, val pin: ChatPinUi?)
