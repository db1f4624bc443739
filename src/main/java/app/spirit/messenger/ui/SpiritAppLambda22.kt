/*
 * Composes one of two navigation destinations for a host that calls invoke with the current back
 * stack entry, choosing the screen from classId. Each branch gets its ViewModel from the current
 * LocalViewModelStoreOwner through an initializer factory that captures messenger and chain. It
 * then collects the model's flows as state and passes remembered callbacks to a screen composable,
 * so user actions reach either the model or controller. Locked chats are drawn inside a
 * full-screen Box that stacks the list, an optional caution notice and an optional PIN overlay.
 * The contact profile hands eighteen callbacks to one screen and pops back when the contact is
 * removed. Remembered slots are read by position, so the sequence of remember, changed and group
 * calls must stay identical between recompositions.
 */
package app.spirit.messenger.ui

import androidx.compose.animation.AnimatedContentScopeImpl
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.NodeChain
import androidx.lifecycle.viewmodel.compose.ViewModelKt
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.ViewModelKt__ViewModelKt
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.relay.crypto.PinLayer
import app.spirit.messenger.data.Messenger
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.screens.conversation.ContactProfileUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.screens.conversation.ChatPinOverlay
import app.spirit.ui.screens.conversation.ContactProfileScreen
import app.spirit.ui.screens.conversation.LockedChatsScreen
import androidx.activity.compose.BackHandler
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import kotlinx.coroutines.flow.update

/**
 * Navigation destinations of the app: 0 is the locked chats screen, any other id the contact profile screen.
 */
