/*
 * Holds what one conversation view needs: the peer, their trust state, messages, lock state and
 * photo.
 */
package app.spirit.messenger.data

/**
 * locked has no default and must always be given; equals compares photo by array reference.
 */
data class Conversation(
    val username: String,
    val verified: Boolean,
    val established: Boolean,
    val messages: List<ChatMessage>,
    val privacyMode: PrivacyModeStatus = PrivacyModeStatus(false, false, true, null, false, emptySet(), false, false),
    val locked: Boolean,
    val lockedClosed: Boolean = false,
    /** Raw avatar bytes, if any. */
    val photo: ByteArray? = null,
)
