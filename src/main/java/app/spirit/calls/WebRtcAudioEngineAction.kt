package app.spirit.calls

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.camera.camera2.adapter.GraphStateToCameraStateAdapter
import androidx.camera.camera2.adapter.SessionConfigAdapter
import androidx.camera.camera2.impl.CameraGraphConfigProvider
import androidx.camera.core.impl.SessionConfig
import androidx.collection.MutableScatterMap
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.ContentInViewNode
import androidx.compose.foundation.gestures.UpdatableAnimationState
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerLayoutIntervalContent
import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.runtime.DerivedSnapshotState
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MovableContentStateReference
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.composer.gapbuffer.GapAnchor
import androidx.compose.runtime.composer.gapbuffer.SlotReader
import androidx.compose.runtime.composer.gapbuffer.SlotWriter
import androidx.compose.runtime.composer.gapbuffer.changelist.ChangeList
import androidx.compose.runtime.composer.gapbuffer.changelist.OperationErrorContext
import androidx.compose.runtime.internal.AtomicInt
import androidx.compose.runtime.internal.AwaiterQueue
import androidx.compose.runtime.tooling.ComposeStackTrace
import androidx.compose.runtime.tooling.ComposeStackTraceFrame
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.VerticalRuler
import androidx.compose.ui.node.LookaheadCapablePlaceable
import androidx.compose.ui.node.LookaheadCapablePlaceable.ResettableRulerScope
import androidx.compose.ui.node.NodeChain
import androidx.compose.ui.node.NodeCoordinator
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.unit.IntSize
import androidx.customview.poolingcontainer.PoolingContainerListener
import androidx.customview.poolingcontainer.getPoolingContainerListenerHolder
import androidx.navigation.NavHostController
import androidx.tracing.Trace
import androidx.work.Logger
import androidx.work.impl.constraints.IndividualNetworkCallback
import androidx.work.impl.constraints.TAG
import app.spirit.messenger.data.AttachmentDraft
import app.spirit.messenger.data.ChatPinResult
import app.spirit.messenger.data.GalleryOwner
import app.spirit.messenger.data.PhotoPrep
import app.spirit.messenger.data.VideoPrep
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
import app.spirit.messenger.ui.ConversationViewModel
import app.spirit.messenger.ui.GalleryViewerViewModel
import app.spirit.messenger.ui.SignUpViewModel
import app.spirit.messenger.ui.SpiritRecoveryViewModel
import app.spirit.ui.screens.onboarding.DiscoverabilityUiState
import app.spirit.ui.screens.services.MyListingUi
import app.spirit.ui.screens.services.MyListingsActions
import app.spirit.ui.screens.services.OrderActionUi
import app.spirit.ui.screens.services.OrderDetailActions
import app.spirit.ui.screens.services.OrderDetailUi
import app.spirit.ui.screens.spiritmode.SpiritRecoveryUi
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.Address
import okhttp3.CertificatePinner
import okhttp3.Handshake
import okhttp3.Request
import okhttp3.internal.http.StatusLine
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

/**
 * Deferred action selected by [kind]; each action reads its inputs from the three captured
 * values [first], [second] and [third].
 */
