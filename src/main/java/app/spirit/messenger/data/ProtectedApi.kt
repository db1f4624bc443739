/*
 * The stored side of protected viewing for incoming protected media: checks that a view may open
 * and records what the viewer reports. Counters only ever grow, so a stale report never hands
 * back a view or visible time. Callers run these inside the messenger's work context.
 */
package app.spirit.messenger.data

import app.relay.storage.ProtectedMediaRecord
import app.relay.storage.ProtectedMediaState
import app.relay.storage.SecureDatabase
import app.spirit.identity.ProtectedMediaPolicy

object ProtectedApi {
    /**
     * The session of an incoming protected media of [contactId] that may be viewed now. A record
     * that is gone, outgoing, finished or out of views is refused; [permitsReopen] also accepts
     * one whose last view has been used while its session is still open.
     */
    @JvmStatic
    @Throws(UserFacingException::class)
    fun verifyView(store: SecureDatabase, contactId: String, messageId: String, permitsReopen: Boolean): ProtectedV2Session {
        val record = incoming(store, contactId, messageId)
        val policy = ProtectedMediaPolicy.decode(record.policy)
        val reopen = permitsReopen && record.sessionOpen && record.state == ProtectedMediaState.VIEWED
        if (record.state != ProtectedMediaState.READY && !reopen) {
            throw UserFacingException("This protected media is no longer available.", null)
        }
        // An open session already holds its view, so it may continue with no views left.
        if (!record.sessionOpen && !policy.viewAllowed(record.viewsUsed)) {
            throw UserFacingException("This protected media has no views left.", null)
        }
        // A protected video is watched for its length (one that can't be read leaves the policy's seconds).
        val videoMs = store.attachment(messageId)?.takeIf { Messenger.isProtectedVideo(it) }?.durationMs?.takeIf { it > 0 }
        return ProtectedV2Session(
            policy, record.viewsUsed, record.visibleMs, record.strikes, record.sessionOpen, record.vaultKey != null, videoMs,
        )
    }

    /** Records that the viewer used view number [viewsUsed] and opens the session. */
    @JvmStatic
    @Throws(UserFacingException::class)
    fun markViewOpened(store: SecureDatabase, contactId: String, messageId: String, viewsUsed: Int) {
        val current = incoming(store, contactId, messageId)
        store.saveProtectedMedia(
            current.copy(
                viewsUsed = maxOf(viewsUsed, current.viewsUsed),
                visibleMs = if (current.sessionOpen) current.visibleMs else 0L,
                sessionOpen = true,
                updatedAt = System.currentTimeMillis(),
            )
        )
    }

    /**
     * Merges a V2 progress report (strikes, visible time, views used) into the record and opens
     * the session; true when the report used a new view.
     */
    @JvmStatic
    @Throws(UserFacingException::class)
    fun acknowledgeViewProgress(
        store: SecureDatabase,
        contactId: String,
        messageId: String,
        strikes: Int,
        visibleMs: Long,
        viewsUsed: Int,
    ): Boolean {
        val current = incoming(store, contactId, messageId)
        store.saveProtectedMedia(
            current.copy(
                strikes = maxOf(strikes, current.strikes),
                viewsUsed = maxOf(viewsUsed, current.viewsUsed),
                visibleMs = if (current.sessionOpen) maxOf(visibleMs, current.visibleMs) else visibleMs.coerceAtLeast(0L),
                sessionOpen = true,
                updatedAt = System.currentTimeMillis(),
            )
        )
        return viewsUsed > current.viewsUsed
    }

    private fun incoming(store: SecureDatabase, contactId: String, messageId: String): ProtectedMediaRecord =
        store.protectedMedia(messageId)?.takeIf { it.contactId == contactId && !it.outgoing }
            ?: throw UserFacingException("This protected media is no longer available.", null)
}
