package app.spirit.messenger.calls

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.telecom.ConnectionRequest
import androidx.compose.runtime.ComposeHost
import androidx.work.Configuration
import app.relay.crypto.OrderSession
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.network.ReadCapability
import app.relay.storage.AppGraphSchema
import app.relay.storage.PinGuard
import app.spirit.identity.IdentityClient
import app.spirit.identity.VerifyClient
import app.spirit.messenger.data.FindResult
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.register
import app.spirit.ui.theme.SpiritTheme
import java.io.File
import java.net.URI
import kotlin.math.MathKt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.services.LocalServices

/** Two accounts' call coordinators, joined through their messengers and the local services. */
@RunWith(RobolectricTestRunner::class)
class TwoAccountCallTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = LocalServices.start() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private val context: Context = RuntimeEnvironment.getApplication()

    private inner class Phone(val name: String, number: String) {
        val store = AppGraphSchema.open(File(context.filesDir, "$name.db"))
        val engine = VodozemacEncryptionEngine(store) { ByteArray(32) { 7 } }
        val messenger = Messenger(
            store, engine, OrderSession(ReadCapability(services.relay.url)),
            IdentityClient(ReadCapability(services.directory.url, 7), engine, null), {}, null, { ByteArray(32) }, { false },
            null, null, File(context.filesDir, "att-$name"), null, null,
        )
        val coordinator = CallCoordinator(
            CoroutineScope(SupervisorJob() + Dispatchers.Main),
            Configuration().apply { executor = context; taskExecutor = context.getSystemService(AudioManager::class.java) },
            { true }, { services.calls.url }, { URI(services.calls.url).host }, { false }, { System.currentTimeMillis() },
        )

        init {
            runBlocking {
                val verify = VerifyClient(ReadCapability(services.verify.url, 7))
                val ticket = verify.requestCode("sms", number).let { id ->
                    verify.redeem(id, services.verify.codes.getValue(number), services.phoneTicket.spki)
                }
                messenger.register(name, {}, ticket, true)
            }
            coordinator.messaging = MessengerCalls(messenger, services.callToken.spki, {}, {})
            messenger.callEvents = { contactId, message, at -> coordinator.onCallEvent(contactId, message, at) }
        }

        fun contact(): String = messenger.store.contacts().single().contactId
        fun phase(): CallPhase? = coordinator.view.value?.phase
        fun notes(): List<String> = messenger.store.messages(contact()).filter { it.state == "NOTE" }.map { it.text }
        /** Pulls every mailbox once: the peer's call messages reach the coordinator this way. */
        fun sync() = runBlocking { messenger.sync { true } }
    }

    /** Runs the main looper (the coordinators' scope and the engines' handler) until [done] holds. */
    private fun until(vararg phones: Phone, done: () -> Boolean) {
        repeat(400) {
            phones.forEach { it.sync() }
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /** The in-app call overlay, showing [phone]'s call. */
    private fun overlay(phone: Phone) = ComposeHost().apply {
        Calls.coordinator = phone.coordinator
        setContent { SpiritTheme { CallOverlay {} } }
    }

    @After fun noCoordinator() {
        Calls.coordinator = null
        MathKt.events = null
    }

    /** Two accounts, [n] apart from other tests' ones, that are each other's contacts. */
    private fun contacts(n: Int): Pair<Phone, Phone> {
        val alice = Phone("alice$n", "+23320111112$n")
        val bob = Phone("bob$n", "+23320111113$n")
        runBlocking {
            val found = alice.messenger.find(bob.name, null) as FindResult.Found
            alice.messenger.requestFound(found.token)
            bob.sync()
            bob.messenger.accept(bob.messenger.store.requests().single().requestId)
            alice.sync()
        }
        return alice to bob
    }

    @Test
    fun aCallIsAnsweredConnectsOnBothSidesAndLeavesANote() {
        val (alice, bob) = contacts(1)
        runBlocking { alice.coordinator.startCall(alice.contact(), false) }
        until(alice, bob) { bob.phase() == CallPhase.IncomingRinging }
        assertEquals(CallPhase.OutgoingRinging, alice.phase())

        // Bob answers on the call overlay, Alice hangs up on hers.
        overlay(bob).run {
            assertTrue(texts().containsAll(listOf("@${alice.name}", "Incoming audio call")))
            click("Accept")
            dispose()
        }
        until(alice, bob) { alice.phase() == CallPhase.Connected && bob.phase() == CallPhase.Connected }
        // The answer stops the ringback but keeps the live call's audio in communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, context.getSystemService(AudioManager::class.java)!!.mode)

        overlay(alice).run { click("End call"); dispose() }
        until(alice, bob) { alice.phase() == CallPhase.Ended && bob.phase() == CallPhase.Ended }
        assertEquals(CallEnd.Hangup, alice.coordinator.view.value!!.end)
        assertEquals(CallEnd.RemoteHangup, bob.coordinator.view.value!!.end)
        until(alice, bob) { alice.notes().any { it.startsWith("Outgoing call") } && bob.notes().any { it.startsWith("Incoming call") } }
        // Each side keeps the call's diagnostics: its role, how it ended and the relay it went through.
        until(alice, bob) { listOf(alice, bob).all { it.messenger.store.setting("call_stats") != null } }
        assertTrue(alice.messenger.store.setting("call_stats")!!.let { "\"role\":\"caller\"" in it && "\"end\":\"Hangup\"" in it && "\"turnRegion\":\"LOC\"" in it })
        // The TURN credentials both sides bought with call tokens are given back.
        until(alice, bob) { services.calls.credentials.isEmpty() }
    }

    @Test
    fun aDeclinedCallEndsOnBothSides() {
        val (alice, bob) = contacts(2)
        runBlocking { alice.coordinator.startCall(alice.contact(), false) }
        until(alice, bob) { bob.phase() == CallPhase.IncomingRinging }

        // Bob rejects on the system's call screen: the connection Telecom asked SpiritConnectionService
        // for reaches his coordinator through MathKt.events.
        MathKt.events = PinGuard(bob.coordinator, 24)
        val extras = Bundle().apply { putString("app.spirit.messenger.call", bob.coordinator.machine.state.callId) }
        SpiritConnectionService().onCreateIncomingConnection(null, ConnectionRequest(null, null, extras))!!.onReject()
        until(alice, bob) { alice.phase() == CallPhase.Ended && bob.phase() == CallPhase.Ended }
        assertEquals(CallEnd.Declined, alice.coordinator.view.value!!.end)
        assertTrue("Declined call" in bob.notes())
        until(alice, bob) { "Declined call" in alice.notes() }
    }
}
