/*
 * The Spirit Chat listing the chat driver runs once the PIN epoch is active: the Spirit Mode key ks
 * is opened with the epoch's PIN key and the Keystore cipher, each protected contact's chat secret
 * (its spirit key record's sealed secret, sealed under ks) is opened into spiritSecrets (a pair
 * without one gets it first), and ks is wiped again. Closing the conversation drops those secrets.
 */
package app.spirit.messenger.data

import app.relay.crypto.native_.Relay_cryptoKt.chatLockGenerate
import app.relay.storage.AttachmentRecord
import app.relay.storage.MessageRecord
import app.relay.storage.RawKeyAead
import app.relay.storage.SecureDatabase
import app.relay.storage.SpiritChatKeyRecord
import app.relay.storage.SpiritKeyInvalidatedException
import app.relay.storage.SpiritKeyring
import app.relay.storage.SpiritKeystore
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.messenger.spiritmode.SpiritSessionState

/** What opening the Spirit Chat conversations gave. */
sealed class SpiritResult {
    /** The Keystore key behind Spirit Mode is gone: the phone must recover Spirit Mode first. */
    data object RecoveryRequired : SpiritResult()
    data object Failed : SpiritResult()
    /** The contacts whose chat secret is now open. */
    class Success(val contactIds: List<String>) : SpiritResult()
}

/** The AAD that binds a contact's sealed chat secret to the contact and the key epoch. */
fun spiritChatKeyAad(contactId: String, epoch: Int): ByteArray =
    "spirit-chat-key-v1|$contactId|$epoch".toByteArray(Charsets.UTF_8)

/**
 * Opens the chat secrets of every contact whose Spirit Mode protects the pair now. [tier] is read
 * before the secrets are kept: when the session left AUTHENTICATING meanwhile, nothing is kept.
 */
suspend fun Messenger.listSpiritConversations(tier: () -> SpiritSessionState): SpiritResult = work {
    val sp = spiritStore
    val access = spiritAccess
    val pinKey = SpiritModeRuntime.pinEpoch.spiritPinKey() as? ByteArray
    if (sp == null || access == null || pinKey == null) return@work SpiritResult.Failed
    val keyring = access.keyring.invoke() as SpiritKeyring
    if (!keyring.spiritModeExists()) return@work SpiritResult.Failed
    val ks = try {
        val cipher = synchronized(keyring) { keyring.keystore.unwrapCipher(SpiritKeystore.Purpose.SpiritMode) }
        keyring.openKs(pinKey, cipher)
    } catch (e: SpiritKeyInvalidatedException) {
        return@work SpiritResult.RecoveryRequired
    } catch (e: Exception) {
        return@work SpiritResult.Failed
    }
    val opened = LinkedHashMap<String, ByteArray>()
    try {
        val now = clock()
        for (mode in sp.spiritModes()) {
            if (!OrderRules.protects(mode, now, privacyPolicy)) continue
            val record = sp.spiritChatKey(mode.contactId)
                ?: newSpiritChatKey(sp, ks, mode.contactId, keyring.keyEpoch() ?: 0, now) ?: continue
            try {
                opened[mode.contactId] = RawKeyAead.open(ks, spiritChatKeyAad(mode.contactId, record.epoch), record.sealedSecret)
            } catch (e: Exception) {
                // A record that does not open under this ks stays closed; the others still open.
            }
        }
    } finally {
        ks.fill(0)
    }
    if (tier() != SpiritSessionState.AUTHENTICATING) {
        opened.values.forEach { it.fill(0) }
        return@work SpiritResult.Success(emptyList())
    }
    opened.forEach { (contactId, secret) -> spiritSecrets.put(contactId, secret)?.fill(0) }
    changed()
    SpiritResult.Success(opened.keys.toList())
}

/**
 * A pair protected since the last listing gets its chat key while ks is open: the secret sealed
 * under ks, the public key kept to seal the chat's rows, and the rows stored so far sealed at once.
 */
private fun Messenger.newSpiritChatKey(sp: SecureDatabase, ks: ByteArray, contactId: String, epoch: Int, now: Long): SpiritChatKeyRecord? {
    val contact = store.contact(contactId) ?: return null
    val pair = chatLockGenerate()
    val record = try {
        SpiritChatKeyRecord(now, contactId, epoch, pair.publicKey, RawKeyAead.seal(ks, spiritChatKeyAad(contactId, epoch), pair.secretKey))
    } finally {
        pair.secretKey.fill(0)
    }
    sp.saveSpiritChatKey(record, now)
    store.transformChat(
        contactId,
        contact.locked,
        { MessengerChatLockSealLambda(this, contact, 4)(it) as MessageRecord? },
        { MessengerChatLockSealLambda(this, contact, 5)(it) as AttachmentRecord? },
    )
    return record
}

/** Closes the open Spirit Chat: its secrets are wiped. */
suspend fun Messenger.closeSpiritConversation() {
    work { spiritSessionClosed() }
}
