/*
 * The app's own helpers that callers reach under this name (no atomicfu library is on the class
 * path): the identity JSON field readers, the reader of a saved shop chat state, and the backup
 * password's key-encryption key.
 */
package kotlinx.atomicfu

import app.relay.crypto.native_.Relay_cryptoKt
import app.spirit.identity.Json
import app.spirit.identity.OwnMailbox
import app.spirit.identity.ShopChatState
import app.spirit.identity.bool
import app.spirit.identity.long
import app.spirit.identity.optString
import app.spirit.identity.string
import app.spirit.identity.asObject as toObject

object AtomicFU {
    @JvmStatic fun asObject(value: Any?): Map<String, Any?> = value.toObject()

    @JvmStatic fun string(key: String, obj: Map<String, Any?>): String = obj.string(key)

    @JvmStatic fun long_(key: String, obj: Map<String, Any?>): Long = obj.long(key)

    @JvmStatic fun bool(key: String, obj: Map<String, Any?>): Boolean = obj.bool(key)

    @JvmStatic fun optString(key: String, obj: Map<String, Any?>): String? = obj.optString(key)

    /** The key-encryption key [username]'s backup password [password] gives (the Spirit recovery files are wrapped under it). */
    @JvmStatic fun derive(username: String, password: CharArray): ByteArray =
        Relay_cryptoKt.backupRecoveryKek(String(password), username.toByteArray(Charsets.UTF_8))

    /** Reads back what ShopChatState.encode wrote, each inbox from its OwnMailbox.encode text. */
    @JvmStatic fun decode(text: String): ShopChatState {
        val state = Json.parse(text).toObject()
        fun inbox(key: String): OwnMailbox {
            val box = Json.parse(state.string(key)).toObject()
            return OwnMailbox(box.string("id"), box.string("read"), box.string("admin"), box.string("write"))
        }
        return ShopChatState(
            state.string("account"), inbox("orderInbox"), inbox("enquiryInbox"),
            state.long("version"), state.bool("published"),
        )
    }
}
