/*
 * Runs one Protected View V2 attempt around a ProtectedAuthGate: loads the view session, asks for
 * strong biometrics before each reveal, watches the viewers through the camera presence detector
 * while the gate monitors, and turns the gate's effects into progress reports, breach reports,
 * content loading and the viewer's UI state. Reports and verdicts pass as suspend jobs through one
 * queue drained in order; the tap actions (verify, save, save confirmed, save dismissed) are the
 * bound references the route builds on this controller.
 */
package app.spirit.messenger.protectedmedia

import androidx.compose.ui.graphics.ImageBitmap
import androidx.room.`RoomDatabase$closeBarrier$1`
import app.relay.storage.SpiritKeystore
import app.spirit.identity.ProtectedBreachReason
import app.spirit.messenger.data.AttachmentContent
import app.spirit.messenger.data.MessengerCallback
import app.spirit.messenger.data.ProtectedV2Source
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.data.offerSave
import app.spirit.messenger.data.reportViewProgress
import app.spirit.messenger.data.runViewerClock
import app.spirit.messenger.data.saveProgress
import app.spirit.messenger.openV2Session
import app.spirit.messenger.spiritmode.AndroidXSpiritAuthenticator
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.spiritmode.SpiritAuthPurpose
import app.spirit.messenger.spiritmode.SpiritAuthResult
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.messenger.spiritmode.SpiritSecureSessionManager
import app.spirit.messenger.spiritmode.SpiritSessionState
import app.spirit.messenger.spiritmode.UnavailableKind
import app.spirit.messenger.ui.ScanRouteLambda
import app.spirit.messenger.ui.drainQueue
import app.spirit.presence.CameraPresenceDetector
import app.spirit.presence.DetectorHealth
import app.spirit.presence.PresenceUnavailable
import app.spirit.presence.PresenceVerdictListener
import app.spirit.presence.ViewingVerdict
import app.spirit.ui.screens.spiritmode.ProtectedV2Phase
import app.spirit.ui.screens.spiritmode.ProtectedV2ViewerUi
import app.spirit.ui.screens.spiritmode.RemovedReason
import com.google.zxing.Result
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns one protected V2 view: the gate and its viewer continuity, the opened content, the presence
 * session ([viewing], a holder of the detector) and the viewer state. An ended controller is final.
 */
