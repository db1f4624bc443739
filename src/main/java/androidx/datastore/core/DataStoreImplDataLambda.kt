/*
 * Runs many unrelated coroutine bodies from one suspend-lambda class, with the byte [classId]
 * choosing the body. The bodies cover a DataStore version check, camera presence refresh, 3A and
 * audio-restriction updates, queue pruning, cursor animation, preference migration checks,
 * lifecycle registration, blocking on a future, call routing, biometric and keyring work,
 * push-route registration, protected-media visibility decisions and wallet navigation. Control
 * always goes invoke, then create, then invokeSuspend on the fresh copy. create copies [subject]
 * and [captured] into that copy, so the instance that runs never shares its fields with the
 * instance that was invoked. Every body first calls result.getOrThrow, so a failed Result passed
 * in is rethrown before any work starts.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package androidx.datastore.core

import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.util.Log
import androidx.camera.camera2.adapter.PipeCameraPresenceSource
import androidx.camera.camera2.adapter.SessionConfigAdapter
import androidx.camera.camera2.impl.State3AControl
import androidx.camera.camera2.impl.UseCaseCameraRequestControl
import androidx.camera.camera2.impl.defaultOptionPriority
import androidx.camera.camera2.pipe.AudioRestrictionMode
import androidx.camera.camera2.pipe.CameraId
import androidx.camera.camera2.pipe.compat.AndroidCameraDevice
import androidx.camera.camera2.pipe.compat.AudioRestrictionControllerImpl
import androidx.camera.camera2.pipe.compat.Camera2MetadataCache
import androidx.camera.camera2.pipe.compat.CameraDeviceWrapper
import androidx.camera.camera2.pipe.compat.CaptureSessionState
import androidx.camera.camera2.pipe.compat.VirtualCameraState
import androidx.camera.core.CameraIdentifier
import androidx.camera.core.UseCase
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.SessionConfig
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.runtime.MutableState
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.view.`DifferentialMotionFlingController$$ExternalSyntheticLambda0`
import androidx.datastore.preferences.MIGRATE_ALL_KEYS
import androidx.datastore.preferences.core.MutablePreferences
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import androidx.navigation.NavOptionsBuilder
import androidx.tracing.Trace
import androidx.tracing.getFull
import androidx.work.Configuration
import app.relay.storage.PinGuard
import app.relay.storage.RawKeyAead
import app.relay.storage.SafeSecrets
import app.relay.storage.SpiritKeyring
import app.relay.storage.SpiritRecordException
import app.spirit.messenger.calls.AudioRoute
import app.spirit.messenger.calls.CallCoordinator
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.OrderRules
import app.spirit.messenger.data.forGallery
import app.spirit.messenger.notify.WakeupClient
import app.spirit.messenger.protectedmedia.AttemptEnd
import app.spirit.messenger.protectedmedia.ConcealReason
import app.spirit.messenger.protectedmedia.ProtectedEffect
import app.spirit.messenger.protectedmedia.ProtectedState
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
import app.spirit.messenger.protectedmedia.ProtectedViewerController
import app.spirit.messenger.spiritmode.SpiritAuthResult
import app.spirit.messenger.spiritmode.SpiritChatDriver
import app.spirit.messenger.ui.EditProfileViewModel
import app.spirit.messenger.ui.SpiritRecoveryViewModel
import app.spirit.messenger.variant.FeatureHost
import app.spirit.presence.PresenceUnavailable
import app.spirit.presence.ViewerPresenceVerdict
import app.spirit.presence.ViewingVerdict
import app.spirit.ui.brand.SpiritLogoLambda1
import app.spirit.ui.screens.profile.ProfileSection
import com.google.zxing.WriterException
import javax.crypto.Cipher
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import androidx.camera.camera2.impl.getAvailableAfModes
import androidx.camera.camera2.impl.getAvailableAwbModes
import androidx.camera.camera2.impl.getSupportedAeMode
import app.relay.crypto.BackupCipher.derive
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda0`

/**
 * Several suspend lambda bodies merged into one class: [classId] selects the body,
 * [subject] and [captured] hold the values it works on.
 */
