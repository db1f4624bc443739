package app.spirit.identity

import app.relay.crypto.ContactKeys
import app.relay.crypto.OrderSession
import app.relay.crypto.PlainMessage
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.network.CreatedMailbox
import app.relay.network.ReadCapability
import app.relay.storage.AppGraphSchema
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.Base64
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.services.LocalServices

/** The account jobs through the app's own clients against the local services. */
@RunWith(RobolectricTestRunner::class)
class AccountServicesTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = LocalServices.start() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private val relay by lazy { OrderSession(ReadCapability(services.relay.url)) }

    private inner class Phone(name: String) {
        val engine = VodozemacEncryptionEngine(AppGraphSchema.open(File(RuntimeEnvironment.getApplication().filesDir, "$name.db"))) { ByteArray(32) { 7 } }
        val identity = engine.createIdentity()
        val directory = IdentityClient(ReadCapability(services.directory.url, 7), engine, null)
        val intro: CreatedMailbox = runBlocking { relay.createMailbox() }

        /** Registers [name] with a phone ticket redeemed for the code the verify service sent. */
        fun register(name: String, phone: String, ticket: String? = null): String = runBlocking {
            val verify = VerifyClient(ReadCapability(services.verify.url, 7))
            val spent = ticket ?: verify.requestCode("sms", phone).let { id ->
                verify.redeem(id, services.verify.codes.getValue(phone), Base64.getDecoder().decode(services.phoneTicket.spkiBase64))
            }
            directory.register(name, IntroMailbox(intro.inbound.id, intro.writeForContact), 3, {}, spent)
        }
    }

    @Test
    fun twoAccountsRegisterOneFindsTheOtherAndAnEnvelopeArrivesOverThePeekSocket() = runBlocking {
        val alice = Phone("alice")
        val bob = Phone("bob")
        assertEquals("alice", alice.register("Alice", "+233201234567"))
        assertEquals("bob", bob.register("bob", "+233201234568"))
        // A ticket the issuer never signed is refused.
        val refused = runCatching { Phone("carol").register("carol", "+233201234569", ticket = "AAAA") }.exceptionOrNull()
        assertEquals(403, (refused as IdentityException).status)

        val invite = bob.directory.createInvite("bob", 7)
        val entry = alice.directory.lookup("bob", invite.code)
        assertEquals(bob.identity.ed25519, entry.ed25519)

        // Bob's phone watches his mailbox over the peek socket.
        val peek = relay.issuePeekToken(bob.intro.inbound)
        val frames = LinkedBlockingQueue<String>()
        val socket = HttpClient.newHttpClient().newWebSocketBuilder().header("x-mailbox-token", peek.token)
            .buildAsync(URI(services.relay.url.replace("http", "ws") + "/v1/mailboxes/${bob.intro.inbound.id.value}/peek"),
                object : WebSocket.Listener {
                    override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                        frames += data.toString(); ws.request(1); return null
                    }
                }).get(10, TimeUnit.SECONDS)
        assertTrue(frames.poll(10, TimeUnit.SECONDS)!!.contains("\"pending\":false"))

        val handle = alice.engine.establishOutboundSession(ContactKeys("bob", entry.ed25519, entry.curve25519), entry.bundle)
        val envelope = alice.engine.encrypt(handle, PlainMessage("hello bob".toByteArray()))
        relay.send(entry.introMailbox, envelope, quiet = false, ring = false)
        assertTrue(frames.poll(10, TimeUnit.SECONDS)!!.contains("\"pending\":true"))
        socket.abort()

        val received = relay.pull(bob.intro.inbound).single()
        val opened = bob.engine.receiveSessionSetup(ContactKeys("alice", alice.identity.ed25519, alice.identity.curve25519), received)
        assertEquals("hello bob", String(opened.firstMessage.data))
        relay.ack(bob.intro.inbound, listOf(envelope.id))
        assertTrue(relay.pull(bob.intro.inbound).isEmpty())
    }

    @Test
    fun aBackupIsStoredAndFetchedByItsLocator() = runBlocking {
        val backup = BackupClient(ReadCapability(services.backup.url, 7))
        val blob = ByteArray(300) { it.toByte() }
        backup.store("locator-one", "secret", blob)
        assertArrayEquals(blob, backup.fetch("locator-one"))
        assertNull(backup.fetch("locator-two"))
    }
}
