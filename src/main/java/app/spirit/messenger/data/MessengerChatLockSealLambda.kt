/*
 * Seals a message or attachment record for a contact through the messenger instance, choosing the
 * seal call by classId. It yields the sealed record, or null when the seal call returns the
 * identical object, so a null result means nothing new was produced.
 */
package app.spirit.messenger.data

import app.relay.storage.AttachmentRecord
import app.relay.storage.ContactIdentity
import app.relay.storage.MessageRecord

class MessengerChatLockSealLambda(
    private val messenger: Messenger,
    private val identity: ContactIdentity,
    private val classId: Byte
) : Function1<Any, Any?> {
    override fun invoke(obj: Any): Any? {
        // Ids 0 and 2 both use sealMessage, and ids 1 and 3 both use sealAttachment; 4 and any
        // other value go to the spirit variants.
        return when (classId) {
            0.toByte() -> {
                val message = obj as MessageRecord
                messenger.sealMessage(identity, message).takeIf { it !== message }
            }
            1.toByte() -> {
                val attachment = obj as AttachmentRecord
                messenger.sealAttachment(identity, attachment).takeIf { it !== attachment }
            }
            2.toByte() -> {
                val message = obj as MessageRecord
                messenger.sealMessage(identity, message).takeIf { it !== message }
            }
            3.toByte() -> {
                val attachment = obj as AttachmentRecord
                messenger.sealAttachment(identity, attachment).takeIf { it !== attachment }
            }
            4.toByte() -> {
                val message = obj as MessageRecord
                messenger.spiritSealMessage(identity, message).takeIf { it !== message }
            }
            else -> {
                val attachment = obj as AttachmentRecord
                messenger.spiritSealAttachment(identity, attachment).takeIf { it !== attachment }
            }
        }
    }
}
