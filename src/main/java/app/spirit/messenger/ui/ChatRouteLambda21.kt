/*
 * Runs one of thirteen callback bodies picked by classId, so a single function object can serve as
 * many different one-argument callbacks. The four captured values are cast inside each branch to
 * whatever that branch needs, and p1 is the one argument the caller passes in. The secondary
 * constructors fix the classId and reorder their arguments into the slots that branch reads. The
 * branches cover media and camera hand-offs, animation and scroll frames, grid prefetch sizing,
 * text input sessions, back stack entries, mailbox list merging, factories for drivers, views and
 * view models, and a heartbeat date store.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.camera2.impl.StillCaptureRequestControl
import androidx.camera.camera2.impl.StillCaptureRequestControl.CaptureRequest
import androidx.camera.camera2.impl.UseCaseCameraRequestControl
import androidx.camera.core.ImageCaptureException
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.updateState
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.gestures.isLowScrollingDelta
import androidx.compose.foundation.lazy.grid.LazyGridMeasureResult
import androidx.compose.foundation.lazy.layout.PrefetchHandleProvider.HandleAndRequestImpl
import androidx.compose.foundation.text.`CoreTextFieldKt$CoreTextField$lambda$18$0$$inlined$onDispose$1`
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.internal.NavControllerImpl
import androidx.tracing.Trace
import app.relay.network.PeekCapability
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.PhoneWallet
import app.spirit.messenger.notify.PeekBox
import app.spirit.messenger.spiritmode.CameraPresenceSource
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.spiritmode.SpiritChatDriver
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import com.google.firebase.heartbeatinfo.HeartBeatInfoStorage
import com.google.firebase.heartbeatinfo.getOrDefault
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** Merged callback bodies; [classId] selects which one runs. */
@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalCoroutinesApi::class)
class ChatRouteLambda21(val value0: Any?, val value1: Any?, val value2: Any?, val value3: Any?, val classId: Byte) :
    (Any?) -> Any? {

    /**
     * Builds branch 9: the entry becomes value0, keys value1, context value2 and messenger value3,
     * which matches the casts in that branch.
     */
    constructor(context: Context, entry: NavBackStackEntry, keys: KeyringPhoneKeys, messenger: Messenger) :
        this(entry, keys, context, messenger, 9)

    /**
     * Builds branch 11 with the context in value2 and the function in value3, the slots branch 11
     * reads them from.
     */
    constructor(wallet: PhoneWallet, session: AppSession, function: Function0<*>, context: Context) :
        this(wallet, session, context, function, 11)

    /**
     * Builds branch 4; the Int argument is not kept, and result goes into value3 for the grid
     * branch.
     */
    constructor(list: ArrayList<*>, ref: Ref.IntRef, list1: List<*>, i: Int, result: LazyGridMeasureResult) :
        this(list, ref, list1, result, 4)

    /**
     * Each branch casts the captured values without checks, so a classId paired with the wrong
     * captured types fails with ClassCastException. Most branches return Unit; branches 5, 7, 9,
     * 10 and 11 return a built object, and the last branch returns null.
     */
    override fun invoke(p1: Any?): Any? {
        return when (classId.toInt()) {
            0 -> {
                val model = value0 as ConversationViewModel
                val state = value1 as MutableState<Boolean>
                val context = value2 as Context
                val file = value3 as File
                val file1 = p1 as File
                // Clears the flag before handing the file to the view model, so the flag is
                // already false by the time the video prep starts.
                state.value = false
                model.onVideoChosen(ChatRouteVideoPrep(context, file1, file, null, 0))
                Unit
            }
            1 -> {
                val control = value0 as StillCaptureRequestControl
                val deferred = value1 as Deferred<Any?>
                val request = value2 as CaptureRequest
                val control1 = value3 as UseCaseCameraRequestControl
                val e = p1 as Throwable?
                if (e is ImageCaptureException && e.imageCaptureError == 3) {
                    control.threads.sequentialScope.launch(
                        block = { control.retry(request, control1) }
                    )
                } else {
                    // Otherwise the request's result mirrors the outcome: a CancellationException
                    // cancels it, any other error completes it exceptionally, and a null error
                    // takes the deferred's value. getCompleted throws if deferred is not yet done,
                    // so this path relies on running only after deferred has finished.
                    val result = request.result as CompletableDeferred<Any?>
                    if (e != null) {
                        if (e is CancellationException) {
                            result.cancel(e)
                        } else {
                            result.completeExceptionally(e)
                        }
                    } else {
                        result.complete(deferred.getCompleted())
                    }
                }
                Unit
            }
            2 -> {
                val animatable = value0 as Animatable<Any?, AnimationVector>
                val state = value1 as AnimationState<Any?, AnimationVector>
                val function = value2 as Function1<Any?, Any?>?
                val ref = value3 as Ref.BooleanRef
                val scope = p1 as AnimationScope<Any?, AnimationVector>
                // Copies the running frame into the animatable's internal state first, so the
                // clamp below checks the newest value.
                scope.updateState(animatable.internalState)
                val newValue = animatable.clampToBounds(scope.value)
                // A frame outside the bounds is pinned to the bound in both states, the listener
                // still runs, the animation stops and ref is set so the caller knows it ended at a
                // bound. For example, with bounds 0..100 a frame of 120 is stored as 100.
                if (newValue != scope.value) {
                    animatable.internalState.value = newValue
                    state.value = newValue
                    function?.invoke(animatable)
                    scope.cancelAnimation()
                    ref.element = true
                } else {
                    function?.invoke(animatable)
                }
                Unit
            }
            3 -> {
                val ref = value0 as Ref.FloatRef
                val logic = value1 as MouseWheelScrollingLogic
                val nestedScope = value2 as `ScrollingLogic$nestedScrollScope$1`
                val lambda1 = value3 as (Float) -> Any?
                val scope = p1 as AnimationScope<*, *>
                val unit = Unit
                // ref holds how much of the animated offset has already been dispatched, so the
                // difference is the new part of this frame. For example, a frame value of 30 with
                // ref at 20 gives a delta of 10.
                val delta = (scope.value as Number).toFloat() - ref.element
                if (!isLowScrollingDelta(delta)) {
                    // When the part left unconsumed by the dispatch is not negligible, scrolling
                    // has hit a limit and the animation is cancelled without advancing ref. Only a
                    // fully consumed delta is added to ref.
                    if (!isLowScrollingDelta(delta - logic.dispatchMouseWheelScroll(nestedScope, delta))) {
                        scope.cancelAnimation()
                        return unit
                    }
                    ref.element += delta
                }
                // lambda1 gets the running total and returns true when the animation should stop.
                if (lambda1.invoke(ref.element) as Boolean) {
                    scope.cancelAnimation()
                }
                unit
            }
            4 -> {
                val list = value0 as MutableList<Int>?
                val ref = value1 as Ref.IntRef
                val list1 = value2 as List<*>
                val result = value3 as LazyGridMeasureResult
                val impl = p1 as HandleAndRequestImpl
                // Adds up each placeable's size along the grid's main axis: heights when vertical,
                // widths when horizontal. With no precompose handle the count is 0 and the total
                // is 0.
                val precomposeHandle = impl.precomposeHandle
                val count = precomposeHandle?.placeablesCount ?: 0
                var total = 0
                for (i in 0 until count) {
                    val precomposeHandle1 = impl.precomposeHandle
                    total += if (result.orientation == Orientation.Vertical) {
                        precomposeHandle1?.getSize(i)?.height ?: 0
                    } else {
                        precomposeHandle1?.getSize(i)?.width ?: 0
                    }
                }
                // If list is null the total is dropped, but the counter below still advances.
                list?.add(total)
                // ref counts up to list1.size and then stays there.
                if (ref.element != list1.size) {
                    ref.element++
                }
                Unit
            }
            5 -> {
                val state = value0 as LegacyTextFieldState
                val service = value1 as TextInputService
                val value = value2 as TextFieldValue
                val options = value3 as ImeOptions
                p1 as DisposableEffectScope
                // Only a focused field opens an input session. ref is created empty and filled
                // after startInput, so the edit-command callback can reach a session that does not
                // yet exist when it is registered.
                if (state.hasFocus) {
                    val processor = state.processor
                    val onValueChange = state.onValueChange
                    val onImeActionPerformed = state.onImeActionPerformed
                    val ref = Ref.ObjectRef<TextInputSession?>()
                    val lambda1 = { ops: List<EditCommand> -> if (ref.element?.isOpen != false) onValueChange(processor.apply(ops)) }
                    val platformTextInputService = service.platformTextInputService
                    platformTextInputService.startInput(
                        value,
                        options,
                        lambda1 as (List<EditCommand>) -> Unit,
                        onImeActionPerformed
                    )
                    val session = TextInputSession(service, platformTextInputService)
                    // The new session is recorded as the service's current session and stored on
                    // the field state.
                    service._currentInputSession.set(session)
                    ref.element = session
                    state.inputSession = session
                }
                // The returned object is the disposal result the DisposableEffect needs.
                `CoreTextFieldKt$CoreTextField$lambda$18$0$$inlined$onDispose$1`(state)
            }
            6 -> {
                val ref = value0 as Ref.BooleanRef
                val impl = value1 as NavControllerImpl
                val destination = value2 as NavDestination
                val bundle = value3 as Bundle?
                val entry = p1 as NavBackStackEntry
                // Sets the flag first, so the caller can see this callback ran for the entry added
                // to the back stack.
                ref.element = true
                impl.addEntryToBackStack(destination, bundle, entry, emptyList())
                Unit
            }
            7 -> {
                val map = value0 as LinkedHashMap<String, PeekCapability>
                val set = value1 as Set<Any?>
                val map1 = value2 as Map<Any?, Char>
                val list = value3 as List<Any?>
                val mailboxes = p1 as List<PeekBox>
                // Boxes are kept only if their id is in set, then re-stamped with the char from
                // map1 (defaulting to 'm') and an empty third field. Next, every entry in map is
                // turned into a box. Duplicates by id keep the first one, so a kept box wins over
                // an added box with the same id. For example, existing [a, b], set {a} and map {a,
                // c} give [a (existing), c].
                val kept = ArrayList<PeekBox>()
                for (box in mailboxes) {
                    if (set.contains(box.mailboxId)) {
                        kept.add(box)
                    }
                }
                val updated = ArrayList<PeekBox>(kept.size)
                for (box in kept) {
                    val c1 = map1[box.mailboxId] ?: 'm'
                    updated.add(box.copy(box.mailboxId, box.peekToken, "", kind = c1))
                }
                val added = ArrayList<PeekBox>(map.size)
                for ((key, capability) in map) {
                    val c1 = map1[key] ?: 'm'
                    added.add(PeekBox(key, capability.token, "", kind = c1))
                }
                val merged = updated + added
                val seen = HashSet<Any?>()
                val unique = ArrayList<PeekBox>()
                for (box in merged) {
                    if (seen.add(box.mailboxId)) {
                        unique.add(box)
                    }
                }
                // The merged list is returned sorted by a comparator built from list.
                unique.sortedWith(compareBy<PeekBox> { list.indexOf(it.mailboxId).let { i -> if (i < 0) Int.MAX_VALUE else i } }.thenBy { it.mailboxId })
            }
            8 -> {
                val function = value0 as Function0<*>
                val launcher = value1 as ManagedActivityResultLauncher<Uri, *>
                val context = value2 as Context
                val file = value3 as File
                // Nothing happens on false. On true the function runs first, then the launcher
                // opens a content Uri for the file. The authority must match a FileProvider
                // declared as packageName plus ".gallerycapture", otherwise getUriForFile throws.
                if (p1 as Boolean) {
                    function.invoke()
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.gallerycapture", file)
                    launcher.launch(uri)
                }
                Unit
            }
            9 -> {
                val context = value2 as Context
                val entry = value0 as NavBackStackEntry
                val keys = value1 as KeyringPhoneKeys
                val messenger = value3 as Messenger
                val scope = p1 as CoroutineScope
                // The new driver is returned as the branch result, built from the runtime's
                // sessions and an authenticator for the given context.
                SpiritChatDriver(
                    SpiritModeRuntime.sessions,
                    keys,
                    SpiritModeRuntime.authenticator(context),
                    messenger,
                    { SpiritModeRuntime.pinEpoch.spiritPinKey() },
                    scope,
                    SpiritModeRoutesLambda43(context, entry, 0) as () -> CameraPresenceSource?,
                )
            }
            10 -> {
                val size = value0 as Size
                val state = value1 as MutableState<*>
                val recorder = value2 as CameraRecorder
                val state1 = value3 as MutableState<*>
                val ctx = p1 as Context
                val sv = SurfaceView(ctx)
                // setSecure keeps the surface's contents out of screenshots and off non-secure
                // displays. The buffer is fixed to the given size whatever the view's layout size.
                sv.setSecure(true)
                sv.holder.setFixedSize(size.width, size.height)
                sv.holder.addCallback(PreviewSurfaceCallback(state as MutableState<SurfaceHolder?>, recorder, state1 as MutableState<Boolean>))
                sv
            }
            11 -> {
                val wallet = value0 as PhoneWallet
                val session = value1 as AppSession
                val function = value3 as Function0<*>
                val context = value2 as Context
                p1 as CreationExtras
                // The CreationExtras are not used; the view model is built only from the captured
                // wallet, session and a callback that wraps the function and context.
                val lambda1 = PinChooserLambda6(function, context, 27)
                BuyViewModel(wallet, session, lambda1 as (String) -> Unit)
            }
            else -> {
                val storage = value0 as HeartBeatInfoStorage
                val s = value1 as String
                val s1 = value2 as String
                val key = value3 as Preferences.Key<Set<String>>
                val preferences = p1 as MutablePreferences
                val l = 0L
                // s is the date being recorded and s1 the key name expected for it. If s is
                // already the last stored date, the only work is this: when s is stored under a
                // key whose name is not s1, it is removed there and added to the set under key.
                if ((Trace.getOrDefault(preferences, HeartBeatInfoStorage.LAST_STORED_DATE, "") as String) == s) {
                    val storedUserAgentString = storage.getStoredUserAgentString(preferences, s)
                    if (storedUserAgentString != null && storedUserAgentString.name != s1) {
                        synchronized(storage) {
                            storage.removeStoredDate(preferences, s)
                            // A new HashSet is built and written back, so the stored value is
                            // replaced rather than edited in place.
                            val orDefault = Trace.getOrDefault(preferences, key, HashSet<String>()) as Collection<String>
                            val set = HashSet(orDefault)
                            set.add(s)
                            preferences[key] = set
                        }
                    }
                } else {
                    // For a new date, the count is checked first. When one more entry would reach
                    // 30, the oldest date is dropped to make room and the count is lowered before
                    // the new date is added.
                    var key1 = HeartBeatInfoStorage.HEART_BEAT_COUNT_TAG
                    var longValue = Trace.getOrDefault(preferences, key1, l) as Long
                    if (longValue + 1L == 30L) {
                        synchronized(storage) {
                            val longValue1 = Trace.getOrDefault(preferences, key1, l) as Long
                            var s2 = ""
                            var set: Set<String> = HashSet()
                            var s3: String? = null
                            // Find the oldest stored date across all stored sets
                            for ((entryKey, entryValue) in preferences.asMap()) {
                                if (entryValue is Set<*>) {
                                    val value = entryValue as Set<String>
                                    for (s4 in value) {
                                        // Dates are compared as strings, so the oldest is the
                                        // smallest string; on a tie the first one found is kept.
                                        if (s3 != null && s3.compareTo(s4) <= 0) {
                                            continue
                                        }
                                        s2 = entryKey.name
                                        s3 = s4
                                        set = value
                                    }
                                }
                            }
                            val set1 = HashSet<String?>(set)
                            set1.remove(s3)
                            // Writes the set that held the oldest date back under its own key, now
                            // without that date.
                            preferences[Preferences.Key<Set<String?>>(s2)] = set1
                            key1 = HeartBeatInfoStorage.HEART_BEAT_COUNT_TAG
                            // For example, a count of 29 drops to 28 here and is written as 29
                            // again below, so the count never goes past 29.
                            longValue = longValue1 - 1L
                            preferences[key1] = longValue
                        }
                    }
                    // Records s under key, stores the count plus one and marks s as the last
                    // stored date.
                    val orDefault = Trace.getOrDefault(preferences, key, HashSet<String>()) as Collection<String>
                    val set = HashSet(orDefault)
                    set.add(s)
                    preferences[key] = set
                    preferences[key1] = longValue + 1L
                    preferences[HeartBeatInfoStorage.LAST_STORED_DATE] = s
                }
                // Returns null, so callers cannot use this branch's result.
                null
            }
        }
    }
}
