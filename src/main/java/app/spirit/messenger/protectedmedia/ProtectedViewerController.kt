/*
 * Runs one protected-photo viewing attempt. It loads the caption policy, builds a view engine,
 * feeds it camera presence signals and periodic ticks, and turns the effects the engine returns
 * into decryption, event emission and viewer UI states. Camera signals, ticks, decryption, saves
 * and event emissions all pass as suspend jobs through one unlimited channel, which a single
 * coroutine drains, so engine calls and their effects run one at a time in arrival order. The UI
 * reads the state, image and saveRequest flows. Start must succeed before the camera or ticker can
 * exist, and once the ended flag is set, startCamera and decrypt refuse to run.
 */
package app.spirit.messenger.protectedmedia

import android.os.SystemClock
import androidx.compose.ui.graphics.ImageBitmap
import androidx.datastore.core.DataStoreImplDataLambda
import app.spirit.messenger.data.AttachmentContent
import app.spirit.messenger.data.ProtectedSource
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.openSession
import app.spirit.presence.CameraPresenceDetector
import app.spirit.presence.PresenceUnavailable
import app.spirit.presence.PresenceVerdictListener
import app.spirit.presence.ViewingVerdict
import app.spirit.ui.screens.conversation.ProtectedPhase
import app.spirit.ui.screens.conversation.ProtectedViewerUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns one protected-view attempt: the decrypted bytes, the camera presence detector, the view engine and the viewer
 * state. An ended attempt is final.
 *
 * Engine effects are applied here: a reveal decrypts once, a second-stage signal is passed on to the detector, and an
 * ended view or attempt moves the viewer to its terminal state.
 */
