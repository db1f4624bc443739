package app.spirit.messenger.calls

import android.Manifest
import android.app.Application
import android.media.AudioManager
import androidx.work.Configuration
import app.spirit.messenger.AppScreens
import app.spirit.messenger.AppScreens.tap
import app.spirit.messenger.AppScreens.texts
import app.spirit.messenger.MainActivity
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.FindResult
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.Phones
import java.net.URI
import kotlin.math.MathKt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.services.LocalServices

/** A call placed from a conversation in the app, answered on a second phone and ended from its notification. */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    companion object {
        lateinit var services: LocalServices

        @BeforeClass @JvmStatic fun start() { services = Phones.services() }

        @AfterClass @JvmStatic fun stop() = services.stop()
    }

    private val context: Application = RuntimeEnvironment.getApplication()
    private var app: ActivityController<MainActivity>? = null

    /** A phone that checked for updates just now: its launches leave no update check for later tests' services to answer. */
    @Before fun updatesChecked() {
        RuntimeEnvironment.getApplication().getSharedPreferences("spirit_update", 0).edit().putLong("checked_at", System.currentTimeMillis()).commit()
    }

    @After fun close() {
        app?.let(AppScreens::close)
        Calls.coordinator = null
        MathKt.events = null
    }

    /** The app signed in as pia, and bodhi's phone with a coordinator of its own, each the other's contact. */
    private inner class Pair(n: Int) {
        val bodhi: AppGraph
        val bodhiCalls: CallCoordinator
        val a: MainActivity
        val pia: Messenger

        init {
            // The app's graph takes the process-wide coordinator, so bodhi's phone is made first and keeps its own.
            AppScreens.device()
            Calls.coordinator = null
            bodhi = Phones.phone(services, "bodhi$n", "+23320123441$n")
            bodhiCalls = CallCoordinator(
                CoroutineScope(SupervisorJob() + Dispatchers.Main),
                Configuration().apply { executor = context; taskExecutor = context.getSystemService(AudioManager::class.java) },
                { true }, { services.calls.url }, { URI(services.calls.url).host }, { false }, { System.currentTimeMillis() },
            )
            bodhiCalls.messaging = MessengerCalls(bodhi.messenger, services.callToken.spki, {}, {})
            bodhi.messenger.callEvents = { contactId, message, at -> bodhiCalls.onCallEvent(contactId, message, at) }
            app = AppScreens.signedIn(services, "pia$n", "+23320123442$n")
            a = app!!.get()
            pia = runBlocking { AppSession.instance!!.messenger() }
            runBlocking {
                pia.setDiscoverable(true)
                bodhi.messenger.requestFound((bodhi.messenger.find("pia$n", null) as FindResult.Found).token)
                // The request may arrive over the app's live connection while a sync runs.
                repeat(100) { if (pia.store.requests().isEmpty()) { pia.sync { true }; Thread.sleep(50) } }
                pia.accept(pia.store.requests().single().requestId)
                bodhi.messenger.sync { true }
            }
            shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        }

        fun piaPhase() = Calls.coordinator!!.view.value?.phase
        fun bodhiPhase() = bodhiCalls.view.value?.phase

        /** Pulls both phones' mailboxes and runs the app until [done] holds. */
        fun until(done: () -> Boolean) {
            repeat(400) {
                runBlocking { pia.sync { true }; bodhi.messenger.sync { true } }
                texts(a)
                if (done()) return
            }
            throw AssertionError("timed out: ${piaPhase()} / ${bodhiPhase()}; ${texts(a)}")
        }
    }

    @Test
    fun aCallPlacedFromTheChatIsAnsweredOnTheOtherPhoneAndEndedFromTheNotification() {
        val p = Pair(1)
        p.until { "@bodhi1" in texts(p.a) }
        tap(p.a, "@bodhi1")
        tap(p.a, "Call")
        p.until { "Ringing…" in texts(p.a) }
        p.until { p.bodhiPhase() == CallPhase.IncomingRinging }
        p.bodhiCalls.accept()
        p.until { p.piaPhase() == CallPhase.Connected }

        // The ongoing-call notification's End call action hangs up.
        val service = Robolectric.buildService(CallService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1).get()
        val end = shadowOf(service).lastForegroundNotification.actions.single { it.title == "End call" }
        Robolectric.buildService(CallService::class.java, shadowOf(end.actionIntent).savedIntent).create().startCommand(0, 2)
        p.until { p.bodhiPhase() == CallPhase.Ended }
        assertEquals(CallEnd.Hangup, Calls.coordinator!!.view.value!!.end)
        assertEquals(CallEnd.RemoteHangup, p.bodhiCalls.view.value!!.end)
    }

    @Test
    fun aCallFromTheOtherPhoneIsAnsweredAndEndedOnTheAppsCallScreen() {
        val p = Pair(2)
        p.until { p.bodhi.messenger.store.contacts().isNotEmpty() }
        runBlocking { p.bodhiCalls.startCall(p.bodhi.messenger.store.contacts().single().contactId, false) }
        p.until { "Incoming audio call" in texts(p.a) }
        tap(p.a, "Accept")
        p.until { p.piaPhase() == CallPhase.Connected && p.bodhiPhase() == CallPhase.Connected }
        // A call is use: more than the idle minute on it leaves the app unlocked and the call on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(70))
        assertTrue(AppGraph.current("relay.db") != null && p.piaPhase() == CallPhase.Connected)
        tap(p.a, "End call")
        p.until { p.bodhiPhase() == CallPhase.Ended }
        assertEquals(CallEnd.RemoteHangup, p.bodhiCalls.view.value!!.end)
    }

    @Test
    fun callDiagnosticsRunTheEchoTestWithTheTunedSettingAndTheSignallingCheck() {
        AppScreens.device()
        Calls.coordinator = null
        app = AppScreens.signedIn(services, "kwame", "+233201234450")
        val a = app!!.get()
        tap(a, "Profile")
        tap(a, "More options")
        tap(a, "Help & Support")
        tap(a, "Call diagnostics")
        AppScreens.flip(a, "Tuned call setup")
        tap(a, "Echo test")
        val echo = AppScreens.waitFor(a, "Echo test passed")
        // The reading's own rows: tuned on, and relay routes gathered.
        assertEquals("true", echo[echo.lastIndexOf("Tuned call setup") + 1])
        assertTrue(echo.toString(), echo.any { it.matches(Regex("[1-9]\\d* / \\d+ / \\d+")) })
        tap(a, "Signalling check")
        AppScreens.waitFor(a, "Signalling check passed")
    }
}
