/*
 * Builds suspend blocks, each meant to be launched as a coroutine body, for the main screen's
 * background work: binding the session, call coordinator effects, PIN and biometric unlock,
 * store-closure error mapping, messaging token removal, a bounded background check, protected
 * media viewers and playback. None of them runs anything until the returned block is invoked. They
 * keep no state of their own. They read and change the state of the objects passed in, such as the
 * coordinator's machine, the gate or engine state and the controller's ended flag.
 */
package app.spirit.messenger

import android.media.MediaPlayer
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.relay.storage.PinGuard
import app.relay.storage.WrongPinException
import app.spirit.identity.MarketGroup
import app.spirit.messenger.data.listings
import app.spirit.messenger.calls.CallCoordinator
import app.spirit.messenger.calls.CallEffect
import app.spirit.messenger.calls.CallInput
import app.spirit.messenger.calls.CallPhase
import app.spirit.messenger.calls.CallView
import app.spirit.messenger.calls.MessengerCalls
import app.spirit.messenger.calls.TurnCredential
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.ProtectedSource
import app.spirit.messenger.data.StoreClosedException
import app.spirit.messenger.data.UnlockResult
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.data.runBackgroundCheck
import app.spirit.messenger.notify.BackgroundCheck
import app.spirit.messenger.notify.SpiritWakeupService
import app.spirit.messenger.protectedmedia.ConcealReason
import app.spirit.messenger.protectedmedia.ProtectedAuthGate
import app.spirit.messenger.protectedmedia.ProtectedEffect
import app.spirit.messenger.protectedmedia.ProtectedState
import app.spirit.messenger.protectedmedia.ProtectedV2Effect
import app.spirit.messenger.protectedmedia.ProtectedV2State
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
import app.spirit.messenger.protectedmedia.ProtectedViewEngine
import app.spirit.messenger.protectedmedia.ProtectedViewerController
import app.spirit.messenger.spiritmode.SpiritPinEpoch
import app.spirit.messenger.ui.AvatarStudioViewModel
import app.spirit.messenger.ui.refreshWhenSecure
import app.spirit.ui.screens.spiritmode.ProtectedV2Phase
import app.spirit.ui.screens.spiritmode.ProtectedV2ViewerUi
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal fun watchSession(activity: MainActivity, session: AppSession): suspend CoroutineScope.() -> Unit = {
    activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
        // repeatOnLifecycle starts the wait for a secure device each time the activity reaches
        // STARTED and cancels it when the activity drops below STARTED. It keeps the outer
        // coroutine suspended until the activity is destroyed.
        activity.refreshWhenSecure(session)
    }
}

internal fun prepareCall(coordinator: CallCoordinator, effect: CallEffect.Prepare): suspend CoroutineScope.() -> Unit = {
    coordinator.prepare(effect.offer)
}

internal fun reportMediaFailure(coordinator: CallCoordinator, callId: String): suspend CoroutineScope.() -> Unit = {
    // Only the call that is still current gets the failure.
    if (coordinator.machine.state.callId == callId) {
        // This check stops a late failure from an earlier call from hitting a newer call.
        coordinator.run(CallInput.MediaFailed)
    }
}

internal fun updateMessaging(coordinator: CallCoordinator, calls: MessengerCalls): suspend CoroutineScope.() -> Unit = {
    coordinator.messagingChanged(calls)
}

internal fun applyTurn(coordinator: CallCoordinator, credential: TurnCredential): suspend CoroutineScope.() -> Unit = {
    withContext(coordinator.io) {
        // The credential is applied on the coordinator's io dispatcher, not the caller's context.
        coordinator.applyTurnCredential(credential)
    }
}

internal fun runQuietly(attachStep: suspend () -> Unit): suspend CoroutineScope.() -> Unit = {
    runCatching { attachStep() }
}

internal fun unlockWithPin(session: AppSession, pin: CharArray): suspend CoroutineScope.() -> UnlockResult = unlock@{
    val clock = session.clock
    val guard = session.guard
    // beginAttempt is called before the key is touched. A positive wait returns Wait, and no PIN
    // check is made during the lockout.
    val waitMs = guard.beginAttempt(clock())
    if (waitMs > 0L) return@unlock UnlockResult.Wait(waitMs)
    try {
        val keyManager = session.keyManager
        // Only WrongPinException is caught below. Any other exception from unlock or the later
        // steps goes to the caller.
        val key = keyManager.unlock(pin, keyManager::persist)
        // The epoch is started with the new key before the guard is reset and the session is
        // opened.
        session.startSpiritEpoch(key)
        guard.succeeded()
        session.pinEntered()
        session.open(key)
        UnlockResult.Opened
    } catch (e: WrongPinException) {
        // Every wrong PIN ends the current spirit PIN epoch, whether or not it leads to a wipe.
        session.spiritPinEpochEnds(SpiritPinEpoch.EndReason.WrongPin)
        if (guard.mustWipe()) {
            session.wipeAfterWrongPins()
            UnlockResult.Wiped
        } else {
            // Status is read after the failed attempt, so waitMs and failures include it. For
            // example, 3 failures with wiping enabled gives 10 - 3 = 7 attempts left.
            val status = guard.status(clock())
            // Attempts left before the wipe, shown only when wiping is enabled.
            UnlockResult.Wrong(status.waitMs, if (status.wipeEnabled) 10 - status.failures else null)
        }
    }
}