class ProtectedViewerController(
    internal val chats: ProtectedSource,
    internal val contactId: String,
    internal val messageId: String,
    internal val detector: CameraPresenceDetector,
    private val scope: CoroutineScope,
    private val decode: (ByteArray) -> ImageBitmap?,
    /** Reads the one-time intro flag. */
    internal val introSeen: () -> Boolean,
    /** Records the intro flag. */
    private val markIntroSeen: () -> Unit,
    internal val config: ProtectedMediaConfig = ProtectedMediaConfig.DEFAULT,
    internal val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // The ticker queues an engine tick every 100 ms, so visible time and progress advance in steps
    // of about this size.
    internal val tickMs = 100L

    // The end method sets a final Ended value here, and apply skips rendering once ended, so that
    // value is never overwritten by a later render.
    val state = MutableStateFlow(ProtectedViewerUi(ProtectedPhase.Checking, "Checking viewing conditions…", "Hold your phone in front of you."))

    // Null both before decryption and after wipe; render treats null as "not opened yet" even when
    // the engine says Visible.
    val image = MutableStateFlow<ImageBitmap?>(null)

    // Kept only so wipe can zero it; a non-null value also means decryption already succeeded,
    // which makes later decrypt jobs return at once.
    private var bytes: ByteArray? = null
    // Set by start once the caption loads; apply, startCamera, onResumed and close do nothing with
    // the engine while it is null.
    internal var engine: ProtectedViewEngine? = null
    private var ticker: Job? = null
    // Guards against a second detector.start after resume and makes stopCamera call detector.stop
    // at most once per arming.
    private var cameraOn = false
    // Set by end and close; after that the camera cannot be re-armed, decrypt returns early and
    // apply stops rendering.
    internal var ended = false
    /** Whether Save to Gallery is offered. */
    internal var canSave = false
    /** The saveable copy handed to the UI once [saveProtected] succeeds. */
    val saveRequest = MutableStateFlow<AttachmentContent?>(null)

    // Work that talks to [apply] is queued here and drained in order by a single consumer.
    internal val queue = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        // Each job runs to completion before the next is taken, so a job that queues more work,
        // such as a Reveal queuing decrypt, sees that work run after it.
        scope.launch {
            // A failing job must not stop the consumer.
            for (job in queue) coroutineScope { runCatching { job() } }
        }
    }

    /** Starts the viewer, or shows the intro first when the user has not accepted protected viewing yet. */
    fun open() {
        // Returns after showing the intro; start is then expected to be called once the user
        // accepts.
        if (!introSeen()) {
            state.value = ProtectedViewerUi(
                ProtectedPhase.Intro,
                "Protected Viewing",
                "Protected Viewing uses your front camera to watch the viewing conditions while private media is open. " +
                    "The camera image is processed on this device and is not displayed, recorded or uploaded.\n\n" +
                    "Protected media is hidden when the viewing conditions set by the sender change or become uncertain, " +
                    "and the sender's settings decide what happens next. It may not always be perfect.",
            )
            return
        }
        start()
    }

    /** Opens the attempt and arms the camera. */
    fun start() {
        // The caption load runs outside the queue, but no queued engine work exists until the
        // engine is assigned below.
        state.value = ProtectedViewerUi(ProtectedPhase.Checking, "Getting the protected photo…", "")
        scope.launch {
            try {
                // begin loads the session, builds the engine and arms the camera, or ends the viewer.
                begin()
                // The intro flag is recorded only once an engine exists, so a failure here shows
                // the intro again on the next open.
                if (engine != null) markIntroSeen()
            } catch (error: UserFacingException) {
                end(error.message ?: "This protected photo is no longer available.", "")
            }
        }
    }

    internal fun startCamera() {
        val active = engine ?: return
        // A terminal or Sealed engine never arms the camera, and cameraOn keeps onResumed from
        // starting the detector twice.
        if (cameraOn || ended || active.state.terminal || active.state == ProtectedState.Sealed) return
        cameraOn = true
        // The detector callbacks use trySend, which does not suspend on an unlimited channel; each
        // verdict (or the camera becoming unavailable) is applied to the engine when its job runs.
        detector.start(object : PresenceVerdictListener {
            override fun onVerdict(verdict: ViewingVerdict) {
                queue.trySend { (DataStoreImplDataLambda(this@ProtectedViewerController, verdict, null, 22.toByte()) as suspend (Any?) -> Any?).invoke(null) }
            }

            override fun onUnavailable(reason: PresenceUnavailable) {
                queue.trySend { (DataStoreImplDataLambda(this@ProtectedViewerController, reason, null, 21.toByte()) as suspend (Any?) -> Any?).invoke(null) }
            }
        })
        // Any earlier ticker is cancelled first so only one loop feeds ticks.
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                delay(tickMs)
                // Ticks share the queue with signals, so the engine never sees a tick and a signal
                // at the same time.
                queue.send { apply(active.tick(clock())) }
            }
        }
    }

    private fun stopCamera() {
        if (cameraOn) detector.stop()
        cameraOn = false
        ticker?.cancel()
        ticker = null
    }

    // Runs only as a queued job, queued from the Reveal effect.
    private suspend fun decrypt() {
        if (ended || bytes != null) return
        val content = try {
            chats.openProtected(contactId, messageId)
        } catch (error: UserFacingException) {
            end(error.message ?: "This protected photo is no longer available.", "")
            return
        }
        // The attempt may have ended while openProtected suspended; the fresh plaintext is then
        // wiped instead of kept.
        if (ended) {
            content.wipe()
            return
        }
        val decoded = decode(content.bytes)
        // Bytes that do not decode are wiped and end the attempt rather than leaving a Visible
        // engine with no image.
        if (decoded == null) {
            content.wipe()
            end("This photo can't be shown.", "")
            return
        }
        bytes = content.bytes
        image.value = decoded
        // Re-renders so a Visible engine moves from "Opening the protected photo…" to the photo.
        engine?.let(::render)
    }

    internal fun apply(effects: List<ProtectedEffect>) {
        val active = engine ?: return
        for (effect in effects) {
            when (effect) {
                // The decrypt is queued because it suspends and apply does not. Several Reveals
                // before decryption finishes can queue several decrypts, but every one after the
                // first returns on the bytes check.
                ProtectedEffect.Reveal -> if (bytes == null) queue.trySend { decrypt() }
                is ProtectedEffect.Conceal -> { /* rendered from the engine state below */ }
                is ProtectedEffect.SecondStage -> detector.second = effect.on
                ProtectedEffect.StopCamera -> stopCamera()
                is ProtectedEffect.ViewEnded -> {
                    // The plaintext is wiped before the event is queued and the viewer ends; a
                    // null event sink means nothing is emitted.
                    wipe()
                    queue.trySend { chats.protectedViewEnded(contactId, messageId, effect.final_, effect.delete) }
                    // Example: delete=true gives "Protected photo removed" with the cannot-open
                    // body; delete=false, final=true gives "View complete" with that body; both
                    // false gives an empty body.
                    end(
                        title = if (effect.delete) "Protected photo removed" else "View complete",
                        body = if (effect.final_ || effect.delete) "This protected photo can't be opened again." else "",
                    )
                }
                is ProtectedEffect.SaveVisible -> queue.trySend { chats.protectedVisible(contactId, messageId, effect.visibleMs) }
                is ProtectedEffect.CountView -> queue.trySend { chats.protectedViewCounted(contactId, messageId, effect.viewsUsed) }
                ProtectedEffect.Breach -> {
                    wipe()
                    queue.trySend { chats.protectedBreach(contactId, messageId) }
                    end(
                        "Privacy protection activated",
                        "This media has been removed because more viewers were detected than the sender allowed.",
                    )
                }
                is ProtectedEffect.AttemptEnded -> when (effect.reason) {
                    // NoViewer and Uncertain share a title and differ only in the body text.
                    AttemptEnd.NoViewer, AttemptEnd.Uncertain -> end(
                        "Protected viewing paused",
                        if (effect.reason == AttemptEnd.NoViewer)
                            "Spirit couldn't see a viewer. Nothing was shown and no view was used."
                        else
                            "Spirit couldn't confirm the viewing conditions. Nothing was shown and no view was used. Better light may help.",
                    )
                    AttemptEnd.CameraUnavailable -> end("Protected Viewing can't start while the camera is unavailable.", "")
                    AttemptEnd.Permission -> end("Camera access is required for this protected message.", "")
                    AttemptEnd.Unsupported -> end("This device cannot use Protected Viewing.", "")
                    AttemptEnd.NotAllowed -> end("This protected photo has no views left.", "")
                }
            }
        }
        // Skipped once any effect above has ended the attempt, so the Ended screen stays.
        if (!ended) render(active)
    }

    private fun render(active: ProtectedViewEngine) {
        state.value = when (active.state) {
            ProtectedState.Visible -> {
                // Example: photoSeconds 10 and visibleMs 2500 give progress 2500/10000 = 0.25.
                if (image.value == null) ProtectedViewerUi(ProtectedPhase.Checking, "Opening the protected photo…", "")
                else ProtectedViewerUi(
                    phase = ProtectedPhase.Visible,
                    progress = active.visibleMs.toFloat() / (active.policy.photoSeconds * 1000L),
                    canSave = canSave,
                )
            }
            // A null conceal reason is shown the same as NoViewer, as the neutral checking screen.
            ProtectedState.Concealed, ProtectedState.BreachPending, ProtectedState.AwaitingViewer -> when (active.concealReason) {
                ConcealReason.NoViewer, ConcealReason.Starting, null ->
                    ProtectedViewerUi(ProtectedPhase.Checking, "Checking viewing conditions…", "Hold your phone in front of you.")
                ConcealReason.Uncertain, ConcealReason.Focus ->
                    ProtectedViewerUi(ProtectedPhase.Concealed, "Protected viewing paused", "Hold your phone in front of you to continue.")
                // The body depends on whether a photo had already been decoded when the extra
                // viewer appeared.
                ConcealReason.TooMany -> ProtectedViewerUi(
                    ProtectedPhase.Concealed,
                    "Privacy protection activated",
                    if (image.value != null) "Another viewer appears to be present." else "More viewers are present than the sender allowed.",
                )
                ConcealReason.Camera ->
                    ProtectedViewerUi(ProtectedPhase.Concealed, "Protected viewing paused", "The camera is unavailable.")
            }
            // Ended and Sealed keep whatever the viewer already shows.
            else -> state.value
        }
    }

    /** The app moved to the background: hide immediately and release the camera. */
    fun onPaused() {
        engine?.let { active ->
            val now = clock()
            // A terminal or Sealed engine yields no effects; the camera is still stopped below.
            val effects = if (active.state.terminal || active.state == ProtectedState.Sealed) emptyList() else {
                val out = mutableListOf<ProtectedEffect>()
                active.accrue(now, out)
                // This is read after accrue but before cancelPending, so the choice below uses the
                // state as accrued.
                val breached = active.state == ProtectedState.BreachPending
                active.cancelPending(out)
                // Example: a non-strict policy with no pending breach is only hidden with Focus
                // and can continue after resume; a strict policy whose photo was never shown gives
                // up with NoViewer.
                if (active.policy.strict || breached) {
                    active.hide(ConcealReason.Focus, now, out)
                    // fail closed: a shown photo ends the view, otherwise the attempt is given up
                    if (active.revealedEver) active.endView(out, false) else active.giveUp(if (breached) AttemptEnd.Uncertain else AttemptEnd.NoViewer, out)
                } else {
                    active.hide(ConcealReason.Focus, now, out)
                }
                out
            }
            apply(effects)
        }
        // Runs even when no engine exists, so a paused screen never holds the camera.
        stopCamera()
    }

    /** The app returned: conceal and re-arm the camera; visibility is earned again by confirmed presence. */
    fun onResumed() {
        val active = engine ?: return
        val now = clock()
        // Only a Focus conceal, which onPaused sets, is reset here; other reasons give no effects,
        // and startCamera below still refuses terminal or Sealed engines.
        val effects = if (active.state.terminal || active.state == ProtectedState.Sealed || active.concealReason != ConcealReason.Focus) emptyList()
        else {
            active.concealReason = ConcealReason.NoViewer
            active.concealedSince = now
            // Clearing the streak means presence must be confirmed again before the photo can
            // reappear.
            active.goodStreak = 0
            listOf(ProtectedEffect.Conceal(ConcealReason.NoViewer))
        }
        apply(effects)
        startCamera()
    }

    /** Asks for the saveable copy of the photo and publishes it on [saveRequest]. */
    fun saveProtected() {
        // Queued so the save runs after pending engine work; a UserFacingException publishes
        // nothing.
        queue.trySend { save() }
    }

    internal suspend fun save() {
        val content = try {
            chats.saveProtected(contactId, messageId)
        } catch (error: UserFacingException) {
            null
        }
        if (content != null) saveRequest.value = content
    }

    /** The protected media changed: the session is checked again and a revoked one ends the view. */
    fun onProtectedChange(version: Long) {
        val active = engine ?: return
        if (!ended && !active.state.terminal) scope.launch(block = openSession(this, active))
    }

    /**
     * Ends the viewer: accounts a still running attempt, stops the camera and wipes the plaintext. Called on leaving
     * the screen.
     */
    fun close() {
        if (!ended) engine?.let { active ->
            val now = clock()
            // A finished engine only needs its camera released.
            val effects = if (active.state.terminal || active.state == ProtectedState.Sealed) {
                listOf(ProtectedEffect.StopCamera)
            } else {
                buildList<ProtectedEffect> {
                    active.accrue(now, this)
                    active.cancelPending(this)
                    // Leaving the screen conceals first, then accounts the attempt.
                    add(ProtectedEffect.Conceal(active.concealReason ?: ConcealReason.NoViewer))
                    // A photo that was ever shown counts as an ended view; otherwise the attempt
                    // is given up without using a view.
                    if (active.revealedEver) {
                        active.endView(this, false)
                    } else {
                        active.giveUp(AttemptEnd.NoViewer, this)
                    }
                }
            }
            apply(effects)
        }
        stopCamera()
        wipe()
        // The flag is set after apply so these effects are still handled and rendered; from here
        // on, the camera and decryption stay off.
        ended = true
    }

    internal fun end(title: String, body: String) {
        // The flag is set first so no render or camera restart triggered while stopping can
        // override the Ended state.
        ended = true
        stopCamera()
        wipe()
        state.value = ProtectedViewerUi(ProtectedPhase.Ended, title, body)
    }

    private fun wipe() {
        // The plaintext array is zeroed in place before its reference is dropped, and the bitmap
        // is cleared from the UI.
        bytes?.fill(0)
        bytes = null
        image.value = null
    }
}

