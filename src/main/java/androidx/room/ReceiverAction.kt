/*
 * Packs many zero-argument actions into one bound function reference: invoke switches on classId,
 * casts the bound receiver to the type that action needs and runs it. The actions close a Room
 * database, deliver pending Compose focus events, wrap a content capture session, and drive
 * protected media viewing, avatar studio steps, video trimming and playback, draft sending and
 * chat unlocking. Many branches change a state flow with a read, copy and compareAndSet loop, so a
 * concurrent write causes a retry rather than a lost change. Suspending work such as verify, save,
 * applyAvatar, trimVideo, sendText and unlock is launched on the receiver's scope, after the
 * visible state has been updated.
 */
package androidx.room

import android.os.Build
import android.view.View

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.nodes
import androidx.compose.ui.node.requireLayoutNode
import androidx.core.os.BuildCompat

import app.relay.crypto.OrderSession
import app.spirit.messenger.ui.ConversationViewModel
import app.spirit.messenger.data.sendText
import app.spirit.messenger.data.trimVideo
import app.spirit.messenger.ui.unlock

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// Bound no-argument function references; classId selects the action run on the receiver.
class `RoomDatabase$closeBarrier$1` : FunctionReferenceImpl, Function0<Any?> {
    /**
     * Chooses the branch of invoke; it is fixed at construction and never changes, so one instance
     * always runs the same action.
     */
    val classId: Byte

    /**
     * Binds a ConversationViewModel as receiver with arity 0 and owner ConversationViewModel; the
     * reflected name comes from methodName and the signature appends "()V", so classId 28 gives
     * "onSend" and "onSend()V".
     */
    constructor(model: ConversationViewModel, classId: Byte) : super(
        0,
        model,
        ConversationViewModel::class.java,
        methodName(classId),
        methodName(classId) + "()V",
        0
    ) {
        this.classId = classId
    }

    /**
     * Passes every FunctionReferenceImpl argument through unchanged, letting callers bind
     * receivers that are not ConversationViewModel, which the branches for ids 0 to 21 need.
     */
    constructor(
        arity: Int,
        receiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int,
        classId: Byte
    ) : super(arity, receiver, owner, name, signature, flags) {
        this.classId = classId
    }

