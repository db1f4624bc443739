package app.relay.crypto

import android.content.ContentValues
import app.relay.crypto.native_.AttachmentDecryptor
import app.relay.crypto.native_.AttachmentEncryptor
import app.relay.crypto.native_.CryptoAccount
import app.relay.crypto.native_.CryptoException
import app.relay.crypto.native_.CryptoSession
import app.relay.storage.AppGraphSchema
import app.relay.storage.SecureDatabase
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import net.zetetic.database.sqlcipher.SQLiteDatabase

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    private val dir = RuntimeEnvironment.getApplication().filesDir

    private class Account(val store: SecureDatabase, val key: ByteArray) {
        var engine = VodozemacEncryptionEngine(store) { key.copyOf() }
        val identity = engine.createIdentity()

        /** Publishes one prekey bundle from the stored account, as registration does, and reloads the engine. */
        fun bundle(): PreKeyBundle {
            val account = CryptoAccount.restore(store.loadIdentity()!!, key.copyOf())
            val b = account.publishPrekeys_WZ4Q5Ns(1).single()
            store.db.insertWithOnConflict("crypto_identity", null, ContentValues().apply {
                put("id", 1); put("state", account.exportState(key.copyOf()))
            }, SQLiteDatabase.CONFLICT_REPLACE)
            engine = VodozemacEncryptionEngine(store) { key.copyOf() }
            return PreKeyBundle(b.ed25519, b.curve25519, b.oneTimeKey, b.isFallback, b.signature)
        }

        fun keys(contactId: String) = ContactKeys(contactId, identity.ed25519, identity.curve25519)

        /** Opens a normal message through the stored session of [contactId]. */
        fun open(contactId: String, envelope: EncryptedEnvelope): ByteArray =
            CryptoSession.restore(store.loadSession(contactId)!!, key.copyOf())
                .decrypt(ReceivedEnvelope.fromWire(envelope.id, envelope.body).native_)
    }

    private fun account(name: String) = Account(AppGraphSchema.open(File(dir, "$name.db")), ByteArray(32) { it.toByte() })

    @Test
    fun twoAccountsExchangeMessagesBothWaysAndATamperedEnvelopeIsRefused() {
        val alice = account("alice")
        val bob = account("bob")
        val toBob = alice.engine.establishOutboundSession(bob.keys("bob"), bob.bundle())
        val first = alice.engine.encrypt(toBob, PlainMessage("hello bob".toByteArray()))
        val setup = bob.engine.receiveSessionSetup(alice.keys("alice"), ReceivedEnvelope.fromWire(first.id, first.body))
        assertArrayEquals("hello bob".toByteArray(), setup.firstMessage.data)

        val reply = bob.engine.encrypt(setup.session, PlainMessage("hello alice".toByteArray()))
        val middle = reply.body.length / 2
        val tampered = EncryptedEnvelope(reply.id, reply.body.substring(0, middle) + (if (reply.body[middle] == 'A') 'B' else 'A') + reply.body.substring(middle + 1))
        try {
            alice.open("bob", tampered)
            throw AssertionError("a tampered envelope opened")
        } catch (_: CryptoException) {
        } catch (_: CryptoFailure) {
        }
        assertArrayEquals("hello alice".toByteArray(), alice.open("bob", reply))
    }

    @Test
    fun anAttachmentSealsAndOpensAndAWrongDigestIsRefused() {
        val plain = ByteArray(150_000) { (it * 7).toByte() }
        val encryptor = AttachmentEncryptor(plain.size.toULong())
        val blob = encryptor.header() + encryptor.push(plain.copyOfRange(0, 70_000)) + encryptor.push(plain.copyOfRange(70_000, plain.size))
        val sealed = encryptor.finish()
        val whole = blob + sealed.tail
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(whole), sealed.digest)

        val decryptor = AttachmentDecryptor(encryptor.key(), sealed.digest, whole.size.toULong())
        val opened = decryptor.push(whole)
        decryptor.finish()
        assertArrayEquals(plain, opened)

        val wrongDigest = sealed.digest.copyOf().also { it[0] = (it[0] + 1).toByte() }
        try {
            val wrong = AttachmentDecryptor(encryptor.key(), wrongDigest, whole.size.toULong())
            wrong.push(whole)
            wrong.finish()
            throw AssertionError("a wrong digest was accepted")
        } catch (_: CryptoException) {
        }
    }

    @Test
    fun aBackupSealsAndOpensAndAWrongPasswordIsRefused() {
        val sealed = BackupCipher.derive("alice", "correct horse".toCharArray()).seal("the backup".toByteArray())
        assertArrayEquals("the backup".toByteArray(), BackupCipher.derive("alice", "correct horse".toCharArray()).open(sealed))
        try {
            BackupCipher.derive("alice", "wrong horse".toCharArray()).open(sealed)
            throw AssertionError("a wrong password opened the backup")
        } catch (_: CryptoFailure) {
        }
    }

    @Test
    fun aBlindedTicketVerifiesAndAForgedOneIsRefused() {
        val issuer = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val spki = issuer.public.encoded
        val blinder = Tickets.blind(2, spki)
        // The issuer signs the blinded message without seeing it: s' = m'^d mod n.
        val n = (issuer.public as RSAPublicKey).modulus
        val blinded = BigInteger(1, blinder.native_.blindedMessage())
        val signed = blinded.modPow((issuer.private as RSAPrivateKey).privateExponent, n).toByteArray().let { bytes ->
            val size = (n.bitLength() + 7) / 8
            ByteArray(size).also { out -> bytes.takeLast(size).toByteArray().copyInto(out, size - minOf(size, bytes.size)) }
        }
        val ticket = blinder.finalize(signed)
        assertTrue(Tickets.verify(spki, ticket))
        val forged = ticket.copyOf().also { it[40] = (it[40] + 1).toByte() }
        assertFalse(Tickets.verify(spki, forged))
    }
}