/**
 * Loads the protected session and starts the viewing engine, or ends the
 * viewer when the photo is gone or the front camera can't see enough faces.
 */
internal suspend fun ProtectedViewerController.begin() {
    // protectedSession opens the session, then prepareProtected runs. The opened session is used
    // only when both calls succeed.
    val session = try {
        val opened = chats.protectedSession(contactId, messageId)
        chats.prepareProtected(contactId, messageId)
        opened
    } catch (e: CancellationException) {
        throw e
    } catch (e: UserFacingException) {
        // A user-facing failure ends the viewer with its message, or a default text when it has
        // none, and an empty second line.
        end(e.message ?: "This protected photo is no longer available.", "")
        return
    }
    // If ended was set while the session loaded, begin stops here.
    if (ended) return
    val policy = session.policy
    canSave = policy.download
    val capability = detector.capability
    val viewers = policy.viewers
    // The engine starts only when the detector is supported and can track more faces than the
    // policy's viewers. For example, maxFaces 2 with viewers 1 starts it, while maxFaces 1 with
    // viewers 1, or an unsupported detector, falls through to end below.
    if (capability.supported) {
        val maxFaces = capability.maxFaces
        if (maxFaces > viewers) {
            // The engine continues from the session's used views, visible time and open flag
            // rather than from zero.
            val engine = ProtectedViewEngine(
                policy, config, session.viewsUsed, session.visibleMs, session.sessionOpen, maxFaces,
            )
            this.engine = engine
            val now = clock()
            // Picks the opening effects. Any state other than Sealed gives none. An uncounted
            // attempt whose view the policy doesn't allow ends as NotAllowed and stops the camera.
            val effects: List<ProtectedEffect> = when {
                engine.state != ProtectedState.Sealed -> emptyList()
                !engine.counted && !policy.viewAllowed(engine.viewsUsed) ->
                    listOf(ProtectedEffect.AttemptEnded(AttemptEnd.NotAllowed), ProtectedEffect.StopCamera)
                maxFaces <= policy.viewers ->
                    listOf(ProtectedEffect.AttemptEnded(AttemptEnd.Unsupported), ProtectedEffect.StopCamera)
                else -> {
                    // Otherwise the engine moves to AwaitingViewer, concealed for Starting, with
                    // start and conceal times both at now. The uncertain and pending times are set
                    // to -1L, and the counters and flag are reset.
                    engine.state = ProtectedState.AwaitingViewer
                    engine.concealReason = ConcealReason.Starting
                    engine.startedAt = now
                    engine.concealedSince = now
                    engine.uncertainSince = -1L
                    engine.pendingSince = -1L
                    engine.pendingPrimary = 0
                    engine.pendingSecondExceeds = false
                    engine.goodStreak = 0
                    listOf(ProtectedEffect.Conceal(ConcealReason.Starting))
                }
            }
            // apply runs the chosen effects before the camera is started.
            apply(effects)
            startCamera()
            return
        }
    }
    // Reached when the detector is unsupported or tracks no more faces than the policy's viewers.
    end(
        "This device cannot use Protected Viewing.",
        "Its front camera can't check the viewing conditions this photo needs.",
    )
}
