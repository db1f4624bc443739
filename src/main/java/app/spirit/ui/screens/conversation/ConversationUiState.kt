/*
 * Holds one immutable snapshot of what the conversation screen shows: the peer and its status, the
 * messages, the draft and quoted reply, the open menus and confirmations, recording progress,
 * privacy and pin or lock state, and which optional controls appear. Many nullable fields act as
 * switches, where null means that prompt, panel or request is absent. Because it is a data class,
 * equals and copy come generated, so a changed state can be built by copying with only the altered
 * fields.
 */
package app.spirit.ui.screens.conversation

import androidx.compose.ui.graphics.AndroidImageBitmap
import app.spirit.ui.screens.spiritmode.ProtectedSendV2Ui
import app.spirit.ui.screens.spiritmode.SpiritChatUi
import okhttp3.ConnectionPool

/**
 * No property has a default, so every construction must pass all of them, including each null and
 * false.
 */
data class ConversationUiState(
    val username: String,
    val verified: Boolean,
    val established: Boolean,
    val messages: List<MessageUi>,
    val draft: String,
    val replyingTo: QuoteUi?,
    val optionsFor: String?,
    /** Message whose delete confirmation is open, or null. */
    val confirmingDeleteFor: String?,
    /** Message whose local delete confirmation is open, or null. */
    val confirmingLocalDeleteFor: String?,
    /** The attach menu is open. */
    val attachMenuOpen: Boolean,
    /** Whole seconds of a voice message being recorded, or null. */
    val recordingSeconds: Int?,
    val viewer: ConnectionPool?,
    val confirmingSave: Boolean,
    val working: String?,
    val attachmentsAvailable: Boolean,
    val error: String?,
    val privacyModeOn: Boolean,
    val privacyRequest: PrivacyRequestUi?,
    val privacyWaiting: PrivacyRequestUi?,
    val confirmingMoreAccess: Boolean,
    val historyRequest: Boolean,
    val chatPin: ChatPinUi?,
    val chatLocked: Boolean,
    val photo: AndroidImageBitmap?,
    /** Whether the Protected Send control shows at all. */
    val protectedAvailable: Boolean,
    val protectedSend: ProtectedSendUi?,
    /** Whether the Call button shows at all. */
    val callAvailable: Boolean,
    /** A required app update is out. */
    val updateRequired: Boolean,
    /** Whether the video-call button shows at all. */
    val videoAvailable: Boolean,
    val videoSend: VideoSendUi?,
    val spirit: SpiritChatUi?,
    val protectedSendV2: ProtectedSendV2Ui?,
    val protectedVideoAllowed: Boolean,
    val confirmingBlock: Boolean,
)