internal class DataStoreImplDataLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Fixed for the life of the instance and copied unchanged by create, so a copy always runs the
     * same branch as its source; values 28 and above all fall into the final else branch of
     * invokeSuspend.
     */
    @JvmField
    val classId: Byte

    /**
     * Mutable because create sets it after construction for ids 0 and 10–14, where it receives the
     * value handed to invoke; for all other ids it is copied from the source instance.
     */
    @JvmField
    var subject: Any? = null

    /**
     * Read-only state carried from the creating instance to every copy; each branch casts it to
     * the type it needs, so a mismatched classId and captured value fails with ClassCastException.
     */
    @JvmField
    val captured: Any?

    constructor(subject: Any?, captured: Any?, continuation: Continuation<Any?>?, classId: Byte) : super(2, continuation) {
        this.classId = classId
        this.subject = subject
        this.captured = captured
    }

    /**
     * This constructor leaves subject null; it is only used by create, which fills subject
     * straight afterwards.
     */
    constructor(captured: Any?, continuation: Continuation<Any?>?, classId: Byte) : super(2, continuation) {
        this.classId = classId
        this.captured = captured
    }

    /**
     * Stores the same fields as the first constructor and differs only in argument order; create
     * uses it for ids 3 and 4.
     */
    constructor(continuation: Continuation<Any?>?, subject: Any?, captured: Any?, classId: Byte) : super(2, continuation) {
        this.classId = classId
        this.subject = subject
        this.captured = captured
    }

    /**
     * Finishes a pending biometric enrollment and returns a boxed Boolean: false when nothing is
     * pending or any step throws, true when the keys are stored and the PIN entry is recorded.
     */
    private fun finishBiometricSetup(result: Result<Any?>): Any? {
        result.getOrThrow()
        val session = subject as AppSession
        // A null pendingSetup means there is nothing to finish, so the method returns false before
        // the try, and the finally block with its wipe is never reached.
        val pendingSetup = session.pendingSetup ?: return false
        // The pending setup is detached before the store is attempted, so a failed attempt cannot
        // be retried with the same pending value.
        session.pendingSetup = null
        try {
            // The captured PinGuard's file field is cast to Cipher and used to store the pending
            // setup into the session's biometric keys.
            session.biometricKeys.store(
                (captured as PinGuard).file as Cipher,
                // The keys go in in the order AppSession.open reads them back: the database key,
                // then the state secret.
                SafeSecrets(pendingSetup.lock as ByteArray, pendingSetup.awaiters as ByteArray),
            )
            val keys = session.biometricKeys
            // changedFile is deleted while holding the biometricKeys object's monitor, so other
            // code that locks the same object never sees the deletion half-done.
            synchronized(keys) {
                keys.changedFile.delete()
            }
            // The boot count may be null; it is passed along with the current elapsed-realtime
            // reading to pinEntered.
            val bootCount = session.bootCount.invoke() as Int?
            session.biometricKeys.pinEntered((session.elapsedRealtime.invoke() as Number).toLong(), bootCount)
        } catch (e: Exception) {
            // Any exception from storing, deleting or recording destroys the biometric keys, so a
            // half-finished enrollment is not left behind.
            session.biometricKeys.destroy()
            return false
        } finally {
            // Runs on both success and failure, so the pending setup is wiped in every case after
            // the try block is entered.
            pendingSetup.wipe()
        }
        return true
    }

    /**
     * Returns true when the keyring accepts the captured secret in openMode and false when that
     * call throws; runCatching catches any Throwable, so no failure escapes as an exception.
     */
    private fun verifyCipher(result: Result<Any?>): Any? {
        result.getOrThrow()
        val keys = (subject as SpiritChatDriver).keys
        val secret = captured as ByteArray
        val keyring = keys.keyring.invoke() as SpiritKeyring
        // The attempt runs while holding the keyring's monitor, so it cannot interleave with other
        // code that locks the same keyring.
        return synchronized(keyring) {
            runCatching { keyring.openMode(secret) }.isSuccess
        }
    }

    /**
     * Decides which recovery option to offer for the captured PIN: Nothing when no recovery record
     * exists, Recover when the PIN opens it, and SetUpAgainOnly when opening fails with
     * SpiritRecordException.
     */
    private fun recoveryPath(result: Result<Any?>): Any? {
        result.getOrThrow()
        val keys = (subject as SpiritRecoveryViewModel).keys
        val pin = captured as ByteArray
        val keyring = keys.keyring.invoke() as SpiritKeyring
        synchronized(keyring) {
            // Both the existence check and the read happen under the keyring monitor, so the
            // record cannot be removed between them by code that locks the same keyring.
            if (keyring.recoveryExists()) {
                val pair = keyring.readRecovery()
                val first = pair.first as ByteArray
                val second = pair.second as ByteArray
                return try {
                    // The associated data is AAD_REC_OUTER with the pair's first array appended,
                    // and the second array is what gets opened; only whether this succeeds matters
                    // here.
                    val opened = RawKeyAead.open(pin, SpiritKeyring.AAD_REC_OUTER + first, second)
                    // The opened bytes are never used, so they are zeroed straight away; only the
                    // success of opening decides the result.
                    opened.fill(0)
                    SpiritKeyring.RecoveryPath.Recover
                } catch (e: SpiritRecordException) {
                    SpiritKeyring.RecoveryPath.SetUpAgainOnly
                }
            }
            return SpiritKeyring.RecoveryPath.Nothing
        }
    }

    /**
     * Builds a new instance for each call, so repeated invocations never share subject or
     * captured. For ids 0 and 10–14 the incoming value becomes subject; for example, id 12 invoked
     * with a MutablePreferences runs with that object as subject. For every other id the value is
     * ignored and both fields are copied from this instance.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        val lambda = when (classId.toInt()) {
            0, 10, 11, 12, 13, 14 -> {
                val created = DataStoreImplDataLambda(captured, continuation, classId)
                created.subject = value
                created
            }
            // Ids 3 and 4 copy both fields through the continuation-first constructor; the result
            // is the same as in the else branch.
            3, 4 -> DataStoreImplDataLambda(continuation, subject, captured, classId)
            else -> DataStoreImplDataLambda(subject, captured, continuation, classId)
        }
        return lambda as Continuation<Unit>
    }

    /**
     * Creates the copy for p1 and runs it at once. For the ids listed here the body's value is
     * returned, for example the Boolean from id 17 or the Route or null from id 18; every other id
     * runs for its effects and returns Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val lambda = create(p1, p2 as Continuation<*>) as DataStoreImplDataLambda
        return when (classId.toInt()) {
            0, 2, 9, 11, 12, 14, 15, 17, 18, 19, 23, 24, 25, 26 -> lambda.invokeSuspend(Result.success(Unit))
            else -> {
                lambda.invokeSuspend(Result.success(Unit))
                Unit
            }
        }
    }

    /**
     * Each branch works only on subject and captured of this instance.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        return when (classId.toInt()) {
            0 -> {
                result.getOrThrow()
                val state = subject as State<*>
                // True only when subject is a Data whose version is not newer than the captured
                // state's version; for example, versions 3 and 5 give true, 6 and 5 give false,
                // and any non-Data state gives false.
                state is Data<*> && state.version <= (captured as State<*>).version
            }
            // Refreshes the list of camera ids from the camera manager and completes the captured
            // completer with either the list or the failure.
            1 -> {
                val completer = captured as CallbackToFutureAdapter.Completer<Any?>
                val source = subject as PipeCameraPresenceSource
                result.getOrThrow()
                try {
                    val cameraIdList = source.cameraManager.cameraIdList
                    val list = ArrayList<CameraIdentifier>()
                    for (id in cameraIdList) {
                        // An id for which identifier creation throws IllegalArgumentException is
                        // logged and skipped, so one bad id does not fail the whole refresh.
                        val identifier = try {
                            CameraIdentifier.create(id, null, null)
                        } catch (e: IllegalArgumentException) {
                            Log.w("PipePresenceSrc", "Could not create CameraIdentifier for system ID: " + id, e)
                            null
                        }
                        if (identifier != null) {
                            list.add(identifier)
                        }
                    }
                    Log.d("PipePresenceSrc", "[FetchData] Refreshed camera list from hardware: " + list)
                    // The source state is updated before the completer is set, in both the success
                    // and failure paths, so code that resumes on the future sees the state that
                    // matches it.
                    source.updateState(list, null)
                    completer.set(list)
                } catch (e: Exception) {
                    Log.e("PipePresenceSrc", "[FetchData] Failed to refresh camera list from hardware.", e)
                    source.updateState(null, e)
                    completer.setException(e)
                }
                Unit
            }
            // Merges the attached session configs of every captured use case and reports whether
            // the expected frame-rate range goes above 30; an upper bound of 60 gives true, 30
            // gives false.
            2 -> {
                result.getOrThrow()
                val useCases = captured as List<UseCase>
                val builder = SessionConfig.ValidatingBuilder()
                for (useCase in useCases) {
                    builder.add(useCase.attachedSessionConfig)
                }
                builder.build().repeatingCaptureConfig.expectedFrameRateRange.upper > 30
            }
            // Recomputes the capture template for the use-case set in subject and pushes it into
            // the captured 3A control; an empty set leaves the control untouched.
            3 -> {
                result.getOrThrow()
                if (!(subject as Set<*>).isEmpty()) {
                    val adapter = SessionConfigAdapter(subject as Set<UseCase>, true)
                    // An invalid combined config yields no sessionConfig, which selects template 1
                    // below.
                    val sessionConfig = if (adapter.validatingBuilder.isValid) adapter.sessionConfig else null
                    // a template type of -1 means none was set, fall back to preview (1)
                    val template = if (sessionConfig != null) {
                        val templateType = sessionConfig.repeatingCaptureConfig.templateType
                        if (templateType != -1) templateType else 1
                    } else {
                        1
                    }
                    val control = captured as State3AControl
                    // The compare and the write happen under the control's lock, so two concurrent
                    // callers cannot both see a change for the same template value.
                    val changed = synchronized(control.lock) {
                        if (control._template != template) {
                            control._template = template
                            true
                        } else {
                            false
                        }
                    }
                    // update is called outside the lock and only when the template really changed,
                    // so repeating the same template causes no extra request.
                    if (changed) {
                        control.update()
                    }
                }
                Unit
            }
            // Builds and submits AE, AF and AWB modes for the 3A control in subject, but only when
            // the captured revision is still current.
            4 -> {
                result.getOrThrow()
                val control = subject as State3AControl
                // The revision was captured when this body was created; if the control's
                // currentRevision has moved on by now, the submission is skipped and pending
                // signals are left for the newer update.
                val revision = (captured as Ref.LongRef).element
                val requestControl = control._requestControl
                // With no request control, every pending signal is failed with WriterException and
                // nothing is submitted.
                if (requestControl == null) {
                    control.failAllPendingSignals(WriterException("Camera is not active."))
                } else {
                    val isCurrent = synchronized(control.lock) { revision == control.currentRevision }
                    if (isCurrent) {
                        val flashMode: Int
                        val template: Int
                        val tryExternalFlashAeMode: Boolean
                        val preferredAeMode: Int?
                        synchronized(control.lock) {
                            flashMode = control._flashMode
                            template = control._template
                            tryExternalFlashAeMode = control._tryExternalFlashAeMode
                            preferredAeMode = control._preferredAeMode
                        }
                        val finalPreferredAeMode =
                            control.getFinalPreferredAeMode(flashMode, tryExternalFlashAeMode, preferredAeMode)
                        // Template 3 selects AF mode 3 and any other template selects 4, so the
                        // nested check on template 1 gives the same 4.
                        var afMode = if (template != 1) {
                            if (template != 3) 4 else 3
                        } else {
                            4
                        }
                        val aeMode = Pair(
                            CaptureRequest.CONTROL_AE_MODE,
                            getSupportedAeMode(control.cameraProperties.metadata, finalPreferredAeMode)
                        )
                        val metadata = control.cameraProperties.metadata
                        // An unsupported AF mode falls back to 4, then 1, then 0; for example,
                        // template 3 on a camera listing only 0 and 1 ends with 1.
                        if (!getAvailableAfModes(metadata).contains(afMode)) {
                            afMode = if (getAvailableAfModes(metadata).contains(4)) {
                                4
                            } else if (getAvailableAfModes(metadata).contains(1)) {
                                1
                            } else {
                                0
                            }
                        }
                        val af = Pair(CaptureRequest.CONTROL_AF_MODE, afMode)
                        val awbMetadata = control.cameraProperties.metadata
                        // AWB mode 1 is used when the metadata lists it, otherwise 0.
                        val awbMode = if (getAvailableAwbModes(awbMetadata).contains(1) ||
                            getAvailableAwbModes(awbMetadata).contains(1)
                        ) 1 else 0
                        val parameters = mapOf(aeMode, af, Pair(CaptureRequest.CONTROL_AWB_MODE, awbMode))
                        try {
                            val deferred = requestControl.submitParameters(
                                parameters,
                                UseCaseCameraRequestControl.Type.DEFAULT,
                                defaultOptionPriority
                            )
                            // The pending signals are copied under the lock after submission, and
                            // only that copy goes to the completion handler; signals added later
                            // are not part of this submission.
                            val pending = synchronized(control.lock) { control.pendingSignals.toList() }
                            deferred.invokeOnCompletion(
                                { cause: Throwable? ->
                                    // The signals of this submission complete with it, or fail with its cause.
                                    synchronized(control.lock) { control.pendingSignals.removeAll(pending.toSet()) }
                                    pending.forEach { if (cause == null) it.complete(Unit) else it.completeExceptionally(cause) }
                                }
                            )
                        } catch (e: Exception) {
                            control.failAllPendingSignals(e)
                        }
                    }
                }
                Unit
            }
            // Reports the surface named in the captured SurfaceClosedException as invalid to the
            // SessionConfigAdapter in subject.
            5 -> {
                result.getOrThrow()
                (subject as SessionConfigAdapter)
                    .reportSurfaceInvalid((captured as DeferrableSurface.SurfaceClosedException).deferrableSurface)
                Unit
            }
            // Passes the captured audio-restriction mode to the single camera device in subject.
            6 -> {
                result.getOrThrow()
                (subject as AndroidCameraDevice).onCameraAudioRestrictionUpdated(captured as AudioRestrictionMode)
                Unit
            }
            // Passes the captured mode to every active listener of the controller, in iteration
            // order.
            7 -> {
                result.getOrThrow()
                val iterator = (subject as AudioRestrictionControllerImpl).activeListeners.iterator()
                while (iterator.hasNext()) {
                    (iterator.next() as CameraDeviceWrapper)
                        .onCameraAudioRestrictionUpdated(captured as AudioRestrictionMode)
                }
                Unit
            }
            // Both values may be null and each is skipped when it is; the capture session is shut
            // down before the virtual camera is disconnected.
            8 -> {
                result.getOrThrow()
                (subject as CaptureSessionState?)?.shutdown()
                (captured as VirtualCameraState?)?.disconnect(null)
                Unit
            }
            // Returns the metadata cache's result for a CameraId built from the captured string.
            9 -> {
                result.getOrThrow()
                (subject as Camera2MetadataCache).awaitCameraMetadata(CameraId(captured as String))
            }
            // Gathers the new item and everything already buffered in the channel into the queue,
            // then hands the whole queue to the configuration's executor function.
            10 -> {
                result.getOrThrow()
                val item = subject
                val configuration = captured as Configuration
                val queue = configuration.tracer as ArrayDeque<Any?>
                // The new item goes in first, so it always comes before the buffered items, which
                // keep the order the channel returns them in.
                queue.addLast(item)
                val channel = configuration.runnableScheduler as BufferedChannel<Any?>
                // drain everything already waiting in the channel
                var received = channel.tryReceive()
                while (received.isSuccess) {
                    queue.addLast(received.getOrThrow())
                    received = channel.tryReceive()
                }
                // tryReceive never waits, so the loop above ends as soon as the channel is empty
                // and only items already buffered are taken.
                Log.d("CXCP", "PruningProcessingQueue: Pruning " + queue)
                (configuration.executor as (Any?) -> Any?).invoke(queue)
                Unit
            }
            // Starts a new cursor animation job in the scope from subject and tries to place it in
            // the state's animationJob slot, returning whether it got in.
            11 -> {
                result.getOrThrow()
                val scope = subject as CoroutineScope
                val state = captured as CursorAnimationState
                // The old job is taken out and the slot cleared first; the old job is passed into
                // the new job's block.
                val previous = state.animationJob.getAndSet(null) as Job?
                val animationJob = state.animationJob
                val job = scope.launch(
                    block = {
                        // The earlier blink stops first; then the cursor shows and hides every 500 ms
                        // until this job is cancelled, and ends hidden.
                        previous?.cancelAndJoin()
                        try {
                            while (true) {
                                state.cursorAlpha = 1f
                                delay(500)
                                state.cursorAlpha = 0f
                                delay(500)
                            }
                        } finally {
                            state.cursorAlpha = 0f
                        }
                    }
                )
                // Returns true when the slot was still empty and now holds the new job, and false
                // once another job already fills it; when the compare fails but a read then finds
                // the slot empty, the loop tries again.
                while (true) {
                    if (animationJob.compareAndSet(null, job)) {
                        return true
                    }
                    if (animationJob.get() != null) {
                        return false
                    }
                }
            }
            // Returns whether a preferences migration still has work to do for the captured key
            // set.
            12 -> {
                result.getOrThrow()
                val names = (subject as MutablePreferences).asMap().keys.map { it.name }
                val keys = captured as Set<String>
                // MIGRATE_ALL_KEYS is matched by identity, not by contents, and always means true.
                // Otherwise the result is true when some requested key is missing; for example,
                // keys {a, b} with only a present give true, and an empty key set gives false.
                if (keys !== MIGRATE_ALL_KEYS) {
                    keys.any { it !in names }
                } else {
                    true
                }
            }
            // Registers the scope implementation as an observer of its lifecycle, or cancels the
            // scope when the lifecycle is already below INITIALIZED.
            13 -> {
                result.getOrThrow()
                val scope = subject as CoroutineScope
                val impl = captured as LifecycleCoroutineScopeImpl
                val lifecycle = impl.lifecycle
                // In Lifecycle.State only DESTROYED is below INITIALIZED, so a destroyed lifecycle
                // cancels the scope's context instead of gaining an observer.
                if (lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
                    lifecycle.addObserver(impl)
                } else {
                    scope.coroutineContext.cancel(null)
                }
                Unit
            }
            // Blocks the calling thread until a block launched with deferred and captured
            // completes deferred, then returns its value.
            14 -> {
                result.getOrThrow()
                // The scope's context must hold a CoroutineDispatcher as its
                // ContinuationInterceptor; if it has none, the !! throws.
                val dispatcher =
                    (subject as CoroutineScope).coroutineContext[ContinuationInterceptor]!! as CoroutineDispatcher
                val deferred = CompletableDeferred<Any?>()
                // UNDISPATCHED makes the launched block start at once on the current thread,
                // before runBlocking is entered.
                GlobalScope.launch(
                    dispatcher,
                    CoroutineStart.UNDISPATCHED,
                    {
                        // The captured block's outcome, a value or its failure, completes deferred.
                        try {
                            deferred.complete((captured as suspend CoroutineScope.() -> Any?)(this))
                        } catch (t: Throwable) {
                            deferred.completeExceptionally(t)
                        }
                    }
                )
                // Interruptions are caught and the wait is restarted, so this only leaves through
                // a returned value or an exception other than InterruptedException.
                while (!deferred.isCompleted) {
                    try {
                        return runBlocking(
                            dispatcher,
                            { deferred.await() }
                        )
                    } catch (e: InterruptedException) {
                        // interrupted while waiting: try again until the result is there
                    }
                }
                // Reached only when deferred was already complete before any wait, and returns its
                // value directly.
                deferred.getCompleted()
            }
            // Returns the coordinator's credential for the captured string.
            15 -> {
                result.getOrThrow()
                (subject as CallCoordinator).credentialFor.invoke(captured as String)
            }
            // Switches the call's audio route to the captured value.
            16 -> {
                result.getOrThrow()
                val coordinator = subject as CallCoordinator
                val route = captured as AudioRoute
                // The route is stored before the speaker is switched and the state is published,
                // so publish sees the new route; the speaker is on only for AudioRoute.Speaker.
                coordinator.route = route
                coordinator.platform.setSpeaker(route == AudioRoute.Speaker)
                coordinator.publish()
                Unit
            }
            // Returns true or false as described on finishBiometricSetup.
            17 -> finishBiometricSetup(result)
            18 -> {
                result.getOrThrow()
                (subject as WakeupClient).register(captured as String)
            }
            // Returns what the keyring's openVaultSecret gives for the cipher taken from the
            // authorised result.
            19 -> {
                result.getOrThrow()
                val keys = (subject as ProtectedV2ViewerController).keys
                val cipher = (captured as SpiritAuthResult.Authorised).cipher
                (keys.keyring.invoke() as SpiritKeyring).openVaultSecret(cipher)
            }
            // Launches the controller's work on its scope only while the captured flag is false.
            20 -> {
                result.getOrThrow()
                if (!((captured as MutableState<*>).value as Boolean)) {
                    val controller = subject as ProtectedV2ViewerController
                    controller.scope.launch { controller.start() }
                }
                Unit
            }
            // Handles presence being unavailable: with an engine present that is neither terminal
            // nor Sealed, the content is hidden with reason Camera and, in some cases, the viewing
            // attempt is given up.
            21 -> {
                val reason = ConcealReason.Camera
                result.getOrThrow()
                val controller = subject as ProtectedViewerController
                val engine = controller.engine
                if (engine != null) {
                    val unavailable = captured as PresenceUnavailable
                    val now = (controller.clock.invoke() as Number).toLong()
                    val effects: List<ProtectedEffect>
                    // Terminal or Sealed states still reach controller.apply, but with an empty
                    // effect list.
                    if (!engine.state.terminal && engine.state != ProtectedState.Sealed) {
                        val out = ArrayList<ProtectedEffect>()
                        effects = out
                        engine.accrue(now, out)
                        engine.cancelPending(out)
                        // Ordinal 0 ends with Permission, 1 with Unsupported; ordinal 2 always
                        // hides but gives up only before the first reveal while still awaiting a
                        // viewer.
                        when (unavailable.ordinal) {
                            0 -> {
                                engine.hide(reason, now, out)
                                engine.giveUp(AttemptEnd.Permission, out)
                            }
                            1 -> {
                                engine.hide(reason, now, out)
                                engine.giveUp(AttemptEnd.Unsupported, out)
                            }
                            2 -> if (engine.state == ProtectedState.AwaitingViewer && !engine.revealedEver) {
                                engine.hide(reason, now, out)
                                engine.giveUp(AttemptEnd.CameraUnavailable, out)
                            } else {
                                engine.hide(reason, now, out)
                            }
                            else -> {
                                // Any other ordinal returns null right after this call, without
                                // applying the effects gathered so far.
                                `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.`m$1`()
                                return null
                            }
                        }
                    } else {
                        effects = emptyList()
                    }
                    controller.apply(effects)
                }
                Unit
            }
            // Applies one viewing verdict to the protected-media engine, collects the resulting
            // effects and hands them to the controller.
            22 -> {
                val noViewer = ConcealReason.NoViewer
                val tooMany = ConcealReason.TooMany
                val uncertain = ConcealReason.Uncertain
                val low = ViewerPresenceVerdict.Confidence.Low
                val breachPending = ProtectedState.BreachPending
                val high = ViewerPresenceVerdict.Confidence.High
                result.getOrThrow()
                val controller = subject as ProtectedViewerController
                val engine = controller.engine
                if (engine != null) {
                    val policy = engine.policy
                    val verdict = captured as ViewingVerdict
                    val possible = verdict.possible
                    val viewers = verdict.viewers
                    val atMs = verdict.atMs
                    val effects: List<ProtectedEffect>
                    // As in the camera-unavailable case, terminal or Sealed states apply an empty
                    // effect list.
                    if (!engine.state.terminal && engine.state != ProtectedState.Sealed) {
                        val out = ArrayList<ProtectedEffect>()
                        effects = out
                        engine.accrue(atMs, out)
                        // A second-stage verdict only refines a pending breach and then ticks; it
                        // does not change visibility directly.
                        if ((verdict.deviceRisk as ViewerPresenceVerdict.Stage) == ViewerPresenceVerdict.Stage.Second) {
                            if (engine.state == breachPending) {
                                // Set to true only when the viewers exceed the policy limit and
                                // confidence is High, meaning possible equals viewers; for
                                // example, limit 1, viewers 2, possible 2 gives true.
                                engine.pendingSecondExceeds = viewers > policy.viewers &&
                                    (if (possible == viewers) high else low) == high
                            }
                            out += engine.tick(atMs)
                        } else {
                            // A primary verdict replaces a Camera conceal reason with Uncertain
                            // and records the time of the latest primary verdict.
                            val camera = ConcealReason.Camera
                            if (engine.concealReason == camera) {
                                engine.concealReason = uncertain
                            }
                            engine.lastPrimaryAt = atMs
                            val allowedViewers = policy.viewers
                            // Confidence is High only when possible equals viewers; for example,
                            // viewers 1 with possible 2 is Low.
                            val confident = (if (possible == viewers) high else low) == high
                            // The first confident frame over the limit hides with TooMany, enters
                            // BreachPending, resets the breach counters and emits
                            // SecondStage(true); later such frames only add to pendingPrimary.
                            if (confident && viewers > allowedViewers) {
                                if (engine.state != breachPending) {
                                    engine.hide(tooMany, atMs, out)
                                    engine.state = breachPending
                                    engine.pendingSince = atMs
                                    engine.pendingPrimary = 0
                                    engine.pendingSecondExceeds = false
                                    out.add(ProtectedEffect.SecondStage(true))
                                }
                                // Counts this frame as well, so pendingPrimary is 1 right after
                                // entering BreachPending.
                                engine.pendingPrimary++
                            } else if (!confident) {
                                engine.cancelPending(out)
                                // A frame with Low confidence hides with Uncertain when even the
                                // possible count fits the limit, otherwise with TooMany; for
                                // example, limit 1, viewers 1, possible 2 gives TooMany.
                                engine.hide(if (possible <= allowedViewers) uncertain else tooMany, atMs, out)
                                // uncertainSince keeps the start of the first uncertain frame; a
                                // confident frame that is not over the limit resets it to -1.
                                if (engine.uncertainSince < 0L) {
                                    engine.uncertainSince = atMs
                                }
                                engine.goodStreak = 0
                            } else if (viewers == 0) {
                                engine.cancelPending(out)
                                engine.uncertainSince = -1L
                                engine.goodStreak = 0
                                engine.hide(noViewer, atMs, out)
                            } else {
                                engine.cancelPending(out)
                                engine.uncertainSince = -1L
                                engine.goodStreak++
                                val ordinal = engine.state.ordinal
                                if (ordinal == 1 || ordinal == 3) {
                                    // the first reveal after start or after no viewer needs only one good frame
                                    val requiredFrames = if (!engine.revealedEver) {
                                        val concealReason = engine.concealReason
                                        if (concealReason == ConcealReason.Starting || concealReason == noViewer) {
                                            1
                                        } else {
                                            engine.config.revalidateFrames
                                        }
                                    } else {
                                        engine.config.revalidateFrames
                                    }
                                    // A reveal happens only once the streak reaches the number of
                                    // frames required and the conceal reason is neither Focus nor
                                    // Camera.
                                    if (engine.goodStreak >= requiredFrames) {
                                        val concealReason = engine.concealReason
                                        if (concealReason != ConcealReason.Focus && concealReason != camera) {
                                            // The view is counted once per engine through the
                                            // counted flag, so revealing again later does not use
                                            // another view.
                                            if (!engine.counted) {
                                                engine.counted = true
                                                val viewsUsed = ++engine.viewsUsed
                                                out.add(ProtectedEffect.CountView(viewsUsed))
                                            }
                                            engine.revealedEver = true
                                            engine.state = ProtectedState.Visible
                                            engine.concealReason = null
                                            engine.concealedSince = -1L
                                            engine.visibleSince = atMs
                                            // The saved visible time is the current visible time
                                            // plus 500 ms, capped at photoSeconds times 1000; for
                                            // example, 9800 ms with a 10 s limit gives 10300,
                                            // capped to 10000.
                                            var saved = engine.visibleMs + 500L
                                            val limit = policy.photoSeconds * 1000L
                                            if (saved > limit) {
                                                saved = limit
                                            }
                                            engine.lastSaved = saved
                                            out.add(ProtectedEffect.SaveVisible(saved))
                                            out.add(ProtectedEffect.Reveal)
                                        }
                                    }
                                }
                            }
                            // Every primary verdict ends with a tick at its timestamp, after the
                            // state changes above.
                            out += engine.tick(atMs)
                        }
                    } else {
                        effects = emptyList()
                    }
                    controller.apply(effects)
                }
                Unit
            }
            // Returns the Boolean described on verifyCipher.
            23 -> verifyCipher(result)
            // Returns the result of OrderRules.forGallery for the view model's app context and the
            // captured Uri.
            24 -> {
                result.getOrThrow()
                OrderRules.forGallery((subject as EditProfileViewModel).appContext, captured as Uri)
            }
            // Returns derive's result for the subject string and the captured characters.
            25 -> {
                result.getOrThrow()
                derive(subject as String, captured as CharArray)
            }
            // Returns the RecoveryPath described on recoveryPath.
            26 -> recoveryPath(result)
            // Handles a return to the wallet only while the captured flag is true.
            27 -> {
                val host = subject as FeatureHost
                result.getOrThrow()
                if ((captured as MutableState<*>).value as Boolean) {
                    val lock = host.lock
                    val nav = host.nav
                    // With a lock present and an active wallet, it navigates to wallet/buy and
                    // returns before onWalletReturnHandled is called.
                    if (lock != null) {
                        val full = Trace.getFull(host)
                        if (full?.activeWallet != null) {
                            nav.navigate(
                                "wallet/buy",
                                SpiritLogoLambda1(11) as NavOptionsBuilder.() -> Unit
                            )
                            return Unit
                        }
                    }
                    // host.lock is read again after this callback, so the callback can decide
                    // whether the wallet route is opened.
                    host.onWalletReturnHandled.invoke()
                    if (host.lock != null) {
                        nav.navigate(
                            "wallet",
                            SpiritLogoLambda1(12) as NavOptionsBuilder.() -> Unit
                        )
                    }
                }
                Unit
            }
            else -> {
                // Any classId without its own branch passes the captured state's current
                // ProfileSection to the function held in subject.
                result.getOrThrow()
                (subject as (ProfileSection) -> Any?).invoke((captured as MutableState<*>).value as ProfileSection)
                Unit
            }
        }
    }
}
