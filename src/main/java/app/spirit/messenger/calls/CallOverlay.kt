/*
 * The in-app call overlay (Variant.Overlay and the route lambda CallRouteLambda2 kinds 0-2 draw it):
 * while the process-wide coordinator has a call, it covers the app with the peer, what the call is
 * doing (its time once connected) and the controls of the phase: Decline and Accept while a call
 * rings in, mute, speaker and End during the call, Close once it has ended; the coordinator clears
 * an ended call four seconds later. R8 had placed it in kotlin.ranges, and its clock and cleanup
 * effects in MainActivityOnCreate4.kt.
 */
package app.spirit.messenger.calls

import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritAvatar
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.conversation.CallToggle
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Covers the app while a call is on; [onClose] dismisses an ended call's overlay. */
@Composable
fun CallOverlay(onClose: () -> Unit) {
    val coordinator = Calls.coordinator ?: return
    val view = coordinator.view.collectAsState().value ?: return
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    LaunchedEffect(view.connectedAt, block = tickCallClock(view, now))
    LaunchedEffect(view.phase, block = scheduleEndedCleanup(view, coordinator))
    Column(
        Modifier.fillMaxSize().background(SpiritColors.viewerBackground).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        SpiritAvatar(view.username, size = 96.dp, bitmap = view.photo?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() })
        Spacer(Modifier.height(16.dp))
        BasicText("@${view.username}", style = style(SpiritTypeScale.title, SpiritColors.viewerText))
        BasicText(callStatus(view, now.longValue), style = style(SpiritTypeScale.body, SpiritColors.viewerTextMuted))
        Spacer(Modifier.weight(1f))
        when (view.phase) {
            CallPhase.IncomingRinging -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SpiritSecondaryButton("Decline", { coordinator.decline() }, Modifier.weight(1f))
                SpiritPrimaryButton("Accept", { coordinator.accept() }, Modifier.weight(1f))
            }
            CallPhase.Ended -> SpiritPrimaryButton("Close", onClose)
            else -> {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    CallToggle("Mute", if (view.muted) "On" else "Off", view.muted, SpiritIconPaths.Mic) {
                        coordinator.scope.launch { coordinator.muteCall(!view.muted) }
                    }
                    val speaker = view.route == AudioRoute.Speaker
                    CallToggle("Speaker", if (speaker) "On" else "Off", speaker, SpiritIconPaths.Phone) {
                        coordinator.scope.launch { coordinator.setRoute(if (speaker) AudioRoute.Phone else AudioRoute.Speaker) }
                    }
                }
                Spacer(Modifier.height(24.dp))
                SpiritPrimaryButton("End call", { coordinator.hangup() }, destructive = true)
            }
        }
    }
}

/** The line under the peer's name: what the call is doing, its time once connected, or how it ended. */
internal fun callStatus(view: CallView, now: Long): String = when (view.phase) {
    CallPhase.Idle, CallPhase.OutgoingPreparing -> "Calling…"
    CallPhase.OutgoingRinging -> "Ringing…"
    CallPhase.IncomingRinging -> "Incoming audio call"
    CallPhase.Accepting, CallPhase.Connecting -> "Connecting…"
    CallPhase.Reconnecting -> "Reconnecting…"
    CallPhase.Connected -> ((now - (view.connectedAt ?: now)).coerceAtLeast(0L) / 1000).let { "%d:%02d".format(it / 60, it % 60) }
    CallPhase.Ended -> when (view.end) {
        CallEnd.Declined -> "Declined"
        CallEnd.NoAnswer -> "No answer"
        CallEnd.Unavailable, CallEnd.CallingUnavailable -> "Unavailable"
        CallEnd.Missed -> "Missed call"
        CallEnd.Cancelled -> "Cancelled"
        CallEnd.Failed, CallEnd.ConnectionLost -> "Call failed"
        CallEnd.MicDenied -> "Microphone access is off"
        else -> "Call ended"
    }
}

internal fun tickCallClock(view: CallView, now: MutableLongState): suspend CoroutineScope.() -> Unit = {
    // Refreshes the displayed call time while the call is connected.
    while (view.connectedAt != null) {
        // The loop reads connectedAt again on every pass, so it stops within about 500 ms of it
        // becoming null. That gives roughly two display updates per second.
        now.longValue = SystemClock.elapsedRealtime()
        delay(500L)
    }
}

internal fun scheduleEndedCleanup(view: CallView, coordinator: CallCoordinator): suspend CoroutineScope.() -> Unit = cleanup@{
    // Only an Ended phase schedules cleanup. Other phases return at once.
    if (view.phase != CallPhase.Ended) return@cleanup
    delay(4000L)
    // reset is launched in the coordinator's own scope, so once the 4000 ms wait is over it no
    // longer depends on the scope running this block.
    coordinator.scope.launch {
        coordinator.reset()
    }
}
