/*
 * Supplies the Compose content for three navigation destinations from one object: the chats list,
 * a protected gallery item and the notification settings. Each constructor fixes classId and puts
 * its own values into the shared routeSource and capture fields, and invoke casts those fields
 * back according to classId. Each branch caches its callbacks and factories in the composer's
 * remember slots. It rebuilds one only when an input instance changes or the slot is still empty.
 * The two view-model branches build their model through a remembered factory and return null
 * instead of Unit when no ViewModelStoreOwner is available.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.os.BaseBundle
import androidx.camera.camera2.pipe.`CameraId$$ExternalSyntheticOutline0`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.ProduceStateScope
import kotlin.coroutines.Continuation
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.node.NodeChain
import androidx.lifecycle.viewmodel.compose.ViewModelKt
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.ViewModelKt__ViewModelKt
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.work.Data
import app.relay.crypto.PinLayer
import app.relay.crypto.`PreKeyBundle$$ExternalSyntheticOutline0`
import app.relay.storage.PinGuard
import app.spirit.messenger.calls.CallsLambda5
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.NotificationControls
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.update.Updater as AppUpdater
import app.spirit.messenger.variant.VariantNavLambda
import app.spirit.ui.screens.contacts.ChatsUiState
import app.spirit.ui.screens.contacts.UpdateCardUi
import app.spirit.ui.screens.conversation.PrivacySecurityActions
import app.spirit.ui.screens.conversation.ProfileUiState
import com.google.zxing.Result
import kotlin.ExceptionsHub
import app.spirit.messenger.protectedmedia.ProtectedViewerRoute
import kotlinx.atomicfu.AtomicFU
import kotlinx.coroutines.CoroutineScope
import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda0`
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.screens.contacts.ChatsScreen
import app.spirit.ui.screens.conversation.NotificationsScreen
import kotlinx.atomicfu.PerfContent

/**
 * Navigation route content shared by three routes; [classId] picks the route:
 * 0 is the chats list, 1 a protected gallery item, anything else the notification settings.
 */
class SpiritAppLambda11 : Function4<Any?, Any?, Any?, Any?, Any?> {
    /**
     * Set only by the constructors (0, 1 or 2); invoke branches on it and then casts routeSource
     * and the three captures to the types that constructor stored.
     */
    val classId: Byte
    /**
     * Used by every branch: it feeds the chats and profile factories and is a key of the
     * protected-item producer.
     */
    val messenger: Messenger
    /**
     * Holds a NodeChain for branches 0 and 2 and a PhoneGallery for branch 1, so its cast must
     * match classId.
     */
    val routeSource: Any?
    val controller: NavHostController
    /**
     * Passed unchanged to ChatsScreen and both protected viewers, and in branch 2 wrapped together
     * with the model into the onAction callback.
     */
    val action: Function0<*>
    /**
     * The three captures change type with classId: branch 0 holds a Context and two States, branch
     * 1 holds two callbacks and a keys provider, and branch 2 holds a String, an AppSession and
     * NotificationControls.
     */
    val firstCapture: Any?
    val secondCapture: Any?
    val thirdCapture: Any?

    constructor(
        messenger: Messenger,
        chain: NodeChain?,
        controller: NavHostController,
        action: Function0<*>,
        context: Context,
        updateState: State<*>,
        blockedState: State<*>,
    ) {
        // Chats-list constructor: the NodeChain goes into routeSource, and the Context, the
        // updater state and the blocked state fill the three captures in that order, which is the
        // order branch 0 casts them back.
        classId = 0
        this.messenger = messenger
        routeSource = chain
        this.controller = controller
        this.action = action
        firstCapture = context
        secondCapture = updateState
        thirdCapture = blockedState
    }

