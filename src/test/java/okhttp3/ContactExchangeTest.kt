package okhttp3

import app.relay.crypto.OrderSession
import app.relay.crypto.PlainMessage
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.network.CreatedMailbox
import app.relay.network.ReadCapability
import app.relay.storage.AppGraphSchema
import app.spirit.identity.ContactMessage
import app.spirit.identity.ContactRejectedException
import app.spirit.identity.IdentityClient
import app.spirit.identity.IntroMailbox
import app.spirit.identity.VerificationDeferredException
import app.spirit.identity.VerifyClient
import java.io.File
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.services.LocalServices

/** The contact exchange (okhttp3.Request's exchange role) between two accounts on the local services. */
@RunWith(RobolectricTestRunner::class)
class ContactExchangeTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = LocalServices.start() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private val relay by lazy { OrderSession(ReadCapability(services.relay.url)) }

    private inner class Phone(val name: String, phone: String) {
        val engine = VodozemacEncryptionEngine(AppGraphSchema.open(File(RuntimeEnvironment.getApplication().filesDir, "$name.db"))) { ByteArray(32) { 7 } }
        val identity = engine.createIdentity()
        val directory = IdentityClient(ReadCapability(services.directory.url, 7), engine, null)
        val intro: CreatedMailbox = runBlocking { relay.createMailbox() }
        val exchange = Request(name, engine, relay, directory) { UUID.randomUUID().toString() }

        init {
            runBlocking {
                val verify = VerifyClient(ReadCapability(services.verify.url, 7))
                val ticket = verify.requestCode("sms", phone).let { id ->
                    verify.redeem(id, services.verify.codes.getValue(phone), Base64.getDecoder().decode(services.phoneTicket.spkiBase64))
                }
                directory.register(name, IntroMailbox(intro.inbound.id, intro.writeForContact), 3, {}, ticket)
            }
        }
    }

    @Test
    fun aRequestIsVerifiedAndAcceptedAndAnUnknownSenderIsRejected() = runBlocking {
        val alice = Phone("alice", "+233201111111")
        val bob = Phone("bob", "+233201111112")
        // Alice is not discoverable: her request carries an invite, which Bob's check looks her up with.
        val entry = alice.directory.lookup("bob", bob.directory.createInvite("bob", 7).code)
        val contact = alice.exchange.requestContact(entry, alice.directory.createInvite("alice", 7))
        assertNull(contact.outbound)

        val request = bob.exchange.openRequest(relay.pull(bob.intro.inbound).single())
        assertEquals("alice", request.username)
        assertEquals(alice.identity.ed25519, request.ed25519)

        // Bob accepts through the session the request set up; Alice learns his mailbox from it.
        val bobInbox = relay.createMailbox()
        val accept = ContactMessage.Accept("bob", IntroMailbox(bobInbox.inbound.id.value, bobInbox.writeForContact.token))
        relay.send(request.replyTo, bob.engine.encrypt(request.session, PlainMessage(accept.encode().toByteArray())), quiet = false, ring = false)
        val answer = alice.exchange.receive(contact, relay.pull(contact.inbound).single())
        assertTrue(answer is ContactMessage.Accept)
        assertEquals(bobInbox.inbound.id, contact.outbound!!.id)

        // A request that names a user the directory doesn't know is rejected; a directory that
        // can't be reached defers it.
        val forged = Dispatcher(request.localId, request.curve25519, ContactMessage.Request("nobody", IntroMailbox("x", "y"), null), request.session)
        val rejected = runCatching { bob.exchange.verify(forged) }.exceptionOrNull() as ContactRejectedException
        assertEquals(ContactRejectedException.Reason.UnknownUsername, rejected.reason)
        val offline = Request("bob", bob.engine, relay, IdentityClient(ReadCapability("http://127.0.0.1:9", 7), bob.engine, null)) { "id" }
        val pending = Dispatcher(request.localId, request.curve25519, ContactMessage.Request("alice", IntroMailbox("x", "y"), null), request.session)
        assertTrue(runCatching { offline.verify(pending) }.exceptionOrNull() is VerificationDeferredException)
    }
}
