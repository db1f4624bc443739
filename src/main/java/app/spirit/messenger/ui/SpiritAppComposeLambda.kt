/*
 * Runs one of many bodies chosen by a byte tag: each instance holds three captured values and a
 * kind, and invoke casts those values and its two arguments to the types that kind expects before
 * running the body. Most kinds are composable bodies that take arg1 as the GapComposer and arg2 as
 * the changed-flags Int. They either forward straight to a screen function or check shouldExecute
 * first and skip the group otherwise. Kinds 1 and 7 are not composable: one applies a nested
 * scroll step through ScrollingLogic, and the other launches a coroutine for a navigation
 * transition. Remembered values depend on the composer's slot order, so the remember blocks within
 * a kind must keep their sequence.
 */
package app.spirit.messenger.ui

import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.Owner
import androidx.compose.ui.platform.AndroidUriHandler
import androidx.compose.ui.platform.ComposeViewContext
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.platform.WrappedComposition
import androidx.compose.ui.platform.`WrappedComposition$setContent$1$2$1$1`
import androidx.compose.ui.window.AndroidDialog_androidKt
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.`NavHostKt$NavHost$21$1$1$1`

import app.spirit.messenger.variant.Variant
import app.spirit.ui.components.SpiritTab
import app.spirit.ui.screens.conversation.ChatLockActions
import app.spirit.ui.screens.conversation.ChatLockUiState
import app.spirit.ui.screens.conversation.ConversationActions
import app.spirit.ui.screens.conversation.ConversationUiState
import app.spirit.ui.screens.conversation.PrivacyRequestUi
import app.spirit.ui.screens.conversation.PrivacySecurityActions
import app.spirit.ui.screens.conversation.ProfileUiState
import app.spirit.ui.screens.profile.AddGalleryActions
import app.spirit.ui.screens.profile.AddGalleryUi
import app.spirit.ui.screens.profile.AvatarStudioActions
import app.spirit.ui.screens.profile.AvatarStudioUi
import app.spirit.ui.screens.profile.ContactGalleryUi
import app.spirit.ui.screens.profile.EditProfileUi
import app.spirit.ui.screens.profile.GalleryActions
import app.spirit.ui.screens.profile.GalleryUi
import app.spirit.ui.screens.profile.GalleryViewerUi
import app.spirit.ui.screens.profile.LicenceDetailUi
import app.spirit.ui.screens.profile.ProfilePictureActions
import app.spirit.ui.screens.profile.ProfilePictureUi
import app.spirit.ui.screens.profile.TrimActions
import app.spirit.ui.screens.profile.TrimUi
import app.spirit.ui.screens.services.MyListingsActions
import app.spirit.ui.screens.spiritmode.SpiritPrivacyCardsUi

import java.io.File

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import okhttp3.ConnectionPool

import okio.Options
import app.spirit.ui.components.SpiritBottomNavigation
import app.spirit.ui.components.SpiritHeader
import app.spirit.ui.screens.contacts.SpiritQrCode
import app.spirit.ui.screens.conversation.ChatLockSettingsScreen
import app.spirit.ui.screens.conversation.ConversationScreen
import app.spirit.ui.screens.conversation.NotificationsScreen
import app.spirit.ui.screens.conversation.PhotoViewer
import app.spirit.ui.screens.conversation.PrivacyRequestCard
import app.spirit.ui.screens.conversation.PrivacyWaitingNote
import app.spirit.ui.screens.profile.AddToGalleryScreen
import app.spirit.ui.screens.profile.AvatarStudioScreen
import app.spirit.ui.screens.profile.ContactGalleryBlock
import app.spirit.ui.screens.profile.EditProfileScreen
import app.spirit.ui.screens.profile.GalleryScreen
import app.spirit.ui.screens.profile.OpenSourceLicenceDetailScreen
import app.spirit.ui.screens.profile.ProfilePictureScreen
import app.spirit.ui.screens.profile.VideoTrimScreen
import app.spirit.ui.screens.spiritmode.SpiritPrivacyCards
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import app.spirit.ui.screens.profile.EditProfileActions
import app.spirit.ui.screens.profile.ContactGalleryActions

/**
 * Bundles several composable and callback bodies in one class; [kind] selects the body that
 * [invoke] runs on the three captured values.
 */
