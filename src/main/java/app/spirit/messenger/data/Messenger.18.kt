/*
 * Runs suspend work on a caller-supplied dispatcher and builds the AEAD additional data that binds
 * an attachment to a contact, in a domain-prefixed form and a bare form.
 */
package app.spirit.messenger.data

import app.relay.storage.AttachmentRecord
import app.relay.storage.ContactIdentity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class Messenger(val io: CoroutineDispatcher) : ProtectedV2Source, ProtectedSource {
    // Runs the block on the io dispatcher.
    internal suspend fun <T> work(
        block: suspend () -> T
    ): T =
        withContext(io) {
            // Any failure is rethrown unchanged, so callers see exactly the exception the block
            // raised.
            runCatching { block() }.getOrElse { t ->
                throw t
            }
        }

    /**
     * For contactId c1 and attachmentId a9 the forms are "spirit|c1|attachment|a9" and
     * "c1|attachment|a9", so ciphertext sealed under one will not authenticate under the other.
     */
    companion object {
        // AEAD additional authenticated data for an attachment, in the
        // "spirit" domain.
        @JvmStatic
        fun spiritAad(identity: ContactIdentity, record: AttachmentRecord): ByteArray =
            "spirit|${identity.contactId}|attachment|${record.attachmentId}".toByteArray(Charsets.UTF_8)

        // AEAD additional authenticated data for an attachment, without a
        // domain prefix.
        @JvmStatic
        fun lockAad(identity: ContactIdentity, record: AttachmentRecord): ByteArray =
            "${identity.contactId}|attachment|${record.attachmentId}".toByteArray(Charsets.UTF_8)
    }
}