class SpiritAppLambda22(
    val messenger: Messenger,
    val chain: NodeChain?,
    val controller: NavHostController,
    val classId: Byte,
) : Function4<AnimatedContentScopeImpl, NavBackStackEntry, GapComposer, Int, Unit?> {
    /**
     * The scope and changed parameters are not read, and entry is read only in the contact branch
     * for its "id" argument. Both branches return Unit, and a missing owner throws instead of
     * returning.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: AnimatedContentScopeImpl,
        entry: NavBackStackEntry,
        composer: GapComposer,
        changed: Int,
    ): Unit? {
        // Composer.Empty marks a slot that holds nothing yet. Every remember block below compares
        // against it, so its value is built on the first composition even when no dependency
        // changed.
        val empty = Composer.Empty
        // classId is a Byte widened to Int, so only the exact value 0 chooses locked chats; every
        // other value, negative ones included, falls through to the profile branch.
        when (classId.toInt()) {
            0 -> {
                // Uses the non-short-circuit or so both changedInstance calls always run. Each one
                // consumes a composer slot, and skipping one with || would shift every later slot
                // read.
                val factoryChanged = composer.changedInstance(messenger) or composer.changedInstance(chain)
                var factory = composer.rememberedValue()
                if (factoryChanged || factory === empty) {
                    // The factory is rebuilt only when messenger or chain is a different instance.
                    // The viewModel call returns an existing LockedChatsViewModel from the store
                    // if one is there, so a rebuilt factory only affects a model created after
                    // that.
                    factory = { _: CreationExtras -> LockedChatsViewModel(messenger, chain!!) }
                    composer.updateRememberedValue(factory)
                }
                val initializer = factory as (CreationExtras) -> LockedChatsViewModel
                // The owner comes from the composition. A null owner skips everything below and
                // ends in the error call at the bottom of this branch.
                val owner = LocalViewModelStoreOwner.getCurrent(composer)
                if (owner != null) {
                    val factoryBuilder = InitializerViewModelFactoryBuilder()
                    factoryBuilder.addInitializer(LockedChatsViewModel::class, initializer)
                    // A null key leaves the store to key the model by its class, so every locked
                    // chats destination under the same owner shares one LockedChatsViewModel.
                    val model = ViewModelKt__ViewModelKt.viewModel(
                        LockedChatsViewModel::class,
                        owner,
                        null,
                        factoryBuilder.build(),
                        ViewModelKt.getViewModelCreationExtras(owner),
                        composer,
                    ) as LockedChatsViewModel
                    // Reading lockedChats.value and errorState.value during composition subscribes
                    // this scope, so a new emission from either flow recomposes this lambda.
                    val lockedChats = Updater.collectAsState(model.state, composer)
                    val errorState = Updater.collectAsState(model.error, composer)
                    val error = errorState.value as String?
                    val errorEffectChanged = composer.changed(errorState) or composer.changedInstance(model)
                    var errorEffect = composer.rememberedValue()
                    if (errorEffectChanged || errorEffect === empty) {
                        // The notice stays up for four seconds; the body then rereads errorState
                        // instead of using error, so it sees the value current at that time. It
                        // tells the model the error was shown only if an error is still set.
                        val onError: suspend CoroutineScope.() -> Unit = {
                            delay(4000L)
                            if (errorState.value != null) {
                                model.error.value = null
                            }
                        }
                        errorEffect = onError
                        composer.updateRememberedValue(errorEffect)
                    }
                    // Keyed on error, so each distinct error string, or a change back to null,
                    // cancels the running effect and starts it again. For example, null to "x"
                    // starts a run that calls onErrorShown, while "x" to null starts a run that
                    // does nothing.
                    Updater.LaunchedEffect(composer, error, errorEffect as Function2<CoroutineScope, kotlin.coroutines.Continuation<Unit>, Any?>)

                    // Box filling the whole screen
                    val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    // The key hash, locals and modifier are captured before the node is started
                    // and applied to it in this order further down.
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val boxModifier = AbsoluteAlignment.materializeModifier(composer, Modifier.fillMaxSize())
                    // Opens the outer Box node. On the first composition a new LayoutNode is
                    // created; on later ones the existing node is reused and only its properties
                    // are updated.
                    composer.startReusableNode()
                    val nodeConstructor = LayoutNode.Constructor
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    // set_impl writes a property when the node is being inserted or when the value
                    // differs from what it already holds, so unchanged policy, locals and key hash
                    // cost no update.
                    Updater.set_impl(composer, boxPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    Updater.set_impl(composer, localMap, setLocals)
                    val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    Updater.set_impl(composer, keyHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    Updater.set_impl(composer, boxModifier, setModifier)

                    // The rows are taken from the current state snapshot and passed straight to
                    // the screen; an empty list is handed over as it is.
                    val rows = (lockedChats.value as LockedChatsUiState).rows
                    val openChanged = composer.changedInstance(controller)
                    var onOpen = composer.rememberedValue()
                    if (openChanged || onOpen === empty) {
                        // Builds the route by concatenation, so contact id "abc" opens "chat/abc".
                        // The lambda is rebuilt only when controller is a different instance.
                        onOpen = { contactId: String -> controller.navigate("chat/$contactId") }
                        composer.updateRememberedValue(onOpen)
                    }
                    val backChanged = composer.changedInstance(controller)
                    var onBack = composer.rememberedValue()
                    if (backChanged || onBack === empty) {
                        // Popping the back stack leaves the locked chats destination. The Boolean
                        // result of popBackStack is discarded so the lambda returns Unit.
                        onBack = { controller.popBackStack(); Unit }
                        composer.updateRememberedValue(onBack)
                    }
                    // Composed first inside the Box, so the notice and the PIN overlay below draw
                    // above it, because Box stacks later children on top.
                    LockedChatsScreen(rows, onOpen as (String) -> Unit, onBack as () -> Unit, null)

                    // Reads the error again instead of reusing error, taking whatever value the
                    // state holds at this point of composition.
                    val shownError = errorState.value as String?
                    if (shownError == null) {
                        // The two branches open replace groups with different keys, so switching
                        // between no notice and a notice replaces the group contents instead of
                        // reusing slots across them. The empty group keeps one group in this
                        // position in both cases.
                        composer.startReplaceGroup(-1381309614)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1381309613)
                        // The notice box spans the full width with 16 dp padding on every side and
                        // centers the notice. Inside the outer TopStart Box it sits at the top of
                        // the screen.
                        val noticeBoxModifier = Modifier.fillMaxWidth().padding(16.dp)
                        val noticePolicy = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                        val noticeKeyHash = composer.compositeKeyHashCode.hashCode()
                        val noticeLocalMap = composer.currentCompositionLocalScope()
                        val noticeModifier = AbsoluteAlignment.materializeModifier(composer, noticeBoxModifier)
                        // Repeats the node sequence of the outer Box, reusing its constructor and
                        // property setters, so the notice is a Box node nested under the
                        // full-screen one.
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(nodeConstructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, noticePolicy, setMeasurePolicy)
                        Updater.set_impl(composer, noticeLocalMap, setLocals)
                        Updater.set_impl(composer, noticeKeyHash, setCompositeKeyHash)
                        Updater.reconcile_impl(composer)
                        Updater.set_impl(composer, noticeModifier, setModifier)
                        // Shows the error text in the Caution tone. The remaining optional
                        // parameters are passed as null.
                        SpiritNotice(shownError, tone = SpiritNoticeTone.Caution)
                        // end(true) closes the notice node and end(false) then closes its replace
                        // group. Swapping them would leave the groups unbalanced.
                        composer.end(true)
                        composer.end(false)
                    }

                    // A null pin opens only an empty group. Otherwise the PIN overlay is composed
                    // last, so it sits on top of everything else in the Box.
                    val pin = (lockedChats.value as LockedChatsUiState).pin
                    if (pin == null) {
                        composer.startReplaceGroup(-1381124947)
                    } else {
                        composer.startReplaceGroup(-1381124946)
                        val pinChangeChanged = composer.changedInstance(model)
                        var onPinChange = composer.rememberedValue()
                        if (pinChangeChanged || onPinChange === empty) {
                            // These references are bound to model (the numbered SpiritAppCallback
                            // and SpiritAppActionRef branches for the locked chats). They are
                            // rebuilt only when model changes, so the overlay keeps the same
                            // callback instances across recompositions.
                            onPinChange = SpiritAppCallback(1, model, LockedChatsViewModel::class.java, "onPinChange", "onPinChange(Ljava/lang/String;)V", 0, 21) as (String) -> Unit
                            composer.updateRememberedValue(onPinChange)
                        }
                        val pinConfirmChanged = composer.changedInstance(model)
                        var onPinConfirm = composer.rememberedValue()
                        if (pinConfirmChanged || onPinConfirm === empty) {
                            onPinConfirm = SpiritAppActionRef(0, model, LockedChatsViewModel::class.java, "onPinConfirm", "onPinConfirm()V", 0, 20) as () -> Unit
                            composer.updateRememberedValue(onPinConfirm)
                        }
                        val dismissChanged = composer.changedInstance(controller)
                        var onPinDismiss = composer.rememberedValue()
                        if (dismissChanged || onPinDismiss === empty) {
                            // Dismissing the PIN overlay pops the back stack, so it leaves the
                            // locked chats destination rather than only hiding the overlay.
                            onPinDismiss = { controller.popBackStack(); Unit }
                            composer.updateRememberedValue(onPinDismiss)
                        }
                        // The title and warning text are fixed here. The warning states that
                        // locked chats whose PIN is forgotten can only be removed.
                        ChatPinOverlay(pin, onPinChange as (String) -> Unit, onPinConfirm as () -> Unit, onPinDismiss as () -> Unit, body = "Enter your chat PIN to see them. If you forget the chat PIN, the locked chats cannot be recovered: they can only be removed.")
                    }
                    // Closes the pin replace group opened by either branch above. end(true) then
                    // closes the full-screen Box node that holds the list, the notice and the
                    // overlay.
                    composer.end(false)
                    composer.end(true)
                } else {
                    // error throws IllegalStateException, so composition fails when no owner is
                    // provided.
                    error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                }
                return Unit
            }
            else -> {
                // With no arguments bundle or no "id" string, nothing is composed and the
                // destination stays blank.
                val arguments = entry.arguments
                if (arguments != null) {
                    val contactId = arguments.getString("id")
                    if (contactId != null) {
                        // Builds a per-contact key, so id "42" gives "contact-42". Each contact
                        // gets its own ContactProfileViewModel in the shared store, and returning
                        // to the same contact reuses the existing one.
                        val key = "contact-$contactId"
                        // contactId is compared by equals and the two dependencies by instance.
                        // All three calls run because or does not short-circuit.
                        val factoryChanged = composer.changed(contactId) or composer.changedInstance(messenger) or
                            composer.changedInstance(chain)
                        var factory = composer.rememberedValue()
                        if (factoryChanged || factory === empty) {
                            // The factory captures contactId, so a model it creates belongs to
                            // that contact. The store invokes it only when it holds no model under
                            // key.
                            factory = { _: CreationExtras -> ContactProfileViewModel(contactId, messenger, messenger, chain) }
                            composer.updateRememberedValue(factory)
                        }
                        val initializer = factory as (CreationExtras) -> ContactProfileViewModel
                        val owner = LocalViewModelStoreOwner.getCurrent(composer)
                        if (owner != null) {
                            val factoryBuilder = InitializerViewModelFactoryBuilder()
                            factoryBuilder.addInitializer(ContactProfileViewModel::class, initializer)
                            val model = ViewModelKt__ViewModelKt.viewModel(
                                ContactProfileViewModel::class,
                                owner,
                                key,
                                factoryBuilder.build(),
                                ViewModelKt.getViewModelCreationExtras(owner),
                                composer,
                            ) as ContactProfileViewModel
                            val profile = Updater.collectAsState(model.state, composer)
                            val removedState = Updater.collectAsState(model.removed, composer)
                            val errorState = Updater.collectAsState(model.error, composer)
                            // removed is the value at composition time and serves only as the
                            // effect key below.
                            val removed = removedState.value as Boolean
                            val removedEffectChanged = composer.changed(removedState) or
                                composer.changedInstance(controller)
                            var removedEffect = composer.rememberedValue()
                            if (removedEffectChanged || removedEffect === empty) {
                                // When the coroutine runs it rereads removedState and pops back
                                // only if the contact is still marked removed, so a false value
                                // does nothing.
                                val onRemoved: suspend CoroutineScope.() -> Unit = {
                                    if (removedState.value as Boolean) {
                                        controller.popBackStack()
                                    }
                                }
                                removedEffect = onRemoved
                                composer.updateRememberedValue(removedEffect)
                            }
                            // Keyed on removed, so the effect restarts on each change. The change
                            // from false to true is what closes the profile after a removal.
                            Updater.LaunchedEffect(
                                composer,
                                removed,
                                removedEffect as Function2<CoroutineScope, kotlin.coroutines.Continuation<Unit>, Any?>,
                            )

                            // Back closes an open remove or block confirmation
                            val confirming = (profile.value as ContactProfileUiState).confirmingRemove ||
                                (profile.value as ContactProfileUiState).confirmingBlock
                            // The callback dismisses both confirmations together, because only the
                            // combined confirming flag is known here. The dismiss call for a
                            // confirmation that is not open still reaches the model.
                            val backChanged = composer.changedInstance(model)
                            var onBackWhileConfirming = composer.rememberedValue()
                            if (backChanged || onBackWhileConfirming === empty) {
                                onBackWhileConfirming = {
                                    model.onRemoveDismissed()
                                    model.onBlockDismissed()
                                }
                                composer.updateRememberedValue(onBackWhileConfirming)
                            }
                            // The handler is given confirming and the combined dismiss callback.
                            // confirming is recomputed from the latest profile state on every
                            // composition.
                            BackHandler(confirming, onBackWhileConfirming as () -> Unit)

                            // One snapshot of the profile state goes to the screen. The confirming
                            // flags above were read from the same state in this pass.
                            val uiState = profile.value as ContactProfileUiState
                            val markVerifiedChanged = composer.changedInstance(model)
                            var onMarkVerified = composer.rememberedValue()
                            if (markVerifiedChanged || onMarkVerified === empty) {
                                // Each model-bound callback below is rebuilt only when model is a
                                // different instance; the actions are the numbered SpiritAppAction
                                // branches for this view model. The navigating ones depend on controller
                                // instead, and onOpenChat also depends on contactId.
                                onMarkVerified = SpiritAppAction(0, model, ContactProfileViewModel::class.java, "onMarkVerified", "onMarkVerified()V", 0, 1) as () -> Unit
                                composer.updateRememberedValue(onMarkVerified)
                            }
                            val removeRequestedChanged = composer.changedInstance(model)
                            var onRemoveRequested = composer.rememberedValue()
                            if (removeRequestedChanged || onRemoveRequested === empty) {
                                onRemoveRequested = SpiritAppAction(0, model, ContactProfileViewModel::class.java, "onRemoveRequested", "onRemoveRequested()V", 0, 12) as () -> Unit
                                composer.updateRememberedValue(onRemoveRequested)
                            }
                            val removeConfirmedChanged = composer.changedInstance(model)
                            var onRemoveConfirmed = composer.rememberedValue()
                            if (removeConfirmedChanged || onRemoveConfirmed === empty) {
                                onRemoveConfirmed = SpiritAppAction(0, model, ContactProfileViewModel::class.java, "onRemoveConfirmed", "onRemoveConfirmed()V", 0, 10) as () -> Unit
                                composer.updateRememberedValue(onRemoveConfirmed)
                            }
                            val removeDismissedChanged = composer.changedInstance(model)
                            var onRemoveDismissed = composer.rememberedValue()
                            if (removeDismissedChanged || onRemoveDismissed === empty) {
                                onRemoveDismissed = model::onRemoveDismissed
                                composer.updateRememberedValue(onRemoveDismissed)
                            }
                            val backNavChanged = composer.changedInstance(controller)
                            var onBack = composer.rememberedValue()
                            if (backNavChanged || onBack === empty) {
                                onBack = { controller.popBackStack(); Unit }
                                composer.updateRememberedValue(onBack)
                            }
                            // Also keyed on contactId because the route embeds it, so id "42"
                            // navigates to "chat/42".
                            val openChatChanged = composer.changedInstance(controller) or composer.changed(contactId)
                            var onOpenChat = composer.rememberedValue()
                            if (openChatChanged || onOpenChat === empty) {
                                onOpenChat = { controller.navigate("chat/$contactId") }
                                composer.updateRememberedValue(onOpenChat)
                            }
                            val blockRequestedChanged = composer.changedInstance(model)
                            var onBlockRequested = composer.rememberedValue()
                            if (blockRequestedChanged || onBlockRequested === empty) {
                                onBlockRequested = SpiritAppAction(0, model, ContactProfileViewModel::class.java, "onBlockRequested", "onBlockRequested()V", 0, 9) as () -> Unit
                                composer.updateRememberedValue(onBlockRequested)
                            }
                            val blockConfirmedChanged = composer.changedInstance(model)
                            var onBlockConfirmed = composer.rememberedValue()
                            if (blockConfirmedChanged || onBlockConfirmed === empty) {
                                onBlockConfirmed = SpiritAppAction(0, model, ContactProfileViewModel::class.java, "onBlockConfirmed", "onBlockConfirmed()V", 0, 8) as () -> Unit
                                composer.updateRememberedValue(onBlockConfirmed)
                            }
                            val blockDismissedChanged = composer.changedInstance(model)
                            var onBlockDismissed = composer.rememberedValue()
                            if (blockDismissedChanged || onBlockDismissed === empty) {
                                onBlockDismissed = model::onBlockDismissed
                                composer.updateRememberedValue(onBlockDismissed)
                            }
                            // onPrivacyRequest and onPrivacyRespond take a Boolean, as the casts
                            // at the screen call show, while onPrivacyCancel takes nothing.
                            val privacyRequestChanged = composer.changedInstance(model)
                            var onPrivacyRequest = composer.rememberedValue()
                            if (privacyRequestChanged || onPrivacyRequest === empty) {
                                onPrivacyRequest = { on: Boolean -> model.onPrivacyRequest(on, false) }
                                composer.updateRememberedValue(onPrivacyRequest)
                            }
                            val privacyRespondChanged = composer.changedInstance(model)
                            var onPrivacyRespond = composer.rememberedValue()
                            if (privacyRespondChanged || onPrivacyRespond === empty) {
                                onPrivacyRespond = { on: Boolean -> model.onPrivacyRequest(on, true) }
                                composer.updateRememberedValue(onPrivacyRespond)
                            }
                            val privacyCancelChanged = composer.changedInstance(model)
                            var onPrivacyCancel = composer.rememberedValue()
                            if (privacyCancelChanged || onPrivacyCancel === empty) {
                                onPrivacyCancel = SpiritAppAction(0, model, ContactProfileViewModel::class.java, "onPrivacyCancel", "onPrivacyCancel()V", 0, 3) as () -> Unit
                                composer.updateRememberedValue(onPrivacyCancel)
                            }
                            val lockChatChanged = composer.changedInstance(model)
                            var onLockChat = composer.rememberedValue()
                            if (lockChatChanged || onLockChat === empty) {
                                onLockChat = SpiritAppAction(0, model, ContactProfileViewModel::class.java, "onLockChat", "onLockChat()V", 0, 4) as () -> Unit
                                composer.updateRememberedValue(onLockChat)
                            }
                            val unlockChatChanged = composer.changedInstance(model)
                            var onUnlockChat = composer.rememberedValue()
                            if (unlockChatChanged || onUnlockChat === empty) {
                                onUnlockChat = SpiritAppAction(0, model, ContactProfileViewModel::class.java, "onUnlockChat", "onUnlockChat()V", 0, 5) as () -> Unit
                                composer.updateRememberedValue(onUnlockChat)
                            }
                            val lockedChatsChanged = composer.changedInstance(controller)
                            var onOpenLockedChats = composer.rememberedValue()
                            if (lockedChatsChanged || onOpenLockedChats === empty) {
                                onOpenLockedChats = { controller.navigate("chats/locked") }
                                composer.updateRememberedValue(onOpenLockedChats)
                            }
                            // onChatPinChange takes the typed text, while the confirm and dismiss
                            // callbacks take no argument, matching the casts passed to the screen.
                            val chatPinChangeChanged = composer.changedInstance(model)
                            var onChatPinChange = composer.rememberedValue()
                            if (chatPinChangeChanged || onChatPinChange === empty) {
                                onChatPinChange = { pin: String -> model.state.update { it.copy(chatPin = it.chatPin?.copy(pin = pin, error = null)) } }
                                composer.updateRememberedValue(onChatPinChange)
                            }
                            val chatPinConfirmChanged = composer.changedInstance(model)
                            var onChatPinConfirm = composer.rememberedValue()
                            if (chatPinConfirmChanged || onChatPinConfirm === empty) {
                                onChatPinConfirm = SpiritAppAction(0, model, ContactProfileViewModel::class.java, "onChatPinConfirm", "onChatPinConfirm()V", 0, 6) as () -> Unit
                                composer.updateRememberedValue(onChatPinConfirm)
                            }
                            val chatPinDismissChanged = composer.changedInstance(model)
                            var onChatPinDismiss = composer.rememberedValue()
                            if (chatPinDismissChanged || onChatPinDismiss === empty) {
                                onChatPinDismiss = SpiritAppAction(0, model, ContactProfileViewModel::class.java, "onChatPinDismiss", "onChatPinDismiss()V", 0, 7) as () -> Unit
                                composer.updateRememberedValue(onChatPinDismiss)
                            }
                            // The screen gets the state and eighteen callbacks in a fixed
                            // positional order, with the seventh argument left null. Most
                            // callbacks share the type () -> Unit, so reordering them still
                            // compiles but wires user actions to the wrong handlers.
                            ContactProfileScreen(uiState, onMarkVerified as () -> Unit, onRemoveRequested as () -> Unit, onRemoveConfirmed as () -> Unit, onRemoveDismissed as () -> Unit, onBack as () -> Unit, null, onOpenChat as () -> Unit, onBlockRequested as () -> Unit, onBlockConfirmed as () -> Unit, onBlockDismissed as () -> Unit, onPrivacyRequest as (Boolean) -> Unit, onPrivacyRespond as (Boolean) -> Unit, onPrivacyCancel as () -> Unit, onLockChat as () -> Unit, onUnlockChat as () -> Unit, onOpenLockedChats as () -> Unit, onChatPinChange as (String) -> Unit, onChatPinConfirm as () -> Unit, onChatPinDismiss as () -> Unit, errorState.value as String?, RouteNavigationAction(controller, contactId, 3))
                        } else {
                            // Throws in the same way as the locked chats branch when no owner is
                            // provided.
                            error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                        }
                    }
                }
                // Also reached when the id is missing, so the profile branch never throws for
                // absent arguments.
                return Unit
            }
        }
    }
}