@Suppress("UNCHECKED_CAST")
class SpiritAppComposeLambda(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Byte,
) : Function2<Any?, Any?, Any?> {

    /**
     * Stores the unread total in first and the controller in second, which are the slots kind 9
     * reads them from. If these arguments were swapped, the casts in kind 9 would throw
     * ClassCastException.
     */
    constructor(controller: NavHostController, totalUnread: MutableState<*>, unreadGroups: MutableState<*>) :
        this(totalUnread, controller, unreadGroups, 9.toByte())

    /**
     * Takes an extra Int and discards it, so a call with five arguments builds the same instance
     * as the primary constructor given the other four.
     */
    constructor(first: Any?, second: Any?, third: Any?, ignored: Int, kind: Byte) :
        this(first, second, third, kind)

    /**
     * Every path returns Unit. If the captured values or the arguments do not match the kind's
     * expected types, the first failing cast throws ClassCastException. Kinds outside 0 to 28,
     * including negative bytes, fall into the else branch.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        // Composer.Empty is the sentinel that rememberedValue returns for a slot that holds
        // nothing yet. Comparing against it detects the first composition of each remembered
        // value.
        val policy = Composer.Companion.Empty
        when (kind.toInt()) {
            0 -> {
                val privacyCards = first as SpiritPrivacyCardsUi
                val nav = second as NavHostController
                val vmPrivacy = third as SpiritPrivacyViewModel
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                // shouldExecute receives bit 0 of changed and whether the low two bits differ from
                // 2. For example, changed = 2 gives (0, false) and changed = 3 gives (1, true).
                // When it returns false, the group is skipped with skipToGroupEnd.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val navChanged = composer.changedInstance(nav)
                    // Each rememberedValue and updateRememberedValue pair reads and writes the
                    // next slot in turn. These four blocks must stay in this order across
                    // compositions, or a cast below would receive a value stored by another block.
                    var firstAction = composer.rememberedValue()
                    // The action is rebuilt on first composition, or when changedInstance reports
                    // a different nav instance than last time. Otherwise the stored action is
                    // reused, so the lambda identity passed to SpiritPrivacyCards stays stable.
                    if (navChanged || firstAction === policy) {
                        firstAction = SpiritAppLambda43(nav, 4.toByte())
                        composer.updateRememberedValue(firstAction)
                    }
                    val navChanged1 = composer.changedInstance(nav)
                    var secondAction = composer.rememberedValue()
                    if (navChanged1 || secondAction === policy) {
                        secondAction = SpiritAppLambda43(nav, 5.toByte())
                        composer.updateRememberedValue(secondAction)
                    }
                    val modelChanged = composer.changedInstance(vmPrivacy)
                    var protectByDefault = composer.rememberedValue()
                    if (modelChanged || protectByDefault === policy) {
                        // A bound reference to this vmPrivacy instance, rebuilt only when
                        // changedInstance sees a different view model.
                        protectByDefault = vmPrivacy::onProtectByDefault
                        composer.updateRememberedValue(protectByDefault)
                    }
                    val navChanged2 = composer.changedInstance(nav)
                    var thirdAction = composer.rememberedValue()
                    if (navChanged2 || thirdAction === policy) {
                        thirdAction = SpiritAppLambda43(nav, 6.toByte())
                        composer.updateRememberedValue(thirdAction)
                    }
                    // The four remembered values are cast to the function types SpiritPrivacyCards
                    // takes, and 0 is passed as its changed flags.
                    val onProtectByDefault = protectByDefault as (Boolean) -> Unit
                    SpiritPrivacyCards(privacyCards, firstAction as () -> Unit, secondAction as () -> Unit, { on: Any -> onProtectByDefault(on as Boolean) }, thirdAction as () -> Unit)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                // Kind 1 is not composable: arg1 is the scroll delta and arg2 is ignored.
                // offsetToConsume keeps the amount the outer logic has already consumed across
                // calls.
                val offsetToConsume = first as Ref.FloatRef
                val scrollingLogic = second as ScrollingLogic
                val nestedScope = third as `ScrollingLogic$nestedScrollScope$1`
                val delta = arg1 as Float
                // Only the part of delta not yet consumed is scrolled. reverseIfNeeded flips its
                // sign when the logic is reversed, and toOffset turns the float into an offset
                // along the scroll axis.
                val scrollOffset = scrollingLogic.toOffset_tuRUvjQ(scrollingLogic.reverseIfNeeded(delta - offsetToConsume.element))
                val outerLogic = nestedScope.`this$0`
                // performScroll runs on the outer logic with its own outerStateScope, not on
                // scrollingLogic. Its result is converted back to a float and reversed again, so
                // consumed uses the same sign convention as delta.
                val consumed = scrollingLogic.reverseIfNeeded(
                    scrollingLogic.toFloat_k_4lQ0M(outerLogic.performScroll_3eAAhYA(outerLogic.outerStateScope, scrollOffset, 1))
                )
                // Worked example: with element 0 and delta 10, if the outer logic consumes all 10,
                // element becomes 10. A later call with delta 15 then scrolls only the remaining
                // 5.
                offsetToConsume.element += consumed
            }
            2 -> {
                val modifier = first as Modifier
                val textFieldSelectionManager = second as TextFieldSelectionManager
                val content = third as ComposableLambdaImpl
                val composer = arg1 as GapComposer
                // There is no shouldExecute check here and arg2 is never read. The composer and a
                // fixed changed-flag value go straight to CoreTextFieldRootBox, which decides on
                // skipping.
                BasicTextKt.CoreTextFieldRootBox(modifier, textFieldSelectionManager, content, composer, Updater.updateChangedFlags(385))
            }
            3 -> {
                val modifier = first as Modifier
                val height = second as MutableState<*>
                val content = third as ComposableLambdaImpl
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var onPositioned = composer.rememberedValue()
                    // The callback is keyed only on the sentinel, so it is built on first
                    // composition and kept afterwards. The height state captured at that point is
                    // the one it keeps writing to.
                    if (onPositioned === policy) {
                        onPositioned = MutableStateCallback(height, 3.toByte())
                        composer.updateRememberedValue(onPositioned)
                    }
                    // The wrapped modifier is the one materialized and set on the box node below,
                    // so the positioning callback is attached to that node.
                    val positionedModifier = modifier.onGloballyPositioned(onPositioned as (Any?) -> Unit)
                    // Inline Box layout: measure policy, locals, key hash and modifier are set on the node
                    val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, true)
                    // The key hash, local scope and materialized modifier are read before
                    // startReusableNode opens the node group. They are then written onto the node
                    // inside it.
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, positionedModifier)
                    // startReusableNode must be closed by composer.end(true) below. Between the
                    // two calls, the composer creates a fresh LayoutNode while inserting, or
                    // reuses the existing node otherwise.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    // The setters run in this order: measure policy, resolved locals and key hash,
                    // then reconcile_impl, and finally the modifier. The modifier is therefore
                    // applied after reconciliation.
                    Updater.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    // content is composed while the node group is open, so the nodes it emits
                    // become children of this box.
                    content.invoke(composer, 0)
                    // Closes the node group opened by startReusableNode. Without this call, the
                    // group structure would be unbalanced for the rest of the composition.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            4 -> {
                val owner = first as Owner
                val uriHandler = second as AndroidUriHandler
                val content = third as ComposableLambdaImpl
                val composer = arg1 as GapComposer
                // Forwards owner, uriHandler and content with a fixed changed-flag value. arg2 is
                // not read and no skip check is made here.
                CompositionLocalsKt.ProvideCommonCompositionLocals(owner, uriHandler, content, composer, Updater.updateChangedFlags(1))
            }
            5 -> {
                val composition = first as WrappedComposition
                val viewContext = second as ComposeViewContext
                val content = third as ComposableLambdaImpl
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // owner comes from the composition and keys both LaunchedEffects, so both
                    // effects restart when the owner changes.
                    val owner = composition.owner
                    val compositionChanged = composer.changedInstance(composition)
                    var firstEffect = composer.rememberedValue()
                    if (compositionChanged || firstEffect === policy) {
                        // The effect objects are rebuilt only when a different composition
                        // instance arrives. The 0 and 1 tags select which effect body each one
                        // runs.
                        firstEffect = `WrappedComposition$setContent$1$2$1$1`(composition, null, 0.toByte())
                        composer.updateRememberedValue(firstEffect)
                    }
                    Updater.LaunchedEffect(composer, owner, firstEffect as Function2<*, *, *>)
                    val compositionChanged1 = composer.changedInstance(composition)
                    var secondEffect = composer.rememberedValue()
                    if (compositionChanged1 || secondEffect === policy) {
                        secondEffect = `WrappedComposition$setContent$1$2$1$1`(composition, null, 1.toByte())
                        composer.updateRememberedValue(secondEffect)
                    }
                    Updater.LaunchedEffect(composer, owner, secondEffect as Function2<*, *, *>)
                    // content is composed only after both effects are registered, inside the
                    // locals that viewContext provides for owner.
                    viewContext.`ProvideCompositionLocals$ui`(owner, content, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            6 -> {
                val onDismissRequest = first as () -> Unit
                val dialogProperties = second as DialogProperties
                val content = third as ComposableLambdaImpl
                val composer = arg1 as GapComposer
                // Shows the dialog with the captured dismiss callback and properties, using a
                // fixed changed-flag value. arg2 is ignored.
                AndroidDialog_androidKt.Dialog(onDismissRequest, dialogProperties, content, composer, Updater.updateChangedFlags(385))
            }
            7 -> {
                // Kind 7 is not composable: arg1 is a Float time ratio and arg2 is ignored.
                val coroutineScope = first as CoroutineScope
                val forwardTransitionState = second as SeekableTransitionState<NavBackStackEntry>
                val backStackEntry = third as NavBackStackEntry
                val timeRatio = arg1 as Float
                // Each call launches a new coroutine on coroutineScope and discards the returned
                // Job. Nothing here waits for or cancels the transition step it starts.
                coroutineScope.launch(
                    block = `NavHostKt$NavHost$21$1$1$1`(timeRatio, forwardTransitionState, backStackEntry, null)
                        as suspend CoroutineScope.() -> Unit
                )
            }
            8 -> {
                val vm = first as ScanViewModel
                val onAcceptKey = second as () -> Unit
                val onOpenThread = third as () -> Unit
                val composer = arg1 as GapComposer
                // Forwards vm and both callbacks with a fixed changed-flag value. arg2 is unused.
                Options.Companion.ScanRoute(vm, onAcceptKey, onOpenThread, composer, Updater.updateChangedFlags(1))
            }
            9 -> {
                // second holds the controller and first holds the unread total, matching the order
                // the three-argument constructor stores them in.
                val nav = second as NavHostController
                val totalUnread = first as State<*>
                val unreadGroups = third as State<*>
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The tab callback is keyed on the controller instance alone, so the unread
                    // counts never cause it to be rebuilt.
                    val navChanged = composer.changedInstance(nav)
                    var onTabSelected = composer.rememberedValue()
                    if (navChanged || onTabSelected === policy) {
                        onTabSelected = SpiritAppLambda4(nav, 12.toByte())
                        composer.updateRememberedValue(onTabSelected)
                    }
                    // Reading value during composition registers both states as read, so a change
                    // to either count recomposes this group. Each value is cast to Number and
                    // converted with toInt, which truncates a fractional value such as 3.7 to 3.
                    val unreadCount = (totalUnread.value as Number).toInt()
                    val unreadGroupCount = (unreadGroups.value as Number).toInt()
                    // SpiritTab.Profile is passed as the selected tab, and null is passed for the
                    // third parameter.
                    SpiritBottomNavigation(SpiritTab.Profile, onTabSelected as (Any?) -> Unit, contactRequestCount = unreadCount, unreadChatCount = unreadGroupCount)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            // Kinds 10 to 20, 22 and 24 to 28 share one shape. Each casts its captures, passes
            // them with the composer and a fixed changed-flag value, and ignores arg2, leaving
            // skipping to the called screen.
            10 -> {
                val photoFile = first as File
                val onCaptured = second as (Any?) -> Unit
                val onCancel = third as () -> Unit
                val composer = arg1 as GapComposer
                VideoRecorderScreen(photoFile, onCaptured, onCancel)
            }
            11 -> {
                val variant = first as Variant
                val ui = second as TrimUi
                val actions = third as TrimActions
                val composer = arg1 as GapComposer
                // Trim is called on the captured variant instance rather than as a top-level
                // function, so the same ui and actions can reach different variants.
                variant.Trim(ui, actions)
            }
            12 -> {
                val urisList = first as List<*>
                val payload = second as String
                val modifier = third as Modifier
                val composer = arg1 as GapComposer
                // The uri list, the string payload and the modifier are forwarded in that order to
                // SpiritQrCode.
                SpiritQrCode(urisList as List<BooleanArray>, payload, modifier)
            }
            13 -> {
                val ui = first as ChatLockUiState
                val actions = second as ChatLockActions
                val modifier = third as Modifier
                val composer = arg1 as GapComposer
                ChatLockSettingsScreen(ui, actions, modifier)
            }
            14 -> {
                // threadKey and ui go to PrivacyWaitingNote together with onOpenThread. Kind 15
                // takes the same first two captures but a one-argument onRespond instead.
                val threadKey = first as String
                val ui = second as PrivacyRequestUi
                val onOpenThread = third as () -> Unit
                val composer = arg1 as GapComposer
                PrivacyWaitingNote(threadKey, ui, onOpenThread)
            }
            15 -> {
                val threadKey = first as String
                val ui = second as PrivacyRequestUi
                val onRespond = third as (Any?) -> Unit
                val composer = arg1 as GapComposer
                PrivacyRequestCard(threadKey, ui, onRespond)
            }
            16 -> {
                // The first capture is cast to ConnectionPool and passed as PhotoViewer's first
                // argument.
                val photo = first as ConnectionPool
                val onClose = second as () -> Unit
                val onForward = third as () -> Unit
                val composer = arg1 as GapComposer
                PhotoViewer(photo, onClose, onForward)
            }
            17 -> {
                val ui = first as ConversationUiState
                val actions = second as ConversationActions
                val modifier = third as Modifier
                val composer = arg1 as GapComposer
                ConversationScreen(ui, actions, modifier)
            }
            18 -> {
                val ui = first as ProfileUiState
                val actions = second as PrivacySecurityActions
                val modifier = third as Modifier
                val composer = arg1 as GapComposer
                NotificationsScreen(ui, actions, modifier)
            }
            19 -> {
                val ui = first as AvatarStudioUi
                val actions = second as AvatarStudioActions
                val modifier = third as Modifier
                val composer = arg1 as GapComposer
                AvatarStudioScreen(ui, actions, modifier)
            }
            20 -> {
                val ui = first as ProfilePictureUi
                val actions = second as ProfilePictureActions
                val modifier = third as Modifier
                val composer = arg1 as GapComposer
                ProfilePictureScreen(ui, actions, modifier)
            }
            21 -> {
                val ui = first as GalleryUi
                val actions = second as GalleryActions
                // headerActions is passed through as the header's trailing content. Only ui.title
                // and actions.onBack are read from the screen state.
                val headerActions = third as Function3<Any?, Any?, Any?, Unit>
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                // Uses the same skip check as the other composable kinds; when it fails, the
                // header is not emitted and the group is skipped.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritHeader(ui.title, onBack = actions.onBack as () -> Unit, actions = { headerActions(this, composer, 0) })
                } else {
                    composer.skipToGroupEnd()
                }
            }
            22 -> {
                val ui = first as GalleryUi
                val actions = second as GalleryActions
                val modifier = third as Modifier
                val composer = arg1 as GapComposer
                GalleryScreen(ui, actions, modifier)
            }
            23 -> {
                val ui = first as GalleryViewerUi
                val actions = second as MyListingsActions
                val headerActions = third as Function3<Any?, Any?, Any?, Unit>
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The title is built from position and count, so position 3 with count 10
                    // reads "3 of 10". No bounds are checked, so the text shows whatever the state
                    // holds.
                    SpiritHeader("${ui.position} of ${ui.count}", onBack = actions.onBack, actions = { headerActions(this, composer, 0) })
                } else {
                    composer.skipToGroupEnd()
                }
            }
            24 -> {
                val ui = first as AddGalleryUi
                val actions = second as AddGalleryActions
                val modifier = third as Modifier
                val composer = arg1 as GapComposer
                AddToGalleryScreen(ui, actions, modifier)
            }
            25 -> {
                val title = first as String
                val ui = second as ContactGalleryUi
                val actions = third as ContactGalleryActions
                val composer = arg1 as GapComposer
                ContactGalleryBlock(title, ui, actions)
            }
            26 -> {
                val ui = first as EditProfileUi
                // actions is handed to EditProfileScreen unchanged.
                val actions = second as EditProfileActions
                val modifier = third as Modifier
                val composer = arg1 as GapComposer
                EditProfileScreen(ui, actions, modifier)
            }
            27 -> {
                val ui = first as TrimUi
                val actions = second as TrimActions
                val modifier = third as Modifier
                val composer = arg1 as GapComposer
                VideoTrimScreen(ui, actions, modifier)
            }
            28 -> {
                val ui = first as LicenceDetailUi
                val onBack = second as () -> Unit
                val modifier = third as Modifier
                val composer = arg1 as GapComposer
                OpenSourceLicenceDetailScreen(ui, onBack, modifier)
            }
            else -> {
                // Every kind not matched above, including any negative byte, runs this header body
                // with the fixed title "Profile" and onProfile as the back callback.
                val onProfile = first as () -> Unit
                val stack = second as List<*>
                val totalUnread = third as MutableState<*>
                val composer = arg1 as GapComposer
                val changed = arg2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritHeader("Profile", onBack = onProfile, actions = ListStateContent(stack, totalUnread, 21.toByte()))
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        // Every kind returns Unit, so callers get no result from the body itself; the only effects
        // are composition, the scroll accumulator and the launched coroutine.
        return Unit
    }
}