    /**
     * Each branch casts receiver to a concrete type, so a receiver of another type makes the cast
     * throw ClassCastException. Branches 1, 2, 4 and 5 return whatever their call yields; every
     * other branch returns Unit.
     */
    operator override fun invoke(): kotlin.Any? {
        return when (classId.toInt()) {
            0 -> { // Database close barrier: stops the scope and closes the connection pool
                val database = receiver as androidx.room.RoomDatabase
                val coroutineScope = database.coroutineScope
                // The scope's coroutines are cancelled before the connection pool is closed, so
                // cancellation reaches them before their connections go away.
                coroutineScope.cancel()
                database.invalidationTracker
                val connectionManager = database.connectionManager
                connectionManager.connectionPool.close()
                Unit
            }
            1 -> {
                (receiver as androidx.compose.foundation.FocusableNode).focusTargetNode.requestFocus()
            }
            2 -> {
                (receiver as androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider).data()
            }
            3 -> { // Dispatches pending focus events after focus was invalidated
                val manager = receiver as androidx.compose.ui.focus.FocusInvalidationManager
                val focusTargetNodes = manager.focusTargetNodes
                val focusEventNodes = manager.focusEventNodes
                val focusOwner = manager.focusOwner
                val activeFocusTargetNode = focusOwner.activeFocusTargetNode
                // Inactive is the state sent to every queued event node that is not on the focused
                // path, and it is also compared with the root's state further down.
                val focusStateImpl = androidx.compose.ui.focus.FocusStateImpl.Inactive
                // With no active focus target, every queued focus event node receives Inactive.
                if (activeFocusTargetNode == null) {
                    val elements = focusEventNodes.elements
                    val metadata = focusEventNodes.metadata
                    // The index of the last metadata group, one less than usual because the final
                    // metadata word is not scanned; a negative value means there is nothing to
                    // scan.
                    val i = metadata.size - 2
                    if (i >= 0) {
                        var i1 = 0
                        while (true) {
                            var l = metadata[i1]
                            // Each metadata long describes eight slots, one byte each; a group
                            // that the mask test marks as having no occupied slot is skipped
                            // whole.
                            if ((l.inv() shl 7 and l and -0x7f7f7f7f7f7f7f80L) != -9187201950435737472L) {
                                // Gives 8 slots for every group before the last and 7 for the
                                // last: with i = 1, i1 = 0 gives 8 - 0 = 8, while i1 = 1 gives
                                // (0).inv() = -1, which ushr 31 turns into 1, so 8 - 1 = 7.
                                val i2 = 8 - ((i1 - i).inv() ushr 31)
                                for (i3 in 0 until i2) {
                                    // A low byte below 128 marks an occupied slot; its element
                                    // sits at group index times 8 plus the slot offset.
                                    if ((l and 0xFFL) < 128L) {
                                        val modifierNode = elements[(i1 shl 3) + i3] as androidx.compose.ui.focus.FocusEventModifierNode
                                        modifierNode.onFocusEvent(focusStateImpl)
                                    }
                                    l = l shr 8
                                }
                                // Only the final group scans fewer than 8 slots, so a short group
                                // means the scan is complete.
                                if (i2 != 8) {
                                    break
                                }
                            }
                            if (i1 == i) {
                                break
                            }
                            i1++
                        }
                    }
                } else if (activeFocusTargetNode.isAttached) {
                    // The active target is re-invalidated only if it was queued itself.
                    if (focusTargetNodes.contains(activeFocusTargetNode)) {
                        activeFocusTargetNode.invalidateFocus()
                    }
                    val focusState = activeFocusTargetNode.focusState
                    // The upward walk below needs an attached node and throws here otherwise.
                    if (!activeFocusTargetNode.node.isAttached) {
                        androidx.compose.ui.internal.throwIllegalStateException("visitAncestors called on an unattached node")
                    }
                    // The walk starts at the active target's own modifier node and climbs through
                    // parent nodes, then moves on to each ancestor layout node.
                    var node: Modifier.Node? = activeFocusTargetNode.node
                    var layoutNode: androidx.compose.ui.node.LayoutNode? = activeFocusTargetNode.requireLayoutNode()
                    // Number of focus targets passed on the way up
                    var i4 = 0
                    while (layoutNode != null) {
                        val nodes = layoutNode.nodes.head as Modifier.Node
                        val aggregateChildKindSet = nodes.aggregateChildKindSet
                        // Layout nodes whose aggregate child kind set has none of the bits in 5120
                        // hold no matching node, so their chain is skipped.
                        if ((aggregateChildKindSet and 5120) != 0) {
                            while (node != null) {
                                val kindSet = node.kindSet
                                if ((kindSet and 5120) != 0) {
                                    // A kindSet carrying bit 1024 counts as a focus target.
                                    if ((kindSet and 1024) != 0) {
                                        i4++
                                    }
                                    if ((node is androidx.compose.ui.focus.FocusEventModifierNode) && focusEventNodes.contains(node)) {
                                        // While at most one focus target has been passed, the node
                                        // shares the active target's own state; a node above a
                                        // second focus target gets ActiveParent. With one target
                                        // seen, i4 is 1 and focusState is sent.
                                        if (i4 <= 1) {
                                            (node as androidx.compose.ui.focus.FocusEventModifierNode).onFocusEvent(focusState)
                                        } else {
                                            (node as androidx.compose.ui.focus.FocusEventModifierNode).onFocusEvent(androidx.compose.ui.focus.FocusStateImpl.ActiveParent)
                                        }
                                        // Removing the node keeps the sweep below from sending it
                                        // Inactive after it has just received its real state.
                                        focusEventNodes.remove(node)
                                    }
                                }
                                node = node.parent
                            }
                        }
                        layoutNode = layoutNode.parent
                        // Climbing restarts at the tail of the parent layout node's chain; once
                        // the root has been passed, node and layoutNode are both null and the loop
                        // ends.
                        node = if (layoutNode != null) layoutNode.nodes.tail else null
                    }
                    // Event nodes still queued after the walk are off the focused path and get
                    // Inactive, scanned the same way as the first sweep.
                    val elements2 = focusEventNodes.elements
                    val metadata2 = focusEventNodes.metadata
                    val i5 = metadata2.size - 2
                    if (i5 >= 0) {
                        var i6 = 0
                        while (true) {
                            var l2 = metadata2[i6]
                            if ((l2.inv() shl 7 and l2 and -0x7f7f7f7f7f7f7f80L) != -9187201950435737472L) {
                                val i7 = 8 - ((i6 - i5).inv() ushr 31)
                                for (i8 in 0 until i7) {
                                    if ((l2 and 0xFFL) < 128L) {
                                        val modifierNode2 = elements2[(i6 shl 3) + i8] as androidx.compose.ui.focus.FocusEventModifierNode
                                        modifierNode2.onFocusEvent(focusStateImpl)
                                    }
                                    l2 = l2 shr 8
                                }
                                if (i7 != 8) {
                                    break
                                }
                            }
                            if (i6 == i5) {
                                break
                            }
                            i6++
                        }
                    }
                }
                val activeFocusTargetNode2 = focusOwner.activeFocusTargetNode
                // Owner focus is cleared when no target is active anymore or when the root itself
                // reports Inactive.
                if (activeFocusTargetNode2 == null || focusOwner.rootFocusNode.focusState == focusStateImpl) {
                    focusOwner.clearOwnerFocus()
                }
                // Both queues are emptied and the scheduled flag is reset, so the next
                // invalidation can schedule a new pass.
                focusTargetNodes.clear()
                focusEventNodes.clear()
                manager.isInvalidationScheduled = false
                Unit
            }
            4 -> { // Wraps the view's content capture session, when there is one
                val view = receiver as View
                // The content capture call runs only on API 30 and above, and the session lookup
                // only on API 29 and above.
                if (Build.VERSION.SDK_INT >= 30) {
                    BuildCompat.Api30Impl.setImportantForContentCapture(view)
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    val contentCaptureSession = androidx.tracing.TraceApi29Impl.getContentCaptureSession(view)
                    if (contentCaptureSession != null) {
                        // Below API 29, or without a session, the branch yields null instead of an
                        // OrderSession.
                        OrderSession(contentCaptureSession, view)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
            5 -> {
                // Calls the static tunePinParams; the bound receiver is not used and the call's
                // result is returned.
                app.relay.storage.LocalKeyManager.tunePinParams()
            }
            6 -> {
                (receiver as app.spirit.messenger.data.AppGraph).destroyEverythingLocal()
                Unit
            }
            7 -> { // Protected media tap: recovery hand-over or start of authentication
                val controller = receiver as app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
                val gate = controller.gate
                if (gate != null) {
                    // Nothing happens without a gate, after the viewer has ended, or while a
                    // verification is in progress; the verifying flag stops a second tap from
                    // launching a second verify.
                    if (!controller.ended && !controller.verifying) {
                        if (controller.sessions.state == app.spirit.messenger.spiritmode.SpiritSessionState.RECOVERY_REQUIRED) {
                            // Recovery is handed to the gate with the clock's current value, and
                            // the result is applied to the controller.
                            controller.apply(gate.onRecoveryRequired(controller.clock.invoke().toLong()))
                        } else {
                            val authState = gate.state
                            // Remembers which of the two required states started authentication;
                            // for example AUTH_REQUIRED sets authFrom to AUTH_REQUIRED and moves
                            // the gate to AUTHENTICATING.
                            if (authState == app.spirit.messenger.protectedmedia.ProtectedV2State.AUTH_REQUIRED || authState == app.spirit.messenger.protectedmedia.ProtectedV2State.REAUTH_REQUIRED) {
                                gate.authFrom = authState
                                gate.state = app.spirit.messenger.protectedmedia.ProtectedV2State.AUTHENTICATING
                            }
                            // This also fires when the gate was already AUTHENTICATING; any other
                            // state, such as VISIBLE, leaves the tap without effect.
                            if (gate.state == app.spirit.messenger.protectedmedia.ProtectedV2State.AUTHENTICATING) {
                                // Verifying is set and rendered before verify is launched, so the
                                // UI shows the pending check while it runs.
                                controller.verifying = true
                                controller.pausedStrike = false
                                controller.render()
                                controller.scope.launch {
                                    controller.verify(gate)
                                }
                            }
                        }
                    }
                }
                Unit
            }
            8 -> { // Asks for save confirmation while the content is visible
                val controller = receiver as app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
                // The save confirmation opens only when saving is allowed, the viewer is still
                // running, the gate is VISIBLE and content is loaded.
                if (controller.canSave && !controller.ended) {
                    val gate = controller.gate
                    if (gate?.state == app.spirit.messenger.protectedmedia.ProtectedV2State.VISIBLE && controller.content != null) {
                        controller.confirmingSave = true
                        controller.render()
                    }
                }
                Unit
            }
            9 -> { // Saves a copy of the visible content after confirmation
                val controller = receiver as app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
                if (controller.confirmingSave) {
                    // The confirmation is closed on every path, whether or not a save follows.
                    controller.confirmingSave = false
                    val attachmentContent = controller.content
                    // The conditions are checked again because the viewer may have ended, or the
                    // content may have changed, while the confirmation was shown.
                    if (controller.ended || controller.gate?.state != app.spirit.messenger.protectedmedia.ProtectedV2State.VISIBLE || attachmentContent == null) {
                        controller.render()
                    } else {
                        val bytes = attachmentContent.bytes
                        // Arrays.copyOf gives the saved content its own array, separate from the
                        // one controller.content keeps.
                        val bytes2 = java.util.Arrays.copyOf(bytes, bytes.size)
                        val mime = attachmentContent.mime
                        val content = app.spirit.messenger.data.AttachmentContent(mime, bytes2, null)
                        // Rendering happens before the save is launched, so the closed
                        // confirmation is shown while saving runs.
                        controller.render()
                        controller.scope.launch {
                            controller.save(content)
                        }
                    }
                }
                Unit
            }
            10 -> {
                val controller = receiver as app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
                // Dismisses the save confirmation without saving.
                controller.confirmingSave = false
                controller.render()
                Unit
            }
            11 -> { // Queues a save while the protected content is visible
                val controller = receiver as app.spirit.messenger.protectedmedia.ProtectedViewerController
                // Saving is queued only when allowed and the current phase is Visible; trySend
                // hands the save lambda to the queue without suspending.
                if (controller.canSave && (controller.state.value as app.spirit.ui.screens.conversation.ProtectedViewerUi).phase == app.spirit.ui.screens.conversation.ProtectedPhase.Visible) {
                    controller.queue.trySend {
                        controller.save()
                    }
                }
                Unit
            }
            12 -> {
                val stateFlow = (receiver as app.spirit.messenger.ui.AvatarStudioViewModel).state
                while (true) {
                    val value = stateFlow.value
                    val avatarStudioUi = value as app.spirit.ui.screens.profile.AvatarStudioUi
                    // Maps the current step's ordinal to a step; ordinals 3 and 4 both map to
                    // Generate, and any ordinal above 4 throws NoWhenBranchMatchedException.
                    val avatarStep = when (avatarStudioUi.step.ordinal) {
                        0 -> app.spirit.ui.screens.profile.AvatarStep.Style
                        1 -> app.spirit.ui.screens.profile.AvatarStep.Likeness
                        2 -> app.spirit.ui.screens.profile.AvatarStep.Describe
                        3, 4 -> app.spirit.ui.screens.profile.AvatarStep.Generate
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // compareAndSet fails if another write landed after value was read; the loop
                    // then rereads the state and copies again, so no concurrent change is
                    // overwritten.
                    if (stateFlow.compareAndSet(
                            value,
                            avatarStudioUi.copy(step = avatarStep)
                        )
                    ) break
                }
                Unit
            }
            13 -> {
                (receiver as app.spirit.messenger.ui.AvatarStudioViewModel).submit(null, null, null)
                Unit
            }
            14 -> { // Asks to confirm using the selected avatar
                val stateFlow = (receiver as app.spirit.messenger.ui.AvatarStudioViewModel).state
                // The selection is checked once, before the loop; with nothing selected the state
                // stays unchanged.
                if ((stateFlow.value as app.spirit.ui.screens.profile.AvatarStudioUi).selected != null) {
                    while (true) {
                        val value = stateFlow.value
                        val avatarStudioUi3 = value as app.spirit.ui.screens.profile.AvatarStudioUi
                        if (stateFlow.compareAndSet(
                                value,
                                avatarStudioUi3.copy(confirmingUse = true)
                            )
                        ) break
                    }
                }
                Unit
            }
            15 -> { // Uses the selected avatar of the current job
                val viewModel = receiver as app.spirit.messenger.ui.AvatarStudioViewModel
                val stateFlow = viewModel.state
                val jobId = viewModel.jobId
                // Both a current jobId and a selected index are required; without either, nothing
                // changes and nothing is launched.
                if (jobId != null) {
                    val selected = (stateFlow.value as app.spirit.ui.screens.profile.AvatarStudioUi).selected
                    if (selected != null) {
                        val i = selected
                        while (true) {
                            val value = stateFlow.value
                            val avatarStudioUi4 = value as app.spirit.ui.screens.profile.AvatarStudioUi
                            if (stateFlow.compareAndSet(
                                    value,
                                    avatarStudioUi4.copy(busy = true)
                                )
                            ) break
                        }
                        // jobId and the index are captured before launch, so the coroutine uses
                        // the values seen at tap time even if the view model changes later.
                        viewModel.scope.launch {
                            viewModel.applyAvatar(jobId, i)
                        }
                    }
                }
                Unit
            }
            16 -> {
                val stateFlow = (receiver as app.spirit.messenger.ui.AvatarStudioViewModel).state
                while (true) {
                    val value = stateFlow.value
                    val avatarStudioUi5 = value as app.spirit.ui.screens.profile.AvatarStudioUi
                    if (stateFlow.compareAndSet(
                            value,
                            avatarStudioUi5.copy(confirmingUse = false)
                        )
                    ) break
                }
                Unit
            }
            17 -> {
                val stateFlow = (receiver as app.spirit.messenger.ui.AvatarStudioViewModel).state
                while (true) {
                    val value = stateFlow.value
                    val avatarStudioUi6 = value as app.spirit.ui.screens.profile.AvatarStudioUi
                    if (stateFlow.compareAndSet(
                            value,
                            avatarStudioUi6.copy(refining = !avatarStudioUi6.refining)
                        )
                    ) break
                }
                Unit
            }
            18 -> { // Refines the selected avatar with the trimmed hint
                val viewModel2 = receiver as app.spirit.messenger.ui.AvatarStudioViewModel
                val stateFlow2 = viewModel2.state
                val jobId2 = viewModel2.jobId
                // With no jobId, neither a refine request nor an error is produced.
                if (jobId2 != null) {
                    val selected2 = (stateFlow2.value as app.spirit.ui.screens.profile.AvatarStudioUi).selected
                    if (selected2 != null) {
                        val i2 = selected2
                        // The hint is trimmed before submitting, so "  warmer  " is sent as
                        // "warmer".
                        viewModel2.submit(
                            jobId2,
                            i2,
                            (stateFlow2.value as app.spirit.ui.screens.profile.AvatarStudioUi).refineHint.trim()
                        )
                    } else {
                        // Without a selection, the error text is stored in the state instead of
                        // submitting.
                        while (true) {
                            val value = stateFlow2.value
                            val avatarStudioUi7 = value as app.spirit.ui.screens.profile.AvatarStudioUi
                            if (stateFlow2.compareAndSet(
                                    value,
                                    avatarStudioUi7.copy(error = "Choose the avatar you'd like to refine.")
                                )
                            ) break
                        }
                    }
                }
                Unit
            }
            19 -> {
                val stateFlow = (receiver as app.spirit.messenger.ui.AvatarStudioViewModel).state
                while (true) {
                    val value = stateFlow.value
                    val avatarStudioUi8 = value as app.spirit.ui.screens.profile.AvatarStudioUi
                    // Moves to Generate and drops the results, the selection and refine mode in
                    // one atomic update.
                    if (stateFlow.compareAndSet(
                            value,
                            avatarStudioUi8.copy(
                                step = app.spirit.ui.screens.profile.AvatarStep.Generate,
                                results = emptyList(),
                                selected = null,
                                refining = false
                            )
                        )
                    ) break
                }
                Unit
            }
            20 -> {
                val stateFlow = (receiver as app.spirit.messenger.ui.AvatarStudioViewModel).state
                while (true) {
                    val value = stateFlow.value
                    val avatarStudioUi9 = value as app.spirit.ui.screens.profile.AvatarStudioUi
                    if (stateFlow.compareAndSet(
                            value,
                            avatarStudioUi9.copy(step = app.spirit.ui.screens.profile.AvatarStep.Generate, selected = null)
                        )
                    ) break
                }
                Unit
            }
            21 -> {
                (receiver as app.spirit.messenger.ui.ChatLockViewModel).onSubmit()
                Unit
            }
            22 -> {
                val viewModel3 = receiver as app.spirit.messenger.ui.ConversationViewModel
                // The protected viewer is cleared before onHidden runs; ids 22 and 23 do the same.
                viewModel3.protectedViewer.value = null
                viewModel3.onHidden()
                Unit
            }
            23 -> {
                val viewModel4 = receiver as app.spirit.messenger.ui.ConversationViewModel
                viewModel4.protectedViewer.value = null
                viewModel4.onHidden()
                Unit
            }
            24 -> { // Cancels video trimming and drops the source
                val viewModel5 = receiver as app.spirit.messenger.ui.ConversationViewModel
                val chatVideoMessages = viewModel5.videoSource
                // Discard runs only when a source exists; source and trim state are cleared either
                // way.
                chatVideoMessages?.discard()
                viewModel5.videoSource = null
                viewModel5.videoTrim.value = null
                Unit
            }
            25 -> { // Uses the trimmed video from the chosen start
                val viewModel6 = receiver as app.spirit.messenger.ui.ConversationViewModel
                val stateFlow2 = viewModel6.videoTrim
                val chatVideoMessages2 = viewModel6.videoSource
                val start: Long
                // Without a video source nothing happens, which also makes a second tap inert once
                // the source has been cleared below.
                if (chatVideoMessages2 != null) {
                    val trimUi = stateFlow2.value as app.spirit.ui.screens.profile.TrimUi?
                    start = if (trimUi != null) trimUi.startMs else 0L
                    // The source is cleared before launching, so it is handed only to this
                    // trimVideo call.
                    viewModel6.videoSource = null
                    val trimUi2 = stateFlow2.value as app.spirit.ui.screens.profile.TrimUi?
                    stateFlow2.value = if (trimUi2 != null) trimUi2.copy(busy = true) else null
                    viewModel6.scope.launch {
                        viewModel6.trimVideo(chatVideoMessages2, start)
                    }
                }
                Unit
            }
            26 -> {
                (receiver as app.spirit.messenger.ui.ConversationViewModel).onVideoClosed()
                Unit
            }
            27 -> { // Keeps the played video for saving, unless Privacy Mode is on
                val viewModel7 = receiver as app.spirit.messenger.ui.ConversationViewModel
                val stateFlow3 = viewModel7.videoPlayer
                // With privacy mode on, only an error message is set and the player stays open.
                if (viewModel7.privacyActive) {
                    viewModel7.error.value = "Saving is off while Privacy Mode is on."
                } else {
                    val videoPlayUi = stateFlow3.value as app.spirit.messenger.ui.VideoPlayUi?
                    if (videoPlayUi != null) {
                        // The played content is kept as pendingSave, the player is closed and the
                        // save confirmation is shown; without a player nothing happens.
                        viewModel7.pendingSave = videoPlayUi.content
                        stateFlow3.value = null
                        val uiState = viewModel7.state
                        while (true) {
                            val value = uiState.value
                            val conversationUiState = value as app.spirit.ui.screens.conversation.ConversationUiState
                            if (uiState.compareAndSet(
                                    value,
                                    conversationUiState.copy(confirmingSave = true)
                                )
                            ) break
                        }
                    }
                }
                Unit
            }
            28 -> { // Sends the trimmed draft once the session is established
                val viewModel8 = receiver as app.spirit.messenger.ui.ConversationViewModel
                val stateFlow4 = viewModel8.state
                val trimmed = (stateFlow4.value as app.spirit.ui.screens.conversation.ConversationUiState).draft.trim()
                // Whitespace-only drafts trim to "" and are not sent; sending also needs an
                // established session.
                if (trimmed.length != 0 && (stateFlow4.value as app.spirit.ui.screens.conversation.ConversationUiState).established) {
                    // The reply id is read before it is cleared, so the send still carries it.
                    val replyToId = viewModel8.replyToId
                    while (true) {
                        val value = stateFlow4.value
                        val conversationUiState2 = value as app.spirit.ui.screens.conversation.ConversationUiState
                        // Draft and reply preview are cleared together before sending starts.
                        if (stateFlow4.compareAndSet(
                                value,
                                conversationUiState2.copy(draft = "", replyingTo = null)
                            )
                        ) break
                    }
                    viewModel8.replyToId = null
                    viewModel8.scope.launch {
                        // Sends the trimmed text, so "  hi " goes out as "hi".
                        viewModel8.sendText(trimmed, replyToId ?: "")
                    }
                }
                Unit
            }
            else -> { // Asks for the chat PIN, or unlocks a chat whose lock is open
                val viewModel9 = receiver as app.spirit.messenger.ui.ConversationViewModel
                val chatLockSession = viewModel9.chatLock
                // Without a chat lock session nothing happens.
                if (chatLockSession != null) {
                    // A closed lock shows a fresh ChatPinUi, replacing any earlier PIN entry
                    // state; an open lock launches unlock on the view model's scope.
                    if (!(chatLockSession.innerCoordinator as app.spirit.messenger.data.ChatLockSession).isOpen()) {
                        val uiState2 = viewModel9.state
                        while (true) {
                            val value = uiState2.value
                            val conversationUiState3 = value as app.spirit.ui.screens.conversation.ConversationUiState
                            if (uiState2.compareAndSet(
                                    value,
                                    conversationUiState3.copy(chatPin = app.spirit.ui.screens.conversation.ChatPinUi())
                                )
                            ) break
                        }
                    } else {
                        viewModel9.scope.launch {
                            viewModel9.unlock(chatLockSession)
                        }
                    }
                }
                Unit
            }
        }
    }

    companion object {
        /**
         * Gives the reflected method name for ids 23 to 29; any other id, 22 and below included,
         * falls back to "onProtectedClosed".
         */
        private fun methodName(classId: Byte): String = when (classId.toInt()) {
            23 -> "onProtectedClosed"
            24 -> "onVideoTrimCancel"
            25 -> "onVideoTrimUse"
            26 -> "onVideoClosed"
            27 -> "onVideoSaveRequested"
            28 -> "onSend"
            29 -> "onUnlockChat"
            else -> "onProtectedClosed"
        }
    }
}