class WebRtcAudioEngineAction(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Byte,
) : () -> Any? {

    /**
     * Builds the kind 6 action from a composer, a change list and a slot reader. The reference
     * argument is not stored, so kind 6 never sees it.
     */
    constructor(
        composer: GapComposer,
        changes: ChangeList,
        reader: SlotReader,
        reference: MovableContentStateReference,
    ) : this(composer, changes, reader, 6.toByte())

    /**
     * Dispatches on kind, and each branch casts first, second and third to the types it expects.
     * An action built with mismatched values therefore fails with ClassCastException when it is
     * invoked, not when it is built. Kinds outside 0 to 22 fall through to the certificate branch
     * at the end.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind.toInt()) {
        // Asks the peer connection in third for an SDP answer with empty media constraints. The
        // observer wraps the engine and the answer callback with no retry action, unlike kind 13,
        // and the branch returns Unit.
        0 -> {
            val engine = first as WebRtcAudioEngine
            val onAnswer = second as (Result<String>) -> Unit
            val connection = third as PeerConnection
            connection.createAnswer(engine.localObserver(connection, onAnswer, null), MediaConstraints())
            Unit
        }
        1 -> {
            val adapter = first as SessionConfigAdapter
            val provider = second as CameraGraphConfigProvider
            val stateAdapter = third as GraphStateToCameraStateAdapter
            // The session config is used only while the adapter's validating builder reports it
            // valid. Otherwise null is passed on and the operating mode falls back to 0.
            val sessionConfig: SessionConfig? =
                if (adapter.validatingBuilder.isValid) adapter.sessionConfig else null
            val operatingMode = if (sessionConfig != null) {
                // Session types 0 and 1 map to themselves, and any other value is passed through
                // unchanged as the operating mode. For example, session type 2 gives mode 2.
                when (val sessionType = sessionConfig.sessionType) {
                    1 -> 1
                    0 -> 0
                    else -> {
                        require(sessionType != 0 && sessionType != 1) {
                            Log.e("CXCP", "Custom operating mode $sessionType conflicts with standard modes")
                            Unit
                        }
                        sessionType
                    }
                }
            } else {
                0
            }
            // Creates the camera graph config from the chosen mode, the possibly null session
            // config, the state adapter and the adapter's surface-to-stream use case and hint
            // maps. The created config is this action's return value.
            provider.create(
                operatingMode,
                sessionConfig,
                false,
                stateAdapter,
                null,
                adapter.surfaceToStreamUseCaseMap,
                adapter.surfaceToStreamUseHintMap,
            )
        }
        2 -> {
            val node = first as ContentInViewNode
            val animationState = second as UpdatableAnimationState
            val spec = third as BringIntoViewSpec
            val requests = node.bringIntoViewRequests
            // Resume every pending request whose bounds are already fully visible.
            while (true) {
                // Requests are checked from the end of the list. The loop stops at the first one
                // whose bounds are known and not fully visible, so earlier requests stay pending
                // even if they are visible.
                val items = requests.beyondBoundsItems
                if (items.size == 0) break
                val requestBounds = (items.last() as ContentInViewNode.Request).currentBounds.invoke()
                // A request whose bounds lambda returns null counts as visible and is resumed as
                // well.
                if (requestBounds != null && !node.isMaxVisible(requestBounds)) break
                // The list is read again before removing, so the element removed is the last item
                // just checked. Resuming it with success lets its suspended caller continue.
                val pending = requests.beyondBoundsItems
                (pending.removeAt(pending.size - 1) as ContentInViewNode.Request).continuation
                    .resumeWith(Result.success(Unit))
            }
            // Focus tracking is turned off once the focused child's rect is fully visible. A null
            // rect leaves tracking on.
            if (node.trackingFocusedChild) {
                val focusedBounds = node.getFocusedRect.invoke()
                if (focusedBounds != null && node.isMaxVisible(focusedBounds)) {
                    node.trackingFocusedChild = false
                }
            }
            // Stores into the animation state the scroll delta computed with a zero container
            // size, which becomes the next value the animation works toward.
            animationState.value = node.calculateScrollDelta(spec, IntSize.Zero)
            Unit
        }
        3 -> {
            val contentState = first as DerivedSnapshotState<*>
            val listState = second as LazyListState
            val itemScope = third as LazyItemScopeImpl
            // Builds a key-to-index map for the range of items nearest the current scroll
            // position. The result is an item provider that combines the list state, the content,
            // the item scope and that map.
            val content = contentState.value as LazyListIntervalContent
            val keyIndexMap = StatusLine(listState.scrollPosition.nearestRangeState.value as IntRange, content)
            LazyListItemProviderImpl(listState, content, itemScope, keyIndexMap)
        }
        4 -> {
            // Unwraps the current item content and key lambdas from their states and evaluates the
            // page count lambda at call time, so each call uses the latest values. The count must
            // be a Number and is truncated to Int.
            val itemContentState = first as MutableState<*>
            val keyState = second as MutableState<*>
            val pageCount = third as () -> Any?
            PagerLayoutIntervalContent(
                itemContentState.value as Function4<Any?, Any?, Any?, Any?, Unit>,
                keyState.value as (Any?) -> Any?,
                (pageCount() as Number).toInt(),
            )
        }
        5 -> {
            val node = first as BringIntoViewResponderNode
            // Computes the rect to reveal from the child coordinator and the rect lambda. A null
            // result means there is nothing to bring into view, and the action then returns null.
            val bounds = BringIntoViewResponderNode.`bringIntoView$localRect`(
                node,
                second as NodeCoordinator,
                third as () -> Rect?,
            )
            var result: Rect? = null
            if (bounds != null) {
                val responder = node.responder
                // A viewport size of (-1, -1) marks a responder whose parents are not placed yet.
                // Using it then throws instead of computing an offset against an unknown viewport.
                if (responder.viewportSize == IntSize(-1, -1)) {
                    throw IllegalStateException(
                        "Expected BringIntoViewRequester to not be used before parents are placed."
                    )
                }
                // Moves the bounds back by the relocation offset. For example, a top edge at 500
                // with an offset y of 300 gives a top of 200.
                result = bounds.translate(
                    -responder.relocationOffset(bounds, responder.viewportSizeOrZero, IntSize.Zero)
                )
            }
            result
        }
        6 -> {
            // Runs the movable content lambda against a borrowed change list and slot reader. The
            // nested try/finally blocks restore each swapped field in reverse order, even if an
            // inner step throws.
            val composer = first as GapComposer
            val changes = second as ChangeList
            val slotReader = third as SlotReader
            val changeListWriter = composer.changeListWriter
            val savedChanges = changeListWriter.changeList
            try {
                changeListWriter.changeList = changes
                val savedReader = composer.reader
                val savedNodeCountOverrides = composer.nodeCountOverrides
                val savedProviderUpdates = composer.providerUpdates
                // Node count overrides and provider updates are cleared so the nested run starts
                // without the outer values. The saved copies are put back in the inner finally.
                composer.nodeCountOverrides = null
                composer.providerUpdates = null
                try {
                    composer.reader = slotReader
                    val implicitRootStart = changeListWriter.implicitRootStart
                    try {
                        // Implicit root start is off only while the lambda runs. Its previous
                        // value is restored right after, before the reader and the change list are
                        // swapped back.
                        changeListWriter.implicitRootStart = false
                        composer.invokeMovableContentLambda(null, null)
                    } finally {
                        changeListWriter.implicitRootStart = implicitRootStart
                    }
                } finally {
                    composer.reader = savedReader
                    composer.nodeCountOverrides = savedNodeCountOverrides
                    composer.providerUpdates = savedProviderUpdates
                }
            } finally {
                changeListWriter.changeList = savedChanges
            }
            Unit
        }
        7 -> {
            // Builds a stack trace for an error raised while applying changes. The writer's frames
            // at the anchor's group are followed by the operation context's frames.
            val anchor = first as GapAnchor?
            val writer = second as SlotWriter
            val context = third as OperationErrorContext
            // A non-null anchor moves the writer forward by the distance from its current group to
            // the anchor's index. For example, current group 4 and anchor index 10 advance it by
            // 6; a null anchor traces from wherever the writer already is.
            if (anchor != null) {
                writer.advanceBy(writer.anchorIndex(anchor) - writer.currentGroup)
            }
            val writerTrace = ExceptionsHub.buildTrace(writer, null, writer.currentGroup, null)
            val lastFrame = writerTrace.lastOrNull() as ComposeStackTraceFrame?
            val groupOffset = lastFrame?.groupOffset
            // The context trace is built with the group offset of the writer trace's last frame,
            // or with null when the writer trace is empty.
            var contextTrace = context.buildStackTrace(groupOffset)
            if (groupOffset != null && contextTrace.isNotEmpty()) {
                val head = contextTrace.first() as ComposeStackTraceFrame
                val rest = contextTrace.drop(1)
                // The top frame takes the group offset found in the writer.
                contextTrace = listOf(ComposeStackTraceFrame(head.groupKey, null, groupOffset)) + rest
            }
            // Writer frames come first, followed by the context frames.
            ComposeStackTrace(writerTrace + contextTrace, context.sourceInformationEnabled)
        }
        8 -> {
            // Cancels the awaiter, then decrements the shared counter only if the four bits
            // starting at bit 27 still equal the generation captured in third.
            val awaiter = first as AwaiterQueue.Awaiter
            val request = second as Request
            val generation = third as Ref.IntRef
            awaiter.cancel()
            val counter: AtomicInteger = request.headers as AtomicInt
            val expected = generation.element
            var current: Int
            // Compare-and-set loop that retries when another thread changed the counter in
            // between. If the generation no longer matches, the value is written back unchanged
            // and the loop ends. For example, with generation 2 the value 0x10000005 has those
            // bits equal to 2, so it becomes 0x10000004.
            do {
                current = counter.get()
            } while (!counter.compareAndSet(
                    current,
                    if ((current ushr 27 and 0xf) == expected) current - 1 else current,
                ))
            Unit
        }
        9 -> {
            // Runs the block with a ruler scope cached per ruler on the placeable. The scope map
            // and each scope are created on first use and reused on later calls.
            val block = first as (Any?, Any?) -> Any?
            val placeableRef = second as Ref.ObjectRef<*>
            val ruler = third as VerticalRuler
            val placeable = placeableRef.element as LookaheadCapablePlaceable
            var scopes = placeable._rulerScopes
            if (scopes == null) {
                scopes = MutableScatterMap()
                placeable._rulerScopes = scopes
            }
            var scope = scopes[ruler]
            if (scope == null) {
                scope = ResettableRulerScope(placeable)
                scopes[ruler] = scope
            }
            val rulerScope = scope as ResettableRulerScope
            // Clearing the flag before each run lets that run record afresh whether the block read
            // coordinates.
            rulerScope.coordinatesAccessed = false
            block(rulerScope, ruler)
            Unit
        }
        10 -> {
            val layerBlock = first as (Any?) -> Any?
            val coordinator = second as NodeCoordinator
            val outlineBoundsChanged = third as Ref.BooleanRef
            // Stays zero unless the new outline reports bounds.
            var outlineBounds = Rect.Zero
            val layerScope = NodeCoordinator.graphicsLayerScope
            // The layer block writes its settings into the shared graphics layer scope. Shape,
            // clip and outline are read back from that scope right after.
            layerBlock(layerScope)
            val sameShape = coordinator.lastShape == layerScope.shape
            val clipChanged = coordinator.lastClip != layerScope.clip
            val outline = layerScope.shape.createOutline(
                layerScope.size,
                layerScope.layoutDirection,
                layerScope.graphicsDensity,
            )
            layerScope.outline = outline
            // outlineBoundsChanged tells the caller whether the outline bounds differ from the
            // cached ones, even when shape and clip are unchanged.
            val sameBounds = coordinator.graphicsOutlineBoundsCache == outline.bounds
            outlineBoundsChanged.element = !sameBounds
            // The cached shape, clip and bounds are refreshed only when at least one of them
            // changed; otherwise nothing more is computed.
            if (!sameShape || clipChanged || !sameBounds) {
                coordinator.lastShape = layerScope.shape
                coordinator.lastClip = layerScope.clip
                coordinator.graphicsOutlineBoundsCache = layerScope.outline?.bounds ?: outlineBounds
                val currentBounds = layerScope.outline?.bounds
                if (currentBounds != null) {
                    // Stores the last outline bounds with each edge converted to whole values
                    // through roundToIntRect.
                    val rounded = Trace.roundToIntRect(currentBounds)
                    outlineBounds = Rect(
                        rounded.left.toFloat(),
                        rounded.top.toFloat(),
                        rounded.right.toFloat(),
                        rounded.bottom.toFloat(),
                    )
                }
                coordinator.lastOutlineBounds = outlineBounds
                // Semantics are invalidated only after the block has already run once, and only if
                // the clip changed or the shape changed while clipping. The first run just sets
                // the flag below.
                if (coordinator.wasLayerBlockInvoked && (clipChanged || coordinator.lastClip && !sameShape)) {
                    coordinator.layoutNode.invalidateSemantics()
                }
            }
            coordinator.wasLayerBlockInvoked = true
            Unit
        }
        11 -> {
            // Detaches both listeners from the view. The pooling listener is removed from the
            // holder returned for this view.
            val view: View = first as AbstractComposeView
            val attachListener = second as View.OnAttachStateChangeListener
            val poolingListener = third as PoolingContainerListener
            view.removeOnAttachStateChangeListener(attachListener)
            getPoolingContainerListenerHolder(view).listeners.remove(poolingListener)
            Unit
        }
        12 -> {
            val registered = first as Ref.BooleanRef
            val manager = second as ConnectivityManager
            val callback = third as IndividualNetworkCallback
            // Unregisters the network callback only when the flag says it was registered, so an
            // unregistered callback is never passed to the manager.
            if (registered.element) {
                Logger.LogcatLogger.get()
                    .debug(TAG, "NetworkRequestConstraintController unregister callback")
                manager.unregisterNetworkCallback(callback)
            }
            Unit
        }
        13 -> {
            val engine = first as WebRtcAudioEngine
            val onAnswer = second as (Result<String>) -> Unit
            // The retry attempt must be assigned before this runs, or the empty reference throws
            // UninitializedPropertyAccessException. Unlike kind 0, the observer receives this
            // attempt. The peer connection is read from the engine at call time and must be
            // non-null.
            val attempt = (third as Ref.ObjectRef<*>).element
                ?: throw UninitializedPropertyAccessException(
                    "lateinit property attempt has not been initialized"
                )
            val pc = engine.pc!!
            val observer = engine.localObserver(pc, onAnswer, attempt as () -> Unit)
            pc.createAnswer(observer, MediaConstraints())
            Unit
        }
        14 -> {
            val chatLock = first as NodeChain
            // Opens the lock data with the pin, clears the session and stores a copy of the secret
            // in it, then returns Ok. An exception from open propagates before the session is
            // touched.
            val pin = second as CharArray
            val lockData = third as ByteArray
            val secret = chatLock.layoutNode.open(pin, lockData)
            try {
                val session = chatLock.innerCoordinator
                session.clear()
                session.secret = secret.copyOf()
            } finally {
                // Wipe the opened secret once the session holds its own copy.
                secret.fill(0)
            }
            ChatPinResult.Ok
        }
        15 -> {
            // Closes the protected viewer with its controller and callback first, so onClosed runs
            // only after the close returns.
            val onClosed = first as () -> Unit
            ExceptionsHub.`ProtectedV2ViewerRoute$close`(second as ProtectedV2ViewerController, third as () -> Unit)
            onClosed()
            Unit
        }
        16 -> {
            val model = first as ConversationViewModel
            val onUnlocked = second as () -> Unit
            val onFailed = third as () -> Unit
            // Does nothing when the model has no chat lock. Otherwise it launches the unlock work
            // on the model's scope and hands it both callbacks; neither callback runs here.
            val chatLock = model.chatLock
            if (chatLock != null) {
                model.scope.launch {
                    // The unlock work opens the lock with the PIN typed into the chat's prompt.
                    val pin = model.state.value.chatPin?.pin.orEmpty()
                    if (chatLock.open(pin.toCharArray()) == ChatPinResult.Ok) {
                        model.openedLockHere = true
                        onUnlocked()
                    } else onFailed()
                }
            }
            Unit
        }
        17 -> {
            val context = first as Context
            val uri = second as Uri
            val outputFile = third as File
            // The resolver's MIME type picks the preparation path. A type starting with "video/"
            // is prepared as a video into outputFile with 0L as the third argument, while a null
            // or any other type is treated as a photo.
            val mimeType = context.contentResolver.getType(uri)
            val draft: AttachmentDraft? = if (mimeType != null && mimeType.startsWith("video/")) {
                VideoPrep.prepareForChat(context, uri, 0L, outputFile).draft
            } else {
                PhotoPrep.fromUri(context, uri)
            }
            draft
        }
        18 -> {
            val owner = first as GalleryOwner
            val navController = second as NavHostController
            val model = third as GalleryViewerViewModel
            // Navigates to the protected gallery route only for an owner with a contact id. For
            // example, contact 7 and current id 12 give "gallery/protected/7/12", and currentId
            // must then be non-null.
            val contactId = owner.contactId
            if (contactId != null) {
                val currentId = model.currentId!!
                navController.navigate("gallery/protected/$contactId/$currentId")
            }
            Unit
        }
        19 -> {
            val model = first as SpiritRecoveryViewModel
            val onDone = second as () -> Unit
            val uiState = third as State<*>
            // While the UI state is confirming again, the state flow is updated instead of
            // finishing; otherwise onDone is called.
            if ((uiState.value as SpiritRecoveryUi).confirmingAgain) {
                model.state.update { it.copy(confirmingAgain = false) }
            } else {
                onDone()
            }
            Unit
        }
        20 -> {
            val model = first as SignUpViewModel
            val navController = second as NavHostController
            val uiState = third as MutableState<*>
            // Copies the username and discoverability from the current UI state into the model
            // before moving on to the backup step.
            val username = (uiState.value as DiscoverabilityUiState).username
            model.username = username
            model.discoverable = (uiState.value as DiscoverabilityUiState).discoverable
            navController.navigate("signup/backup")
            Unit
        }
        21 -> {
            val ui = first as OrderDetailUi
            val actions = second as OrderDetailActions
            val action = third as OrderActionUi
            // Action clicks are ignored while the order is busy, so a tap during a pending action
            // does nothing.
            if (!ui.busy) {
                actions.onAction.invoke(action.id)
            }
            Unit
        }
        22 -> {
            val onDismiss = first as () -> Unit
            val actions = second as MyListingsActions
            val listing = third as MyListingUi
            // Dismisses first, then passes the listing id to the edit action.
            onDismiss()
            (actions.onEdit as (Any?) -> Any?).invoke(listing.id)
            Unit
        }
        else -> {
            // Handles every other kind by cleaning the peer certificate chain for the address host
            // and returning the cleaned list. The pinner must have a chain cleaner.
            val pinner = first as CertificatePinner
            val handshake = second as Handshake
            val address = third as Address
            val cleaner = pinner.certificateChainCleaner!!
            val certificates = handshake.peerCertificates
            cleaner.clean(address.url.host, certificates)
        }
    }
}