class ProtectedV2ViewerController(
    internal val source: ProtectedV2Source,
    internal val contactId: String,
    internal val messageId: String,
    internal val keys: KeyringPhoneKeys,
    internal val authenticator: AndroidXSpiritAuthenticator,
    internal val sessions: SpiritSecureSessionManager,
    /** A new presence session holding its detector, or null when the camera may not be used. */
    private val presence: () -> Result?,
    internal val scope: CoroutineScope,
    /** Decodes photo bytes for display; null when they are no image. */
    private val decode: (ByteArray) -> ImageBitmap?,
    /** Handed to the source when the media is opened. */
    private val callback: MessengerCallback,
    /** Reports an ended view, with whether the media is to be deleted. */
    private val viewEnded: suspend (Boolean) -> Unit,
    /** The route's title (session tag) for this media; the V2 screen shows its own headings. */
    internal val tag: String?,
) {
    internal var clock: () -> Long = SpiritModeRuntime.clock
    internal val tickMs = 100L

    // Null until the session has loaded.
    internal var gate: ProtectedAuthGate? = null
    internal var continuity: ProtectedContinuity? = null
    internal var ended = false
    internal var verifying = false
    internal var pausedStrike = false
    internal var confirmingSave = false
    internal var canSave = false
    internal var content: AttachmentContent? = null
    // The presence session verdicts belong to; verdicts of an earlier session are dropped.
    internal var viewing: Result? = null
    private var ticker: Job? = null
    private var isVideo = false
    private var removed: RemovedReason? = null
    private var unavailable: UnavailableKind? = null

    val state = MutableStateFlow(ui(ProtectedV2Phase.Checking))
    val image = MutableStateFlow<ImageBitmap?>(null)
    val video = MutableStateFlow<ByteArray?>(null)
    val saveRequest = MutableStateFlow<AttachmentContent?>(null)
    internal val queue = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        scope.launch { drainQueue() }
    }

    /** Loads the view session and asks the viewer to verify, or ends when nothing may be shown. */
    suspend fun start() {
        if (gate != null || ended) return
        val session = try {
            source.protectedV2Session(contactId, messageId)
        } catch (e: UserFacingException) {
            finish(ui(ProtectedV2Phase.Ended, title = e.message ?: "This protected media is no longer available."))
            return
        }
        if (ended) return
        val policy = session.policy
        canSave = policy.download
        isVideo = session.videoDurationMs != null
        val opened = ProtectedAuthGate(
            policy, session.strikes, session.visibleMs, session.viewsUsed, session.sessionOpen, STRIKE_LIMIT,
            session.videoDurationMs,
        )
        // No views left: nothing is shown and no view is used.
        if (!opened.counted && !policy.viewAllowed(opened.viewsUsed)) {
            finish(ui(ProtectedV2Phase.Ended, title = "This protected media has no views left."))
            return
        }
        opened.state = ProtectedV2State.AUTH_REQUIRED
        continuity = ProtectedContinuity(opened, policy.viewers)
        gate = opened
        render()
        verify()
    }

    /** The verify tap: hands over to recovery or starts authentication. */
    fun verify() {
        `RoomDatabase$closeBarrier$1`(0, this, ProtectedV2ViewerController::class.java, "verify", "verify()V", 0, 7.toByte()).invoke()
    }

    /** The save tap: asks for confirmation while the content is visible. */
    fun onSave() {
        `RoomDatabase$closeBarrier$1`(0, this, ProtectedV2ViewerController::class.java, "onSave", "onSave()V", 0, 8.toByte()).invoke()
    }

    fun onSaveConfirmed() {
        `RoomDatabase$closeBarrier$1`(0, this, ProtectedV2ViewerController::class.java, "onSaveConfirmed", "onSaveConfirmed()V", 0, 9.toByte()).invoke()
    }

    fun onSaveDismissed() {
        `RoomDatabase$closeBarrier$1`(0, this, ProtectedV2ViewerController::class.java, "onSaveDismissed", "onSaveDismissed()V", 0, 10.toByte()).invoke()
    }

    /** Authenticates with strong biometrics for [gate], then the viewers are checked; the media opens at the reveal. */
    suspend fun verify(gate: ProtectedAuthGate) {
        val result = try {
            val ring = keys.keyring()
            val cipher = withContext(Dispatchers.IO) { ring.keystore.unwrapCipher(SpiritKeystore.Purpose.ProtectedMedia) }
            authenticator.authenticate(SpiritAuthPurpose.ProtectedMedia, cipher)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SpiritAuthResult.Unavailable(UnavailableKind.Permanent)
        }
        verifying = false
        if (ended) return
        apply(gate.onAuthResult(result))
    }

    /** Offers a copy of the content for saving when the source allows it. */
    suspend fun save(content: AttachmentContent) = offerSave(content)

    /** An interruption reported by the route (background, incoming call). */
    fun onInterrupted(cause: Interruption) {
        val active = gate ?: return
        if (!ended) apply(active.onInterruption(cause, clock()))
    }

    /** The protected media changed: the session is checked again and a revoked one ends the view. */
    fun onProtectedChange(version: Long) {
        val active = gate ?: return
        if (!ended && !active.state.terminal) scope.launch(block = openV2Session(this, active))
    }

    internal fun apply(effects: List<ProtectedV2Effect>) {
        val active = gate ?: return
        for (effect in effects) {
            when (effect) {
                ProtectedV2Effect.Reveal -> if (content == null) queue.trySend { load() }
                ProtectedV2Effect.Conceal, ProtectedV2Effect.AttemptEnded -> Unit
                ProtectedV2Effect.StartMonitoring -> startMonitoring()
                ProtectedV2Effect.StopMonitoring -> stopMonitoring()
                is ProtectedV2Effect.CountView -> {
                    val strikes = active.strikes
                    val visibleMs = active.visibleMs
                    queue.trySend { reportViewProgress(strikes, visibleMs, effect) }
                }
                is ProtectedV2Effect.SaveProgress -> {
                    val viewsUsed = active.viewsUsed
                    queue.trySend { saveProgress(effect, viewsUsed) }
                }
                is ProtectedV2Effect.PausedForStrike -> pausedStrike = true
                is ProtectedV2Effect.ProtectionUnavailable -> unavailable = effect.kind
                is ProtectedV2Effect.Breach -> {
                    wipe()
                    removed = when (effect.reason) {
                        BreachReason.VIEWER_LIMIT_EXCEEDED -> RemovedReason.ExtraViewer
                        BreachReason.REPEATED_VIEW_INTERRUPTION -> RemovedReason.Interrupted
                        BreachReason.RECORDING_DEVICE_DETECTED -> RemovedReason.Device
                    }
                    val reason = ProtectedBreachReason.valueOf(effect.reason.name)
                    queue.trySend { source.protectedV2Breach(contactId, messageId, reason) }
                }
                is ProtectedV2Effect.ViewEnded -> {
                    wipe()
                    queue.trySend { viewEnded(effect.delete) }
                    finish(
                        ui(
                            ProtectedV2Phase.Ended,
                            body = if (effect.delete) "This protected media can't be opened again." else "",
                        ),
                    )
                }
            }
        }
        if (!ended) render()
    }

    internal fun render() {
        val active = gate ?: return
        val shown = image.value != null || video.value != null
        val phase = when (active.state) {
            ProtectedV2State.SEALED, ProtectedV2State.AUTH_REQUIRED, ProtectedV2State.AUTHENTICATING,
            ProtectedV2State.REAUTH_REQUIRED -> when {
                unavailable != null -> ProtectedV2Phase.Unavailable
                pausedStrike && active.state == ProtectedV2State.REAUTH_REQUIRED -> ProtectedV2Phase.Paused
                else -> ProtectedV2Phase.Verify
            }
            ProtectedV2State.VIEWER_CHECK -> ProtectedV2Phase.Checking
            ProtectedV2State.VISIBLE -> if (shown) ProtectedV2Phase.Visible else ProtectedV2Phase.Checking
            ProtectedV2State.CONCEALED, ProtectedV2State.BREACH_PENDING -> ProtectedV2Phase.Concealed
            ProtectedV2State.BREACH_CONFIRMED -> ProtectedV2Phase.Removed
            else -> ProtectedV2Phase.Ended
        }
        // Example: a 10 s budget with 2.5 s seen gives progress 0.25 and "8s" left.
        val left = (active.budgetMs - active.visibleMs).coerceAtLeast(0L)
        state.value = ui(
            phase,
            strikes = active.strikes,
            strikeLimit = active.strikeLimit,
            remaining = "${(left + 999L) / 1000L}s",
            progress = active.visibleMs.toFloat() / active.budgetMs,
            body = when (unavailable) {
                UnavailableKind.Permanent -> "This phone can't verify you with strong biometrics."
                UnavailableKind.Temporary -> "Verification isn't possible right now. Try again later."
                null -> ""
            },
            recovery = sessions.state == SpiritSessionState.RECOVERY_REQUIRED,
        )
    }

    /** Ends the view with [ui] shown from now on. */
    fun finish(ui: ProtectedV2ViewerUi) {
        shutDown()
        state.value = ui
    }

    /** Stops watching and wipes the opened content; queued reports still run. */
    fun shutDown() {
        ended = true
        stopMonitoring()
        wipe()
    }

    private suspend fun load() {
        if (ended || content != null) return
        val opened = try {
            source.openProtectedV2(contactId, messageId, callback)
        } catch (e: UserFacingException) {
            gate?.let { active -> ArrayList<ProtectedV2Effect>().also { active.stopVisible(clock(), it); apply(it) } }
            finish(ui(ProtectedV2Phase.Ended, title = e.message ?: "This protected media is no longer available."))
            return
        }
        if (ended) {
            opened.wipe()
            return
        }
        if (isVideo || opened.mime.startsWith("video/")) {
            isVideo = true
            video.value = opened.bytes
        } else {
            val decoded = decode(opened.bytes)
            if (decoded == null) {
                opened.wipe()
                finish(ui(ProtectedV2Phase.Ended, title = "This photo can't be shown."))
                return
            }
            image.value = decoded
        }
        content = opened
        render()
    }

    private fun startMonitoring() {
        val cont = continuity ?: return
        if (ended || viewing != null) return
        val session = presence()
        // Without the camera, a watching view pauses as it does for a busy camera.
        if (session == null) {
            queue.trySend { if (!ended && cont.watching()) { cont.reset(); apply(cont.gate.onInterruption(Interruption.CameraBusy, clock())) } }
            return
        }
        viewing = session
        cont.reset()
        (session.text as CameraPresenceDetector).start(object : PresenceVerdictListener {
            override fun onVerdict(verdict: ViewingVerdict) {
                queue.trySend { hub(3, session, cont, verdict) }
            }

            override fun onUnavailable(reason: PresenceUnavailable) {
                queue.trySend { hub(2, session, cont, DetectorHealth.entries[reason.ordinal + 1]) }
            }
        })
        ticker?.cancel()
        ticker = scope.launch { runViewerClock(this@ProtectedV2ViewerController, cont) }
    }

    private fun stopMonitoring() {
        (viewing?.text as? CameraPresenceDetector)?.stop()
        viewing = null
        ticker?.cancel()
        ticker = null
    }

    // Verdicts and detector health go through the route's handlers; each checks [viewing] itself.
    private suspend fun hub(kind: Int, session: Result, cont: ProtectedContinuity, value: Any) {
        (ScanRouteLambda(kind.toByte(), session, this, cont, value, null) as suspend CoroutineScope.() -> Any?).invoke(scope)
    }

    private fun wipe() {
        content?.wipe()
        content = null
        image.value = null
        video.value = null
    }

    private fun ui(
        phase: ProtectedV2Phase,
        title: String = "",
        body: String = "",
        strikes: Int = 0,
        strikeLimit: Int = STRIKE_LIMIT,
        remaining: String = "",
        progress: Float = 0f,
        recovery: Boolean = false,
    ) = ProtectedV2ViewerUi(
        phase, isVideo, strikes, strikeLimit, remaining, progress, removed, title, body, verifying, recovery, canSave,
        confirmingSave,
    )

    companion object {
        /** Interruptions allowed before a view is removed. */
        const val STRIKE_LIMIT = 3
    }
}
