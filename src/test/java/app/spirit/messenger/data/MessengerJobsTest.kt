package app.spirit.messenger.data

import android.content.Context
import app.relay.network.ReadCapability
import app.relay.storage.ChatLockKeys
import app.relay.storage.LocalKeyManager
import app.relay.storage.PinGuard
import app.relay.storage.RequestDirection
import app.spirit.identity.VerifyClient
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.androidkeystore.AndroidKeyStoreStandIn
import stubs.services.LocalServices

/** The chat jobs through Messenger as AppGraph builds it, two phones against the local services. */
@RunWith(RobolectricTestRunner::class)
class MessengerJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() {
            services = LocalServices.start()
            for ((field, value) in services.settings()) System.setProperty("spirit.$field", value)
        }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /** Creates a phone's keys and graph and registers [name], as creating an account does. */
    private fun phone(name: String, number: String): AppGraph = runBlocking {
        val config = OrderRules.fromBuild()!!
        val keys = LocalKeyManager(context, name)
        val unlocked = keys.create("246810".toCharArray())
        val graph = AppGraph.open(context, config, keys, unlocked, PinGuard(context, name), "$name.db",
            ChatLockKeys(context, name), PinGuard(context, "chatlock$name"))
        val verify = VerifyClient(ReadCapability(config.verifyUrl!!, 7))
        val ticket = verify.redeem(verify.requestCode("sms", number), services.verify.codes.getValue(number),
            Base64.getDecoder().decode(config.phoneTicketSpki))
        assertEquals(RegisterResult.Created.INSTANCE, graph.messenger.register(name, {}, ticket, false))
        graph
    }

    /** Alice finds Bob by his invite and asks; Bob accepts; both end up with the other as a contact. */
    private fun contacts(alice: AppGraph, bob: AppGraph): Pair<String, String> = runBlocking {
        val found = alice.messenger.find(bob.messenger.profile().username, bob.messenger.createInvite()) as FindResult.Found
        alice.messenger.requestFound(found.token)
        bob.messenger.sync { true }
        val request = bob.database.requests().single { it.direction == RequestDirection.INCOMING }
        bob.messenger.accept(request.requestId)
        alice.messenger.sync { true }
        bob.messenger.sync { true }
        alice.messenger.chats().single().contactId to bob.messenger.chats().single().contactId
    }

    @Test
    fun anAcceptedRequestCarriesATextAndAReplyThatQuotesIt() = runBlocking {
        val alice = phone("alice", "+233201230001")
        val bob = phone("bob", "+233201230002")
        val (aliceSeesBob, bobSeesAlice) = contacts(alice, bob)
        assertTrue(alice.messenger.conversation(aliceSeesBob)!!.established)

        alice.messenger.send(aliceSeesBob, "hello bob", "")
        bob.messenger.sync { true }
        val hello = bob.messenger.conversation(bobSeesAlice)!!.messages.single { it.text == "hello bob" }
        assertTrue(!hello.outgoing)

        bob.messenger.send(bobSeesAlice, "hi alice", hello.id)
        alice.messenger.sync { true }
        val reply = alice.messenger.conversation(aliceSeesBob)!!.messages.single { it.text == "hi alice" }
        assertEquals("hello bob", reply.replyTo?.text)
        assertTrue(reply.replyTo!!.outgoing)
    }
}