internal fun unlockWithBiometrics(holder: PinGuard, session: AppSession): suspend CoroutineScope.() -> Boolean = unlock@{
    val biometricKeys = session.biometricKeys
    // The cipher comes from the holder's file and is cast, not built here.
    val cipher = holder.file as Cipher
    val key = try {
        // Any exception while opening falls back to requiring the PIN and reports false. The
        // session is only opened on success.
        biometricKeys.open(cipher)
    } catch (e: Exception) {
        biometricKeys.requirePin()
        return@unlock false
    }
    session.open(key)
    true
}

internal fun loadListings(market: PhoneMarket, group: MarketGroup): suspend CoroutineScope.() -> Any? = {
    market.listings(group)
}

internal fun <T> guardStoreClosed(block: suspend () -> T, isOpen: () -> Boolean): suspend CoroutineScope.() -> T = {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: IllegalStateException) {
        // A failure on an open store is passed on unchanged.
        if (isOpen()) throw e
        // The original exception is kept as the cause.
        throw StoreClosedException("the encrypted store was closed", 0).apply { initCause(e) }
    }
}

internal fun deleteFcmToken(messaging: FirebaseMessaging): suspend CoroutineScope.() -> Void? = {
    messaging.deleteToken().await()
}

internal fun checkInBackground(service: SpiritWakeupService): suspend CoroutineScope.() -> Result<BackgroundCheck.Outcome> = {
    runCatching {
        // A run that takes longer than 20000 ms ends in a timeout exception. runCatching turns
        // that, like any other error, into a failed Result.
        withTimeout(20000L) {
            service.runBackgroundCheck()
        }
    }
}

internal fun openV2Session(
    controller: ProtectedV2ViewerController,
    gate: ProtectedAuthGate,
): suspend CoroutineScope.() -> Unit = {
    try {
        // Only UserFacingException is handled. When it happens after the viewer has ended, nothing
        // is changed.
        controller.source.protectedV2Session(controller.contactId, controller.messageId)
    } catch (e: UserFacingException) {
        if (!controller.ended) {
            val now = controller.clock()
            val state = gate.state
            val effects: List<ProtectedV2Effect> =
                if (state != ProtectedV2State.REVOKED && state != ProtectedV2State.EXPIRED &&
                    state != ProtectedV2State.DELETED
                ) {
                    val list = ArrayList<ProtectedV2Effect>()
                    // Visible time is stopped at now, before the state changes, so that effects
                    // from stopVisible come ahead of Conceal and StopMonitoring in the list.
                    gate.stopVisible(now, list)
                    gate.state = ProtectedV2State.REVOKED
                    list.add(ProtectedV2Effect.Conceal)
                    list.add(ProtectedV2Effect.StopMonitoring)
                    list
                } else {
                    emptyList()
                }
            // The effects are applied before finish, so the media is concealed before the ended
            // screen is shown.
            controller.apply(effects)
            controller.finish(
                ProtectedV2ViewerUi(
                    phase = ProtectedV2Phase.Ended,
                    title = "This protected media is no longer available.",
                    body = "",
                ),
            )
        }
    }
}

internal fun followV2Changes(
    source: ProtectedSource?,
    controller: ProtectedV2ViewerController,
): suspend CoroutineScope.() -> Unit = {
    source?.protectedChanges?.collect { controller.onProtectedChange(it) }
}

internal fun pausePlayback(shouldPlay: Boolean, player: MediaPlayer): suspend CoroutineScope.() -> Unit = {
    if (!shouldPlay) {
        // Errors from the player are dropped, for example when it is in a state where isPlaying is
        // not allowed.
        runCatching {
            if (player.isPlaying) {
                player.pause()
            }
        }
    }
}

internal fun openSession(
    controller: ProtectedViewerController,
    engine: ProtectedViewEngine,
): suspend CoroutineScope.() -> Unit = {
    try {
        controller.chats.protectedSession(controller.contactId, controller.messageId)
    } catch (e: UserFacingException) {
        // The ended check stops a viewer that has already closed from being changed or ended
        // twice.
        if (!controller.ended) {
            val state = engine.state
            val effects: List<ProtectedEffect> =
                if (state != ProtectedState.Revoked && state != ProtectedState.Expired &&
                    state != ProtectedState.Deleted
                ) {
                    // visibleSince is set to -1, and Revoked is set only when the state was not
                    // already final. Expired or Deleted keep their state and get no effects.
                    engine.state = ProtectedState.Revoked
                    engine.visibleSince = -1L
                    listOf(
                        ProtectedEffect.Conceal(ConcealReason.NoViewer),
                        ProtectedEffect.SecondStage(false),
                        ProtectedEffect.StopCamera,
                    )
                } else {
                    emptyList()
                }
            controller.apply(effects)
            // end runs even when the effects list is empty.
            controller.end("This protected photo is no longer available.", "")
        }
    }
}

internal fun runViewerTicks(controller: ProtectedViewerController): suspend CoroutineScope.() -> Unit = {
    while (isActive && !controller.ended) {
        delay(controller.tickMs)
        controller.engine?.let { controller.apply(it.tick(controller.clock())) }
    }
}

internal fun followChanges(
    source: ProtectedSource,
    controller: ProtectedViewerController,
): suspend CoroutineScope.() -> Unit = {
    source.protectedChanges?.collect { controller.onProtectedChange(it) }
}

internal fun giveAvatarConsent(model: AvatarStudioViewModel): suspend CoroutineScope.() -> Unit = {
    runCatching { model.studio.giveConsent() }
}
