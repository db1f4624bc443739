package app.spirit.messenger.data

import android.content.Context
import app.relay.crypto.BackupCipher
import app.relay.network.ReadCapability
import app.relay.storage.ChatLockKeys
import app.relay.storage.LocalKeyManager
import app.relay.storage.PinGuard
import app.relay.storage.RequestDirection
import app.spirit.identity.BackupClient
import app.spirit.identity.BackupPayload
import app.spirit.identity.decode
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

        @BeforeClass @JvmStatic fun start() { services = Phones.services() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    private fun phone(name: String, number: String) = Phones.phone(services, name, number)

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

    @Test
    fun aDeleteForBothRemovesTheTextOnBothSides() = runBlocking {
        val carol = phone("carol", "+233201230003")
        val dave = phone("dave", "+233201230004")
        val (carolSeesDave, daveSeesCarol) = contacts(carol, dave)
        carol.messenger.send(carolSeesDave, "sent by mistake", "")
        dave.messenger.sync { true }
        assertTrue(dave.messenger.conversation(daveSeesCarol)!!.messages.any { it.text == "sent by mistake" })
        val sent = carol.messenger.conversation(carolSeesDave)!!.messages.single { it.text == "sent by mistake" }

        carol.messenger.deleteForBoth(carolSeesDave, sent.id)
        dave.messenger.sync { true }
        assertTrue(carol.messenger.conversation(carolSeesDave)!!.messages.none { it.text == "sent by mistake" })
        assertTrue(dave.messenger.conversation(daveSeesCarol)!!.messages.none { it.text == "sent by mistake" })
    }

    @Test
    fun aDeleteHereRemovesTheTextOnThisPhoneOnly() = runBlocking {
        val ivan = phone("ivan", "+233201230009")
        val judy = phone("judy", "+233201230010")
        val (ivanSeesJudy, judySeesIvan) = contacts(ivan, judy)
        ivan.messenger.send(ivanSeesJudy, "keep your copy", "")
        judy.messenger.sync { true }
        val received = judy.messenger.conversation(judySeesIvan)!!.messages.single { it.text == "keep your copy" }

        judy.messenger.deleteHere(judySeesIvan, received.id)
        ivan.messenger.sync { true }
        assertTrue(judy.messenger.conversation(judySeesIvan)!!.messages.none { it.id == received.id })
        assertTrue(ivan.messenger.conversation(ivanSeesJudy)!!.messages.any { it.text == "keep your copy" })
    }

    @Test
    fun aPrivacyModeRequestReachesTheContactAndWithdrawingItClearsItThere() = runBlocking {
        val kate = phone("kate", "+233201230011")
        val leo = phone("leo", "+233201230012")
        val (kateSeesLeo, leoSeesKate) = contacts(kate, leo)
        kate.messenger.requestPrivacyMode(kateSeesLeo, true)
        leo.messenger.sync { true }
        assertTrue(kate.messenger.conversation(kateSeesLeo)!!.privacyMode.waitingForThem)
        assertEquals(true, leo.messenger.conversation(leoSeesKate)!!.privacyMode.theirRequestOn)

        kate.messenger.cancelPrivacyRequest(kateSeesLeo)
        leo.messenger.sync { true }
        assertFalse(kate.messenger.conversation(kateSeesLeo)!!.privacyMode.waitingForThem)
        assertEquals(null, leo.messenger.conversation(leoSeesKate)!!.privacyMode.theirRequestOn)
    }

    @Test
    fun aChatLockedWithTheChatPinOpensWithItAndRefusesAWrongOne() = runBlocking {
        val erin = phone("erin", "+233201230005")
        val frank = phone("frank", "+233201230006")
        val (erinSeesFrank, frankSeesErin) = contacts(erin, frank)
        frank.messenger.send(frankSeesErin, "our secret", "")
        erin.messenger.sync { true }

        erin.chatLock.setPin(null, "135790".toCharArray())
        erin.chatLock.lockChat(erinSeesFrank)
        erin.chatLock.session.clear()
        assertTrue(erin.messenger.conversation(erinSeesFrank)!!.locked)
        assertTrue(erin.chatLock.open("000000".toCharArray()) is `ChatPinResult$Wrong`)
        assertFalse(erin.chatLock.session.isOpen())

        assertEquals(ChatPinResult.Ok, erin.chatLock.open("135790".toCharArray()))
        erin.chatLock.unlockChat(erinSeesFrank)
        assertFalse(erin.messenger.conversation(erinSeesFrank)!!.locked)
        assertTrue(erin.messenger.conversation(erinSeesFrank)!!.messages.any { it.text == "our secret" })
        // Once the phone locks, a chat list's status read stops as a reload of the closed store does.
        erin.lock()
        assertTrue(runCatching { erin.chatLock.status() }.exceptionOrNull() is StoreClosedException)
    }

    @Test
    fun theBackupIsWrittenAndAnotherPhoneRestoresTheAccountFromIt() = runBlocking {
        val gina = phone("gina", "+233201230007")
        val hank = phone("hank", "+233201230008")
        contacts(gina, hank)
        gina.messenger.enableBackup("correct horse battery".toCharArray())
        assertTrue(gina.messenger.checkBackupPassword("correct horse battery".toCharArray()))

        // What prepareRestore and FinishRestoreBlock do on a new phone.
        val cipher = BackupCipher.derive("gina", "correct horse battery".toCharArray())
        val blob = BackupClient(ReadCapability(OrderRules.fromBuild()!!.backupUrl!!, 7)).fetch(cipher.key.locator())!!
        val payload = BackupPayload.decode(cipher.open(blob))
        assertEquals("gina", payload.username)
        val config = OrderRules.fromBuild()!!
        val keys = LocalKeyManager(context, "gina2")
        val restored = AppGraph.open(context, config, keys, keys.create("246810".toCharArray()), PinGuard(context, "gina2"),
            "gina2.db", ChatLockKeys(context, "gina2"), PinGuard(context, "chatlockgina2"))
        restored.messenger.restoreBackup(payload, cipher)
        assertEquals("gina", restored.messenger.profile().username)
        assertEquals(listOf("hank"), restored.messenger.chats().map { it.username })
    }
}