    /**
     * Only p2 and p3 are read: p3 is always the composer, and p2 is the back-stack entry whose
     * arguments branch 1 needs. p1 and p4 are ignored.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        // Stays Unit on every path except when a view-model branch finds no ViewModelStoreOwner,
        // where it becomes null.
        var result: Unit? = Unit
        // Composer's Empty sentinel, compared by identity with each rememberedValue() so that a
        // slot filled for the first time is told apart from one holding a cached value.
        val policy = Composer.Companion.Empty
        when (classId.toInt()) {
            0 -> {
                val chain = routeSource as NodeChain?
                val context = firstCapture as Context
                val updateState = secondCapture as State<*>
                val blockedState = thirdCapture as State<*>
                val composer = p3 as GapComposer
                // The non-short-circuit or makes both changedInstance calls run on every
                // composition, so each one reads and records its own slot and the slot order stays
                // the same between recompositions.
                val changed = composer.changedInstance(messenger) or composer.changedInstance(chain)
                var factory = composer.rememberedValue()
                if (changed || factory === policy) {
                    // The factory closes over messenger and chain and is rebuilt only when one of
                    // those instances changes.
                    factory = SpiritAppLambda44(messenger, chain, 0.toByte())
                    composer.updateRememberedValue(factory)
                }
                val createModel = factory as Function1<*, *>
                // When no owner is provided the whole screen is skipped and the else branch runs.
                val current: ViewModelStoreOwner? = LocalViewModelStoreOwner.getCurrent(composer)
                if (current != null) {
                    // The model is stored in the owner's ViewModelStore, so on later compositions
                    // the existing ChatsViewModel comes back and a rebuilt factory does not
                    // replace it.
                    val model = ViewModelKt__ViewModelKt.viewModel(
                        ChatsViewModel::class,
                        current,
                        null,
                        `PreKeyBundle$$ExternalSyntheticOutline0`.m(
                            ChatsViewModel::class.java,
                            Data.Builder(2.toByte()),
                            createModel
                        ),
                        ViewModelKt.getViewModelCreationExtras(current),
                        composer
                    ) as ChatsViewModel
                    // Collecting the model's state flow as Compose state makes this route
                    // recompose on each new ChatsUiState.
                    val chatsState = Updater.collectAsState(model.state, composer)
                    // Reports under the label "rows" whether the current state has at least one
                    // row, for example false when rows is empty.
                    PerfContent("rows", !(chatsState.value as ChatsUiState).rows.isEmpty())
                    val uiState = chatsState.value as ChatsUiState
                    // Each navigation callback below uses the same pattern: it is remembered in
                    // its own slot and rebuilt only when the controller instance changes. The
                    // remember calls must keep this fixed order because slots are matched by
                    // position.
                    val changedInstance = composer.changedInstance(controller)
                    var remembered = composer.rememberedValue()
                    if (changedInstance || remembered === policy) {
                        remembered = SpiritAppLambda4(controller, 13.toByte())
                        composer.updateRememberedValue(remembered)
                    }
                    val onScan = remembered as (String) -> Unit
                    val changedInstance1 = composer.changedInstance(controller)
                    var remembered1 = composer.rememberedValue()
                    if (changedInstance1 || remembered1 === policy) {
                        remembered1 = SpiritAppLambda43(controller, 7.toByte())
                        composer.updateRememberedValue(remembered1)
                    }
                    val onClaimQr = remembered1 as () -> Unit
                    val changedInstance2 = composer.changedInstance(controller)
                    var remembered2 = composer.rememberedValue()
                    if (changedInstance2 || remembered2 === policy) {
                        remembered2 = SpiritAppLambda43(controller, 8.toByte())
                        composer.updateRememberedValue(remembered2)
                    }
                    val onMyQr = remembered2 as () -> Unit
                    val changedInstance3 = composer.changedInstance(controller)
                    var remembered3 = composer.rememberedValue()
                    if (changedInstance3 || remembered3 === policy) {
                        remembered3 = SpiritAppLambda4(controller, 14.toByte())
                        composer.updateRememberedValue(remembered3)
                    }
                    val onOpenContact = remembered3 as (String) -> Unit
                    val changedInstance4 = composer.changedInstance(controller)
                    var remembered4 = composer.rememberedValue()
                    if (changedInstance4 || remembered4 === policy) {
                        remembered4 = SpiritAppLambda43(controller, 9.toByte())
                        composer.updateRememberedValue(remembered4)
                    }
                    val onOpenProfile = remembered4 as () -> Unit
                    // Reading both State values here subscribes this composition, so a change in
                    // update status or in the blocked flag recomposes the card.
                    val updaterState = updateState.value as AppUpdater.State
                    val blocked = blockedState.value as Boolean
                    // The returned value is not used; the call is made before the card is chosen.
                    AppUpdater.config()
                    // While sending is blocked the card insists on updating; otherwise the normal card is shown.
                    val updateCard: UpdateCardUi? = if (!blocked) {
                        // Not blocked: the ordinary card is shown whatever the updater state is.
                        PinLayer.normalCard(updaterState)
                    } else if (updaterState is AppUpdater.State.Available) {
                        // Blocked with an available update: for example, a state with some
                        // versionName and size gives a body ending in that version, a middle dot
                        // and the size formatted by PinLayer.mb, with "Update" as the action
                        // label.
                        UpdateCardUi(
                            "Please update Spirit to continue",
                            `CameraId$$ExternalSyntheticOutline0`.m(
                                "You can still read your chats. Sending starts again once Spirit is updated.\nVersion ",
                                updaterState.versionName,
                                " \u00b7 " + PinLayer.mb(updaterState.size)
                            ),
                            "Update",
                        )
                    } else if (updaterState !is AppUpdater.State.Downloading && updaterState !is AppUpdater.State.Ready) {
                        // Blocked with any state other than Available, Downloading or Ready: the
                        // same title is shown with an explanatory body and no action label.
                        UpdateCardUi(
                            "Please update Spirit to continue",
                            "You can still read your chats. Sending starts again once Spirit is updated. Spirit offers the update here as soon as it can check for it.",
                        )
                    } else {
                        // Blocked while Downloading or Ready: the ordinary card is used, so the
                        // download progress is not hidden behind the blocking text.
                        PinLayer.normalCard(updaterState)
                    }
                    // Unlike the other callbacks, onUpdate is keyed on the Context instance. Leaving
                    // the card for later drops the offer until the next check finds it again.
                    val changedInstance5 = composer.changedInstance(context)
                    var remembered5 = composer.rememberedValue()
                    if (changedInstance5 || remembered5 === policy) {
                        remembered5 = { AppUpdater._state.value = AppUpdater.State.Idle }
                        composer.updateRememberedValue(remembered5)
                    }
                    val onUpdate = remembered5 as () -> Unit
                    val changedInstance6 = composer.changedInstance(controller)
                    var remembered6 = composer.rememberedValue()
                    if (changedInstance6 || remembered6 === policy) {
                        remembered6 = SpiritAppLambda43(controller, 10.toByte())
                        composer.updateRememberedValue(remembered6)
                    }
                    val onOpenArchive = remembered6 as () -> Unit
                    // Keyed on the model rather than the controller because it is bound to the
                    // model's onBackupCheckLater method.
                    val changedInstance7 = composer.changedInstance(model)
                    var remembered7 = composer.rememberedValue()
                    if (changedInstance7 || remembered7 === policy) {
                        remembered7 = { model.onBackupCheckLater() }
                        composer.updateRememberedValue(remembered7)
                    }
                    val onBackupCheck = remembered7 as () -> Unit
                    val changedInstance8 = composer.changedInstance(controller)
                    var remembered8 = composer.rememberedValue()
                    if (changedInstance8 || remembered8 === policy) {
                        remembered8 = SpiritAppLambda43(controller, 11.toByte())
                        composer.updateRememberedValue(remembered8)
                    }
                    val onOpenMore = remembered8 as () -> Unit
                    // The shared action is passed straight through, and the sixth callback
                    // position is left null on this route.
                    ChatsScreen(uiState, onScan, onClaimQr, onMyQr, onOpenContact, onInvite = onOpenProfile, updateCard = updateCard, onInstallUpdate = action as () -> Unit, onDismissUpdate = onUpdate, onCheckBackup = onOpenArchive, onBackupLater = onBackupCheck, onDismissBackup = onOpenMore)
                } else {
                    // Without an owner no model can be created: this call is made with the message
                    // and the route returns null instead of Unit.
                    `_UtilJvmKt$$ExternalSyntheticLambda0`.m("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                    result = null
                }
                // Branch 0 returns here, so the later branches never run for a chats-list
                // instance.
                return result
            }
            1 -> {
                // The casts follow the order used by the gallery constructor: both callbacks are
                // the same lambda type, and the keys provider sits between them.
                val gallery = routeSource as PhoneGallery
                val viewerCallback = firstCapture as VariantNavLambda
                val keysProvider = secondCapture as Function0<*>
                val setUpCallback = thirdCapture as VariantNavLambda
                val entry = p2 as NavBackStackEntry
                val composer = p3 as GapComposer
                // One scope shared by the gallery routes, handed to whichever viewer is shown.
                val scope: CoroutineScope = galleryScope
                // Both the contact and id arguments are required; if arguments is null or either
                // string is missing, nothing is composed and the branch still returns Unit.
                val arguments: BaseBundle? = entry.arguments
                if (arguments != null) {
                    val contact = arguments.getString("contact")
                    if (contact != null) {
                        val arguments1: BaseBundle? = entry.arguments
                        if (arguments1 != null) {
                            val itemId = arguments1.getString("id")
                            if (itemId != null) {
                                // Only an Empty slot triggers keysProvider, so the keys are
                                // fetched once for as long as this slot lives and a new provider
                                // is not called on recomposition.
                                var rememberedKeys = composer.rememberedValue()
                                if (rememberedKeys === policy) {
                                    rememberedKeys = keysProvider.invoke() as KeyringPhoneKeys
                                    composer.updateRememberedValue(rememberedKeys)
                                }
                                val keys = rememberedKeys as KeyringPhoneKeys
                                // Read on every composition; a different instance, new keys or a
                                // new messenger rebuilds the V2 producer below.
                                val protectedV2Items = gallery.protectedV2Items
                                val changed = composer.changedInstance(keys) or
                                    composer.changedInstance(protectedV2Items)
                                val changed1 = changed or composer.changedInstance(messenger)
                                var v2Producer = composer.rememberedValue()
                                if (changed1 || v2Producer === policy) {
                                    // The producer captures the keys, the V2 items and the
                                    // messenger, and it assigns the result that decides whether
                                    // this item is a protected V2 item.
                                    v2Producer = `MyListingsViewModel$act$1`(
                                        keys,
                                        protectedV2Items,
                                        messenger,
                                        contact,
                                        itemId,
                                        null,
                                        10.toByte()
                                    )
                                    composer.updateRememberedValue(v2Producer)
                                }
                                // itemId is passed together with the producer, and until the
                                // producer assigns a value the Boolean read from this state is
                                // null.
                                val isProtectedV2: State<*> =
                                    Updater.produceState(null, itemId, v2Producer as Function2<ProduceStateScope<Boolean?>, Continuation<Unit>, Any?>, composer)
                                // Passed as an input of the setup check below, so that check is
                                // tied to the V2 result and not only to the item.
                                val isV2 = isProtectedV2.value as Boolean?
                                val changed2 = composer.changed(isProtectedV2) or composer.changedInstance(gallery) or
                                    composer.changed(contact) or composer.changed(itemId)
                                var setUpProducer = composer.rememberedValue()
                                if (changed2 || setUpProducer === policy) {
                                    val producer = `GalleryRoutesKt$galleryRoutes$8$needsSetUp$2$1`(
                                        isProtectedV2,
                                        gallery,
                                        contact,
                                        itemId,
                                        null
                                    )
                                    composer.updateRememberedValue(producer)
                                    // Assigned after the slot is updated, so the cast below reads
                                    // the same producer that was just stored.
                                    setUpProducer = producer
                                }
                                // The setup check takes itemId and isV2 as inputs, and its value
                                // stays null until the producer sets it.
                                val needsSetUp: State<*> = Updater.produceState(
                                    null,
                                    listOf(itemId, isV2),
                                    setUpProducer as Function2<ProduceStateScope<Boolean?>, Continuation<Unit>, Any?>,
                                    composer,
                                )
                                // Nothing is shown until both checks have produced a value.
                                if (isProtectedV2.value as Boolean? != null && needsSetUp.value as Boolean? != null) {
                                    // A V2 item takes priority: for example, with isProtectedV2
                                    // true and needsSetUp also true, the V2 viewer is shown and
                                    // the setup screen is not.
                                    if ((isProtectedV2.value as Boolean?) == true) {
                                        // Each outcome has its own replace group with a distinct
                                        // key, so switching between loading, V2, setup and
                                        // ordinary viewers swaps whole groups instead of
                                        // mismatching slots.
                                        composer.startReplaceGroup(-991409834)
                                        val changedInstance = composer.changedInstance(controller)
                                        var onDone = composer.rememberedValue()
                                        if (changedInstance || onDone === policy) {
                                            // Remembered per controller in the same way as the
                                            // chats callbacks.
                                            onDone = { controller.popBackStack(); Unit }
                                            composer.updateRememberedValue(onDone)
                                        }
                                        // The V2 item source is passed in two argument positions,
                                        // and the fixed string is the message given to the viewer.
                                        ExceptionsHub.ProtectedV2ViewerRoute(
                                            protectedV2Items,
                                            messenger,
                                            protectedV2Items,
                                            keys,
                                            contact,
                                            itemId,
                                            scope,
                                            action,
                                            onDone as Function0<*>,
                                            viewerCallback,
                                            "This protected item can't be opened.",
                                            composer,
                                            0,
                                            6,
                                            0
                                        )
                                        // Every startReplaceGroup here is paired with end before
                                        // leaving its branch; a missing end would corrupt the
                                        // composer's group structure.
                                        composer.end(false)
                                    } else if ((needsSetUp.value as Boolean?) == true) {
                                        // Reached only when the item is not V2 and the setup check
                                        // returned true.
                                        composer.startReplaceGroup(-991399068)
                                        // Both composable lambdas are remembered under fixed keys:
                                        // one built from the controller, the other from the setup
                                        // callback.
                                        SpiritScreen(topBar =
                                                `GalleryRoutesKt$$ExternalSyntheticLambda51`(controller, 0.toByte()),
                                            content = {
                                                CallsLambda5(setUpCallback, 6.toByte())(this, composer, 0)
                                            })
                                        composer.end(false)
                                    } else {
                                        // Both checks are false: the ordinary protected viewer
                                        // opens the gallery's protectedItems for this contact and
                                        // item.
                                        composer.startReplaceGroup(-991383506)
                                        val protectedItems = gallery.protectedItems
                                        val changedInstance = composer.changedInstance(controller)
                                        var onDone = composer.rememberedValue()
                                        if (changedInstance || onDone === policy) {
                                            onDone = { controller.popBackStack(); Unit }
                                            composer.updateRememberedValue(onDone)
                                        }
                                        ProtectedViewerRoute(
                                            protectedItems,
                                            contact,
                                            itemId,
                                            scope,
                                            action,
                                            onDone as Function0<*>,
                                            composer,
                                            0
                                        )
                                        composer.end(false)
                                    }
                                } else {
                                    // While either check is still null an empty group is emitted,
                                    // so this position in the composition has the same structure
                                    // as the other outcomes.
                                    composer.startReplaceGroup(-991412340)
                                    composer.end(false)
                                }
                            }
                        }
                    }
                }
                // Branch 1 has no ViewModelStoreOwner path, so it always returns Unit, including
                // when arguments are missing.
                return result
            }
            else -> {
                // The casts follow the settings constructor: the text, the session and the
                // controls fill the captures, and the NodeChain sits in routeSource.
                val text = firstCapture as String
                val session = secondCapture as AppSession
                val controls = thirdCapture as NotificationControls
                val chain = routeSource as NodeChain?
                val composer = p3 as GapComposer
                // text is compared by equality with changed, while the object inputs are compared
                // by instance; all five checks run because or does not short-circuit.
                val changed = composer.changedInstance(messenger) or composer.changed(text) or
                    composer.changedInstance(session) or composer.changedInstance(controls) or
                    composer.changedInstance(chain)
                var factory = composer.rememberedValue()
                if (changed || factory === policy) {
                    // The factory captures all five inputs and is rebuilt when any one of them
                    // changes.
                    factory = ProfileViewModelFactory(messenger, text, session, controls, 0)
                    composer.updateRememberedValue(factory)
                }
                val createModel = factory as Function1<*, *>
                // The same owner check as the chats branch: with no owner the settings screen is
                // not composed.
                val current: ViewModelStoreOwner? = LocalViewModelStoreOwner.getCurrent(composer)
                if (current != null) {
                    // As with the chats list, the owner's store returns an existing
                    // ProfileViewModel if one is held, so a rebuilt factory does not replace it.
                    val model = ViewModelKt__ViewModelKt.viewModel(
                        ProfileViewModel::class,
                        current,
                        null,
                        `PreKeyBundle$$ExternalSyntheticOutline0`.m(
                            ProfileViewModel::class.java,
                            Data.Builder(2.toByte()),
                            createModel
                        ),
                        ViewModelKt.getViewModelCreationExtras(current),
                        composer
                    ) as ProfileViewModel
                    // The effect block is rebuilt whenever the model instance changes.
                    val changedInstance = composer.changedInstance(model)
                    var effect = composer.rememberedValue()
                    if (changedInstance || effect === policy) {
                        val refresh: suspend CoroutineScope.() -> Unit = { model.refreshNotifications() }
                        effect = refresh
                        composer.updateRememberedValue(effect)
                    }
                    // The effect is keyed only on Unit, so it starts when this content enters
                    // composition and does not restart for a new effect block: the preferences and
                    // the system's permission are read again on arrival.
                    Updater.LaunchedEffect(composer, Unit, effect as Function2<CoroutineScope, kotlin.coroutines.Continuation<Unit>, Any?>)
                    // Collecting the model's state makes the screen recompose whenever the
                    // ProfileUiState changes.
                    val uiState = Updater.collectAsState(model.state, composer).value as ProfileUiState
                    val changedInstance1 = composer.changedInstance(controller)
                    var remembered = composer.rememberedValue()
                    if (changedInstance1 || remembered === policy) {
                        // onBack depends only on the controller.
                        remembered = SpiritAppLambda103(controller, 6.toByte())
                        composer.updateRememberedValue(remembered)
                    }
                    val onBack = remembered as () -> Unit
                    val changedInstance2 = composer.changedInstance(model)
                    var remembered1 = composer.rememberedValue()
                    if (changedInstance2 || remembered1 === policy) {
                        // Each toggle callback below is bound to the ProfileViewModel method named
                        // in its arguments, which takes one Boolean, and is rebuilt only when the
                        // model instance changes.
                        remembered1 = { on: Boolean -> model.onNotifications(on) }
                        composer.updateRememberedValue(remembered1)
                    }
                    val onNotifications = remembered1 as (Boolean) -> Unit
                    val changedInstance3 = composer.changedInstance(model)
                    var remembered2 = composer.rememberedValue()
                    if (changedInstance3 || remembered2 === policy) {
                        remembered2 = { on: Boolean -> model.onStayConnected(on) }
                        composer.updateRememberedValue(remembered2)
                    }
                    val onStayConnected = remembered2 as (Boolean) -> Unit
                    val changedInstance4 = composer.changedInstance(model)
                    var remembered3 = composer.rememberedValue()
                    if (changedInstance4 || remembered3 === policy) {
                        remembered3 = { on: Boolean -> model.onDiscreet(on) }
                        composer.updateRememberedValue(remembered3)
                    }
                    val onDiscreet = remembered3 as (Boolean) -> Unit
                    val changedInstance5 = composer.changedInstance(model)
                    var remembered4 = composer.rememberedValue()
                    if (changedInstance5 || remembered4 === policy) {
                        // Unlike the toggles, this callback is bound to onTestNotification, a
                        // method that takes no arguments.
                        remembered4 = SpiritAppActionRef(
                            0,
                            model,
                            ProfileViewModel::class.java,
                            "onTestNotification",
                            "onTestNotification()V",
                            0,
                            3.toByte()
                        )
                        composer.updateRememberedValue(remembered4)
                    }
                    val onTestNotification = remembered4 as () -> Unit
                    // Opening the system's settings leaves the app, so the shared action (the grace
                    // window) runs first; a change in either rebuilds it.
                    val changed1 = composer.changed(action) or composer.changedInstance(model)
                    var remembered5 = composer.rememberedValue()
                    if (changed1 || remembered5 === policy) {
                        remembered5 = { action.invoke(); model.onOpenAppSettings() }
                        composer.updateRememberedValue(remembered5)
                    }
                    val onAction = remembered5 as () -> Unit
                    val changedInstance6 = composer.changedInstance(model)
                    var remembered6 = composer.rememberedValue()
                    if (changedInstance6 || remembered6 === policy) {
                        remembered6 = { on: Boolean -> model.onPushWakeups(on) }
                        composer.updateRememberedValue(remembered6)
                    }
                    val onPushWakeups = remembered6 as (Boolean) -> Unit
                    // Only the back, notification, stay-connected, discreet, test, action and
                    // push-wakeup positions of PrivacySecurityActions are filled; every other
                    // position is passed as null.
                    NotificationsScreen(uiState, PrivacySecurityActions(
                            onBack, null, null, null, null, null, onNotifications,
                            onStayConnected, onDiscreet, onTestNotification, onAction, onPushWakeups, null, null, null,
                            null, null, null, null, null, null, null, null, null, null, null, null,
                            536866878
                        ))
                } else {
                    // Same as the chats branch: the message call is made and the route returns
                    // null instead of Unit.
                    `_UtilJvmKt$$ExternalSyntheticLambda0`.m("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                    result = null
                }
                return result
            }
        }
    }

    /**
     * Settings constructor: the text, the session and the controls fill the captures, and the
     * NodeChain goes into routeSource, matching the casts in the else branch.
     */
    constructor(
        messenger: Messenger,
        text: String,
        session: AppSession,
        controls: NotificationControls,
        chain: NodeChain?,
        controller: NavHostController,
        action: Function0<*>,
    ) {
        classId = 2
        this.messenger = messenger
        firstCapture = text
        secondCapture = session
        thirdCapture = controls
        routeSource = chain
        this.controller = controller
        this.action = action
    }

    /**
     * Gallery constructor: the gallery goes into routeSource and the viewer callback, keys
     * provider and setup callback fill the captures in that order, matching branch 1.
     */
    constructor(
        gallery: PhoneGallery,
        messenger: Messenger,
        action: Function0<*>,
        controller: NavHostController,
        viewerCallback: VariantNavLambda,
        keysProvider: Function0<*>,
        setUpCallback: VariantNavLambda,
    ) {
        classId = 1
        routeSource = gallery
        this.messenger = messenger
        this.action = action
        this.controller = controller
        firstCapture = viewerCallback
        secondCapture = keysProvider
        thirdCapture = setUpCallback
    }
}
