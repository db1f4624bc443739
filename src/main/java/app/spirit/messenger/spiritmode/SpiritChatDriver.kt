/*
 * Turns screen visibility, focus loss, verification requests and detector readings into calls on a
 * shared session manager, made while holding a lock on that manager. The returned effects are then
 * carried out outside the lock. Those effects update the published View, start or stop one camera
 * presence source, and tell the messenger repository to close the spirit session. After visibility
 * and focus events, reconcile re-derives what should be running from the manager state and tears
 * down anything left over. Verification runs the conversation listing on the given scope, and the
 * view is revealed only when the manager reaches SECURE_SESSION_ACTIVE.
 */
package app.spirit.messenger.spiritmode

import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.SpiritResult
import app.spirit.messenger.data.closeSpiritConversation
import app.spirit.messenger.data.listSpiritConversations
import app.spirit.presence.ViewingSignal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Android side of [SpiritSecureSessionManager]: it carries out the effects the
 * manager decides on and publishes the resulting [View].
 */
class SpiritChatDriver(
    val sessions: SpiritSecureSessionManager,
    val keys: KeyringPhoneKeys,
    private val authenticator: AndroidXSpiritAuthenticator,
    private val repo: Messenger,
    private val pinKey: PinKey,
    private val scope: CoroutineScope,
    private val newSource: () -> CameraPresenceSource?,
) {

    /**
     * relocked is sticky: a Conceal sets it when content was revealed or the reason is in RELOCK,
     * and only a Reveal clears it.
     */
    data class View(
        val revealed: Boolean = false,
        val relocked: Boolean = false,
        val verifying: Boolean = false,
        val needPin: Boolean = false,
        val message: String? = null,
        val recoveryRequired: Boolean = false,
        val isForwardDraft: Boolean = false,
    )

    private val io: CoroutineDispatcher = Dispatchers.IO

    /**
     * reconcile checks source and holding to decide whether teardown is still needed; source is
     * non-null only while a detector started by StartMonitoring is running.
     */
    private var source: CameraPresenceSource? = null
    private var holding = false

    internal val _view = MutableStateFlow(View())
    val view: StateFlow<View> = _view

    // ---------- Entry / departure ----------

    /** Called as Spirit Chat becomes visible or leaves view. */
    fun foreground(visible: Boolean) {
        val effects = synchronized(sessions) {
            sessions.spiritChatForeground = visible
            if (visible) emptyList() else {
                // A RECOVERY_REQUIRED state is left alone when the chat is hidden, so the recovery
                // message survives leaving and re-entering.
                if (sessions.state == SpiritSessionState.RECOVERY_REQUIRED) emptyList()
                else {
                    // A watched session is ended as LOCKED, and then the state is forced to LOCKED
                    // anyway unless end moved it to RECOVERY_REQUIRED.
                    val e = if (sessions.watching()) {
                        sessions.end(SpiritSessionState.LOCKED, SpiritConcealReason.LeftChat)
                    } else {
                        emptyList()
                    }
                    if (sessions.state != SpiritSessionState.RECOVERY_REQUIRED) {
                        sessions.state = SpiritSessionState.LOCKED
                    }
                    e
                }
            }
        }
        // Effects are applied after the lock is released, and reconcile then catches anything
        // still running that end did not cover.
        apply(effects)
        reconcile()
    }

    /** Focus lost: end a watched session as concealed. */
    fun onFocusLost() {
        val effects = synchronized(sessions) {
            // Focus loss ends the session as CONCEALED with reason Focus, not as LOCKED, and does
            // nothing when the session is not being watched.
            if (sessions.watching()) sessions.end(SpiritSessionState.CONCEALED, SpiritConcealReason.Focus)
            else emptyList()
        }
        apply(effects)
        reconcile()
    }

    /**
     * Bring the running detector and key holding back in line with the manager state.
     */
    fun reconcile() {
        val s = sessions.state
        val active = s == SpiritSessionState.AUTHENTICATED ||
            s == SpiritSessionState.SECURE_SESSION_ACTIVE ||
            s == SpiritSessionState.VIEWER_UNCERTAIN
        // Example: the state is LOCKED but a source is still running, so the code conceals with
        // lastConceal (or LeftChat), drops keys and stops monitoring. If content was revealed, the
        // conceal also sets relocked.
        if (!active && (holding || source != null || _view.value.revealed)) {
            apply(
                listOf(
                    SpiritSessionEffect.Conceal(
                        sessions.lastConceal ?: SpiritConcealReason.LeftChat,
                    ),
                    SpiritSessionEffect.DropKeys.INSTANCE,
                    SpiritSessionEffect.StopMonitoring.INSTANCE,
                ),
            )
        }
        val recoveryRequired = sessions.state == SpiritSessionState.RECOVERY_REQUIRED
        // The View is updated only when the flag changes. Leaving recovery clears the message, and
        // repeated calls do not overwrite newer messages.
        if (_view.value.recoveryRequired != recoveryRequired) {
            _view.update {
                it.copy(
                    recoveryRequired = recoveryRequired,
                    message = if (recoveryRequired) {
                        "Spirit Mode needs to be recovered on this phone. " +
                            "Your phone's security settings changed."
                    } else {
                        null
                    },
                )
            }
        }
    }

    // ---------- Verification ----------

    /**
     * Starts verification: asks for the PIN when no PIN epoch is active, otherwise
     * moves to authenticating and starts listing.
     */
    fun verify() {
        // This guard ignores repeated taps while a listing is already in flight.
        if (_view.value.verifying) return
        if (sessions.state == SpiritSessionState.RECOVERY_REQUIRED) {
            _view.update {
                it.copy(
                    recoveryRequired = true,
                    message = "Spirit Mode needs to be recovered on this phone. " +
                        "Your phone's security settings changed.",
                )
            }
            return
        }
        val effects: List<SpiritSessionEffect> = synchronized(sessions) {
            // Sessions that are already active, already authenticating or awaiting recovery are
            // not restarted.
            if (sessions.state == SpiritSessionState.AUTHENTICATED ||
                sessions.state == SpiritSessionState.SECURE_SESSION_ACTIVE ||
                sessions.state == SpiritSessionState.VIEWER_UNCERTAIN ||
                sessions.state == SpiritSessionState.AUTHENTICATING ||
                sessions.state == SpiritSessionState.RECOVERY_REQUIRED
            ) {
                emptyList()
            } else if (!sessions.pinEpoch.active()) {
                // Without an active PIN epoch the PIN is asked for first.
                sessions.state = SpiritSessionState.AUTH_REQUIRED
                listOf(SpiritSessionEffect.NeedPin.INSTANCE)
            } else {
                sessions.state = SpiritSessionState.AUTHENTICATING
                emptyList()
            }
        }
        // When the PIN is needed, the PIN request is shown and no listing is launched.
        if (effects.contains(SpiritSessionEffect.NeedPin.INSTANCE)) {
            _view.update { it.copy(needPin = true, message = null) }
            return
        }
        // The listing is launched only when the manager is in AUTHENTICATING after the locked
        // block.
        if (sessions.state != SpiritSessionState.AUTHENTICATING) return
        _view.update { it.copy(verifying = true, needPin = false, message = null) }
        scope.launch {
            try {
                runListing()
            } catch (t: Throwable) {
                // Any exception from the listing is routed through onOpenFailed and leaves the
                // view out of the verifying state.
                val end = synchronized(sessions) { sessions.onOpenFailed() }
                apply(end.effects)
                _view.update { it.copy(verifying = false, message = "We could not open the protected chat. Please try again.") }
            }
        }
    }

    // ---------- Listing ----------

    private suspend fun runListing() {
        // The tier is passed as a lambda, so the repository reads the manager state at the moment
        // it checks it rather than a value captured now.
        val result = repo.listSpiritConversations(tier = { sessions.state })
        when (result) {
            SpiritResult.RecoveryRequired -> {
                sessions.onKeyInvalidated()
                _view.update {
                    it.copy(
                        verifying = false,
                        needPin = false,
                        recoveryRequired = true,
                        message = "Spirit Mode needs to be recovered on this phone. Your phone's security settings changed.",
                    )
                }
            }
            SpiritResult.Failed -> {
                val end = synchronized(sessions) { sessions.onOpenFailed() }
                apply(end.effects)
                _view.update { it.copy(verifying = false, message = "We could not open the protected chat. Please try again.") }
            }
            is SpiritResult.Success -> {
                // If the state moved away from AUTHENTICATING while the listing ran, for example
                // through focus loss, nothing is revealed.
                if (sessions.state != SpiritSessionState.AUTHENTICATING) {
                    _view.update { it.copy(verifying = false, message = "Protected viewing was temporarily interrupted. Please check the view and try again.") }
                    return
                }
                val ready = synchronized(sessions) { sessions.onListingReady() }
                apply(ready)
                // The effects of onListingReady are applied first and may start the detector. The
                // view is revealed only if the manager then reports SECURE_SESSION_ACTIVE;
                // otherwise the session is treated as a detector failure.
                if (sessions.state == SpiritSessionState.SECURE_SESSION_ACTIVE) {
                    _view.update { it.copy(verifying = false, revealed = true, needPin = false, message = null) }
                } else {
                    val failed = synchronized(sessions) { sessions.onDetectorFailure() }
                    apply(failed)
                    _view.update { it.copy(verifying = false, message = "Protected viewing is temporarily unavailable.") }
                }
            }
        }
    }

    // ---------- Effects ----------

    fun apply(effects: List<SpiritSessionEffect>) {
        for (effect in effects) {
            when (effect) {
                SpiritSessionEffect.Reveal.INSTANCE -> _view.update {
                    it.copy(revealed = true, relocked = false, message = null)
                }
                is SpiritSessionEffect.Conceal -> _view.update {
                    it.copy(
                        revealed = false,
                        relocked = it.relocked ||
                            it.revealed ||
                            effect.reason in RELOCK,
                    )
                }
                SpiritSessionEffect.DropKeys.INSTANCE -> {
                    holding = false
                    repo.spiritSessionClosed()
                }
                SpiritSessionEffect.StartMonitoring.INSTANCE -> {
                    // At most one source runs; a StartMonitoring that arrives while one is already
                    // running is ignored.
                    if (source == null) {
                        val next = newSource()
                        // A source must report both PRESENCE and COUNT, because viewer counting
                        // depends on both; otherwise the detector-failure effects are applied in
                        // its place.
                        val supportsCount = next != null &&
                            ViewingSignal.PRESENCE in next.signals &&
                            ViewingSignal.COUNT in next.signals
                        if (next == null || !supportsCount) {
                            apply(sessions.onDetectorFailure())
                            _view.update { it.copy(message = "Protected viewing is temporarily unavailable.") }
                        } else {
                            source = next
                            // From here on, every reading from the source goes to onViewing.
                            next.start(::onViewing)
                        }
                    }
                }
                SpiritSessionEffect.StopMonitoring.INSTANCE -> {
                    // Idempotent and fire-and-forget: a detector that is already gone
                    // (or that throws while stopping) must never strand later effects.
                    val running = source
                    // The field is cleared before stop, so even if stop throws, source is null and
                    // a later StartMonitoring can create a fresh detector.
                    source = null
                    runCatching { running?.stop() }
                }
                SpiritSessionEffect.NeedPin.INSTANCE -> _view.update { it.copy(needPin = true) }
            }
        }
    }

    /** Handles one reading from the running detector. */
    private fun onViewing(signal: ViewingSignal, viewerCount: Int, proofConfidence: Float?) {
        val effects: List<SpiritSessionEffect> = synchronized(sessions) {
            when (signal) {
                ViewingSignal.PRESENCE -> sessions.onPresence(viewerCount)
                ViewingSignal.NOT_DETECTED -> sessions.onNotDetected()
                ViewingSignal.UNCERTAIN -> sessions.onUncertain()
                ViewingSignal.OBSTRUCTED -> sessions.onObstructed()
                ViewingSignal.DETECTOR_FAILED -> sessions.onDetectorFailure()
                // A location change counts only when proofEpoch.rotate accepts the confidence;
                // otherwise the reading produces no effects.
                ViewingSignal.LOCATION_CHANGED ->
                    if (sessions.proofEpoch.rotate(proofConfidence)) sessions.onLocationChanged() else emptyList()
                ViewingSignal.VIEWER_PRESENT -> sessions.onViewerPresent()
                else -> emptyList()
            }
        }
        apply(effects)
        // On a conceal, stop holding keys and close the open conversation.
        if (effects.any { it is SpiritSessionEffect.Conceal }) {
            holding = false
            _view.update { it.copy(needPin = false) }
            // The conversation is closed on the IO dispatcher, and any failure is discarded so
            // that the conceal already applied stands.
            scope.launch(io) { runCatching { repo.closeSpiritConversation() } }
        }
    }

    private companion object {
        /**
         * These reasons mark the view relocked even when nothing was revealed at the time of the
         * conceal.
         */
        val RELOCK = setOf(
            SpiritConcealReason.Departure,
            SpiritConcealReason.ExtraViewer,
            SpiritConcealReason.PossibleDevice,
            SpiritConcealReason.Uncertain,
            SpiritConcealReason.Timeout,
            SpiritConcealReason.DetectorFailure,
        )
    }
}
