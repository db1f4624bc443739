/*
 * Declares the suspend operations for a protected chat, each keyed by chat and peer id. Two
 * members have defaults: the save check answers false, and sending protected media throws a
 * UserFacingException. Implementations must override these two to allow
 * saving or protected sends.
 */
package app.spirit.messenger.data

import app.spirit.identity.ProtectedBreachReason
import app.spirit.identity.ProtectedMediaPolicy

/**
 * Source of the Protected Mode v2 operations: opening, tracking, reporting breaches
 * and sending protected media.
 */
interface ProtectedV2Source {
    /** Whether saving is allowed for this chat; false unless an implementation says otherwise. */
    suspend fun protectedV2SaveAllowed(chatId: String, peerId: String): Boolean = false

    /**
     * Opening can fail with a UserFacingException and is the only operation that takes a
     * MessengerCallback; the other calls take only ids and values.
     */
    @Throws(UserFacingException::class)
    suspend fun openProtectedV2(chatId: String, peerId: String, callback: MessengerCallback): AttachmentContent

    suspend fun protectedV2Session(chatId: String, peerId: String): ProtectedV2Session

    suspend fun protectedV2Progress(chatId: String, peerId: String, strikes: Int, visibleMs: Long, viewsUsed: Int)

    suspend fun protectedV2Breach(chatId: String, peerId: String, reason: ProtectedBreachReason)

    /** Whether a protected open should use the legacy viewer. */
    suspend fun usesLegacyViewer(chatId: String, peerId: String): Boolean

    /** Sends the attached file as protected media; unavailable unless an implementation provides it. */
    @Throws(UserFacingException::class)
    suspend fun sendProtectedMedia(
        chatId: String,
        draft: AttachmentDraft,
        policy: ProtectedMediaPolicy,
    ): Any? = throw UserFacingException("Protected media isn't available in this build.", null)
}
