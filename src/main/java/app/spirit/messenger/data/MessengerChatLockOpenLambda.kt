/*
 * Opens a message or attachment record for a contact using the given bytes, returning the new
 * record, or null if the same instance comes back.
 */
package app.spirit.messenger.data

import app.relay.storage.AttachmentRecord
import app.relay.storage.ContactIdentity
import app.relay.storage.MessageRecord

class MessengerChatLockOpenLambda(
    private val messenger: Messenger,
    private val identity: ContactIdentity,
    private val bytes: ByteArray,
    private val classId: Byte
) : Function1<Any, Any?> {
    override fun invoke(obj: Any): Any? {
        // Only 0 takes the message path; every other classId casts to AttachmentRecord, so a
        // mismatched object throws ClassCastException.
        return when (classId) {
            0.toByte() -> {
                val message = obj as MessageRecord
                Messenger.openMessage(identity, message, bytes).takeIf { it !== message }
            }
            else -> {
                val attachment = obj as AttachmentRecord
                Messenger.openAttachmentRecord(identity, attachment, bytes).takeIf { it !== attachment }
            }
        }
    }
}
