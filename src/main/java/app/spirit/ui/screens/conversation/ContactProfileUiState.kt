package app.spirit.ui.screens.conversation

import androidx.compose.ui.graphics.AndroidImageBitmap

/**
 * UI state for the contact-profile screen: the safety number and verified state, the
 * contact's key change, and the confirmations to block and remove the contact.
 */
data class ContactProfileUiState(
    val username: String,
    val safetyNumber: String,
    val verified: Boolean,
    val keyChanged: Boolean,
    val confirmingRemove: Boolean,
    val confirmingBlock: Boolean,
    val privacyMode: PrivacyModeUi?,
    val chatLock: ChatLockRowUi?,
    val chatPin: ChatPinUi?,
    val photo: AndroidImageBitmap?,
)
