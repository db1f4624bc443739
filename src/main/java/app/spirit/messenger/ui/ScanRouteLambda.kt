/*
 * Runs one of several coroutine bodies chosen by kind: camera-permission gating before scanning or
 * opening the protected viewer, tap-gesture wiring for text selection, detector-health and
 * viewing-verdict handling for the protected viewer, voice clip playback, and opening a camera
 * into a preview surface. The four untyped fields carry different values for each kind and are
 * cast inside the matching branch. create copies them into a fresh instance, and invoke then runs
 * invokeSuspend once. The protected-viewer branches collect effects into a list and always finish
 * by passing it to controller.apply.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.spirit.messenger.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import app.spirit.messenger.data.open
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import app.spirit.messenger.data.VoicePlayer
import app.spirit.messenger.protectedmedia.Interruption
import app.spirit.messenger.protectedmedia.ProtectedContinuity
import app.spirit.messenger.protectedmedia.ProtectedContinuity.Kind
import app.spirit.messenger.protectedmedia.ProtectedV2Effect
import app.spirit.messenger.protectedmedia.ProtectedV2Effect.CountView
import app.spirit.messenger.protectedmedia.ProtectedV2Effect.Reveal
import app.spirit.messenger.protectedmedia.ProtectedV2Effect.SaveProgress
import app.spirit.messenger.protectedmedia.ProtectedV2State
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
import app.spirit.messenger.protectedmedia.ProtectedViewerController
import app.spirit.presence.DetectorHealth
import app.spirit.presence.ViewingVerdict
import com.google.zxing.Result
import kotlin.Pair
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

// Several coroutine bodies in one class; [kind] selects which one runs.
internal class ScanRouteLambda(
    private val kind: Byte,
    @JvmField val vm: Any?,
    @JvmField var target: Any?,
    @JvmField val onLeavingApp: Any?,
    @JvmField val ask: Any?,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * The copy keeps every captured value; for kind 1 the coroutine argument replaces context,
     * because that branch launches its detectors in that CoroutineScope.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ScanRouteLambda(kind, vm, target, onLeavingApp, ask, completion as Continuation<Any?>).also {
        if (kind == 1.toByte()) it.target = value
        if (kind == 5.toByte()) it.target = value
    }
    /**
     * The result of invokeSuspend is discarded and Unit is returned. No branch suspends: each one
     * runs straight through or launches child coroutines.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        (create(p1, p2) as ScanRouteLambda).invokeSuspend(kotlin.Result.success(Unit))
        return Unit
    }
    override fun invokeSuspend(`$result`: kotlin.Result<Any?>): Any? {
        when (kind) {
        0.toByte() -> run {
    val context = target as Context
    val onLeavingApp = onLeavingApp as Function0<Unit>
    val ask = ask as ManagedActivityResultLauncher<String, Boolean>
    // Permission already held goes straight to the view model; otherwise the request is launched,
    // and its result arrives through the launcher's own callback rather than here.
    if (context.checkSelfPermission(Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        (vm as ScanViewModel).onCameraPermission(true)
    } else {
        // onLeavingApp runs before the system permission request starts.
        onLeavingApp()
        ask.launch(Manifest.permission.CAMERA)
    }
}
        // UNDISPATCHED starts each detector in the caller's frame until its first suspension, so
        // both tap listeners run concurrently on the same pointer input. A tap passes its offset
        // to onDown on the drag observer, and a tap also enters selection mode.
        1.toByte() -> {
            (target as CoroutineScope).launch(start = CoroutineStart.UNDISPATCHED) {
                (vm as PointerInputScope).detectTapGestures(onTap = { (onLeavingApp as TextDragObserver).onDown(it) })
            }
            (target as CoroutineScope).launch(start = CoroutineStart.UNDISPATCHED) {
                (vm as PointerInputScope).detectTapGestures(onTap = { (ask as TextFieldSelectionManager).enterSelectionMode() })
            }
        }
        2.toByte() -> run {
    val controller = target as ProtectedV2ViewerController
    // The identity check drops a call that belongs to an item no longer being viewed, or that
    // arrives after the controller has ended.
    if (controller.ended || controller.viewing !== (vm as Result)) return@run
    val cont = onLeavingApp as ProtectedContinuity
    val health = ask as DetectorHealth
    val now = controller.clock().toLong()
    val start =
        if (health != DetectorHealth.HEALTHY && cont.watching()) {
            cont.reset()
            cont.gate.onInterruption(Interruption.CameraBusy, now)
        } else {
            emptyList()
        }
    controller.apply(start)
}
        3.toByte() -> run {
    val controller = target as ProtectedV2ViewerController
    if (controller.ended || controller.viewing !== (vm as Result)) return@run
    val cont = onLeavingApp as ProtectedContinuity
    val v = ask as ViewingVerdict
    val g = cont.gate
    // Time comes from the verdict itself, not from the controller clock.
    val now = v.atMs

    val out = mutableListOf<ProtectedV2Effect>()
    // Outside watching, no continuity state changes and apply receives an empty list.
    if (cont.watching()) {
        cont.lastVerdictAt = now

        val allowedViewers = cont.allowedViewers
        val thermal = v.deviceRisk == app.spirit.presence.DeviceRisk.LIKELY
        val thermalMaybe = !thermal && v.deviceRisk == app.spirit.presence.DeviceRisk.POSSIBLE
        // Order decides the kind: device risk outranks any viewer count. With allowedViewers = 1:
        // viewers 1 and possible 1 gives OK; viewers 1 and possible 2 gives OVER_SUSPECT; viewers
        // 0 and possible 1 gives UNCLEAR; viewers 0 and possible 0 gives NONE.
        val kind: Kind =
            when {
                thermal -> Kind.DEVICE
                thermalMaybe -> Kind.DEVICE_SUSPECT
                v.viewers > allowedViewers -> Kind.OVER
                v.possible > allowedViewers -> Kind.OVER_SUSPECT
                v.viewers == 0 && v.possible == 0 -> Kind.NONE
                v.possible == v.viewers && v.viewers in 1..allowedViewers -> Kind.OK
                else -> Kind.UNCLEAR
            }
        // kindSince moves only when the kind changes, so a run of equal verdicts keeps its first
        // timestamp.
        if (kind != cont.kind) {
            cont.kind = kind
            cont.kindSince = now
        }
        // suspected is set here on any non-OK kind and is never cleared in this code. It later
        // raises the number of OK verdicts needed to reveal.
        if (kind != Kind.OK) cont.suspected = true

        when (kind) {
            Kind.OK -> {
                // clearStreak counts consecutive OK verdicts; every other kind sets it back to 0.
                cont.clearStreak += 1
                cont.unclearSince = -1L
                // A pending breach falls back to the concealed or viewer-check state.
                if (g.state == ProtectedV2State.BREACH_PENDING) {
                    if (g.state == ProtectedV2State.BREACH_PENDING) {
                        g.state =
                            if (g.revealedEver) {
                                ProtectedV2State.CONCEALED
                            } else {
                                ProtectedV2State.VIEWER_CHECK
                            }
                    }
                    out += emptyList()
                }
                // Example: in VIEWER_CHECK with no earlier non-OK verdict, one OK reveals. Once
                // anything suspicious has been seen, three consecutive OKs are needed.
                val confirmAck =
                    if (g.state ==
                        ProtectedV2State.VIEWER_CHECK &&
                        !cont.suspected
                    ) {
                        1
                    } else {
                        3
                    }
                // A pending breach has already fallen back above, so the same OK verdict can
                // reveal once the streak is long enough.
                if (g.state != ProtectedV2State.VISIBLE && cont.clearStreak >= confirmAck) {
                    if (g.state == ProtectedV2State.VIEWER_CHECK ||
                        g.state == ProtectedV2State.CONCEALED
                    ) {
                        // The first reveal of this item counts as a view.
                        if (!g.counted) {
                            g.counted = true
                            g.viewsUsed += 1
                            out += CountView(g.viewsUsed)
                        }
                        // Every reveal emits SaveProgress with the current strikes and visible
                        // time. When this is the item's first reveal, CountView comes before it.
                        out += SaveProgress(g.strikes, g.visibleMs)
                        if (g.state == ProtectedV2State.VIEWER_CHECK) {
                            // strikeArmed is set only when the first check passes, not when
                            // re-revealing from CONCEALED.
                            g.strikeArmed = true
                        }
                        g.revealedEver = true
                        g.state = ProtectedV2State.VISIBLE
                        g.visibleSince = now
                        out += Reveal
                    }
                }
            }

            Kind.DEVICE_SUSPECT -> {
                cont.clearStreak = 0
                // Unlike DEVICE, a suspected device risk clears the unclear timer.
                cont.unclearSince = -1L
                out +=
                    g.onSuspicious(
                        now,
                    )
            }

            Kind.OVER,
            Kind.OVER_SUSPECT,
            -> {
                cont.clearStreak = 0
                // Over-count kinds also clear the unclear timer before the gate handles the
                // possible breach.
                cont.unclearSince = -1L
                out +=
                    g.onPossibleBreach(
                        now,
                    )
            }

            Kind.UNCLEAR,
            Kind.NONE,
            -> {
                cont.clearStreak = 0
                // A negative value means no unclear period is running, so only the first unclear
                // verdict of a run sets the start time.
                if (cont.unclearSince < 0L) cont.unclearSince = now
                out +=
                    g.onPossibleBreach(
                        now,
                    )
            }

            Kind.DEVICE -> {
                cont.clearStreak = 0
                // A likely device risk keeps or starts the unclear timer while the gate treats it
                // as suspicious.
                if (cont.unclearSince < 0L) cont.unclearSince = now
                out +=
                    g.onSuspicious(
                        now,
                    )
            }
        }

        // confirm runs after every watched verdict, whatever its kind, and its effects are
        // appended last.
        out += cont.confirm(now)
    }
    controller.apply(out)
}
        4.toByte() -> run {
    // When the intro has not been seen, open is called without checking the camera permission.
    if ((vm as ProtectedViewerController).introSeen()) {
        // Intro already seen: open when the camera is granted, otherwise ask for it.
        if ((target as Context).checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Already granted; open directly.
            (vm as ProtectedViewerController).open()
        } else {
            (onLeavingApp as Function0<Unit>).invoke()
            (ask as ManagedActivityResultLauncher<String, Boolean>).launch(
                Manifest.permission.CAMERA,
            )
        }
    } else {
        (vm as ProtectedViewerController).open()
    }
}
        5.toByte() -> run {
    val playingKey = onLeavingApp as MutableState<Pair<String, ByteArray>?>
    val pair = (playingKey).value
    // A null pair means nothing should be playing.
    if (pair == null) {
        (ask as VoicePlayer).stop()
    } else {
        val key = pair.first
        val clip = pair.second
        // The completion callback clears the playing key. A throw from play clears it at once and
        // sets an error message; only a clip that plays is marked as playing.
        try {
            (ask as VoicePlayer).play(clip) { (vm as ConversationViewModel).setPlaying(null) }
            (vm as ConversationViewModel).setPlaying(key)
        } catch (e: Throwable) {
            (vm as ConversationViewModel).setPlaying(null)
            (vm as ConversationViewModel).error.value = "Couldn't play this voice message."
        }
    }
}
        else -> run {
    // Any other kind opens the camera. Without a surface holder, nothing happens.
    val holder = (vm as androidx.compose.runtime.MutableState<android.view.SurfaceHolder?>).value
        ?: return@run
    val rec = target as CameraRecorder
    val useFront = (onLeavingApp as androidx.compose.runtime.MutableState<Boolean>).value
    // done sets the ask state to null and is called on every path where the camera does not open
    // here.
    val done = (ask as androidx.compose.runtime.MutableState<Any?>).let { { it.value = null } }
    val mgr = rec.manager
    // Any open camera is closed before a lens is chosen.
    rec.closeCamera()
    // Try the requested lens; if there is none, fall back to the other one.
    val id = runCatching { rec.lens(useFront) ?: rec.lens(!useFront) }.getOrNull()
    if (id == null) {
        done()
    } else {
        val chars = mgr.getCameraCharacteristics(id)
        // 90 degrees is used when the characteristics report no sensor orientation.
        rec.sensorOrientation =
            chars.get(android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        rec.frontLens =
            chars.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING) ==
                android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
        rec.preview = holder.surface
        try {
            // The state callback built by rec.open(done) is delivered on rec.handler. Exceptions
            // thrown synchronously by openCamera, such as a missing permission or an access
            // failure, go to done.
            mgr.openCamera(id, rec.open(done), rec.handler)
        } catch (e: Exception) {
            done()
        }
    }
}
        }
        // Every branch ends here with Unit.
        return Unit
    }
}
