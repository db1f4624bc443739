/*
 * Draws the content of one navigation destination, choosing among a chat lock settings screen, a
 * gallery list, a listing editor, an avatar studio and a wallet redeem screen by the classId byte
 * fixed at construction. Each branch casts the untyped first and second fields to the objects its
 * route needs, remembers a factory with composer.cache, and gets its view model from the current
 * LocalViewModelStoreOwner. It then collects the model's state flow and passes that state, with a
 * set of remembered callbacks, to a screen composable. Each callback is cached on the instances it
 * captures, so it keeps its identity across recompositions until that model or controller changes.
 */
package app.spirit.messenger.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScopeImpl
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.node.NodeChain
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.ViewModelKt
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.ViewModelKt__ViewModelKt
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.tracing.Trace
import androidx.work.Data
import app.relay.crypto.PinLayer
import app.relay.crypto.`PreKeyBundle$$ExternalSyntheticOutline0`
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.FeatureSwitches
import app.spirit.messenger.data.PhoneAvatarStudio
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.PhoneWallet
import app.spirit.messenger.variant.FeatureHost
import androidx.tracing.getFull
import app.spirit.ui.screens.conversation.ChatLockActions
import app.spirit.ui.screens.conversation.ChatLockUiState
import app.spirit.ui.screens.profile.GalleryActions
import app.spirit.ui.screens.profile.GalleryUi
import app.spirit.ui.screens.services.ListingEditorActions
import app.spirit.ui.screens.services.ListingEditorUi
import app.spirit.ui.screens.wallet.RedeemStep
import app.spirit.ui.screens.wallet.RedeemUiState
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda0`
import app.spirit.ui.screens.conversation.ChatLockSettingsScreen
import app.spirit.ui.screens.profile.GalleryScreen
import app.spirit.ui.screens.services.ListingEditorScreen
import app.spirit.ui.screens.wallet.RedeemScreen
import androidx.activity.compose.BackHandler
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import app.spirit.ui.screens.wallet.RedeemActions
import app.spirit.messenger.data.showGalleryTitle
import app.spirit.messenger.data.GalleryOwner
import androidx.lifecycle.viewmodel.CreationExtras
import app.spirit.messenger.variant.RouteAction
import app.spirit.messenger.variant.VariantRouteHandler

/**
 * Navigation destination content for the chat lock, gallery, listing editor,
 * avatar studio and wallet redeem routes, selected by [classId].
 */
class SpiritAppLambda30(
    val first: Any?,
    val second: Any?,
    val navController: NavHostController?,
    val classId: Byte,
) : Function4<AnimatedContentScopeImpl, NavBackStackEntry, GapComposer, Int, Unit?> {
    /**
     * Builds the wallet redeem variant: classId 4 reaches the else branch, which reads the host
     * from first and the session from second, so the arguments are placed into those slots here.
     */
    constructor(
        session: AppSession?,
        navController: NavHostController?,
        host: FeatureHost?,
    ) : this(host, session, navController, 4)

    /**
     * Lets callers pass the controller in second position; it only reorders arguments into the
     * primary constructor, keeping classId and the meaning of first and second.
     */
    constructor(
        first: Any?,
        navController: NavHostController?,
        second: Any?,
        classId: Byte,
    ) : this(first, second, navController, classId)

    /**
     * Called with the animated scope, the back stack entry, the composer and change flags; scope
     * and changed are never read. It returns null only when no view model owner is present, and
     * Unit on every other path.
     */
    override fun invoke(
        scope: AnimatedContentScopeImpl,
        entry: NavBackStackEntry,
        composer: GapComposer,
        changed: Int,
    ): Unit? {
        // Values 0 to 3 pick their own routes; any other value, including the 4 set by the
        // three-argument constructor, falls to the wallet redeem branch.
        when (classId.toInt()) {
            0 -> {
                val chain = first as NodeChain?
                val session = second as AppSession?
                val controller = navController
                // composer.cache recomputes when its boolean key is true, so this factory is
                // rebuilt only when the chain or the session instance changes; or-ing the two
                // checks makes a change in either one enough.
                val factory = composer.cache(composer.changedInstance(chain) or composer.changedInstance(session)) {
                    ChatLockViewModelFactory(chain!!, session!!, 0)
                }
                // The owner scopes every view model below, so nothing in this branch can resolve
                // without it.
                val owner = LocalViewModelStoreOwner.getCurrent(composer)
                // With no owner, the message is reported and the branch returns null before
                // building a model or drawing anything.
                if (owner == null) {
                    `_UtilJvmKt$$ExternalSyntheticLambda0`.m("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                    return null
                }
                // The key is null, so the model is stored under its class's default key, and one
                // ChatLockViewModel is shared by everything asking this owner for that class.
                val model = ViewModelKt__ViewModelKt.viewModel(
                    ChatLockViewModel::class,
                    owner,
                    null,
                    `PreKeyBundle$$ExternalSyntheticOutline0`.m(
                        ChatLockViewModel::class.java,
                        Data.Builder(2.toByte()),
                        factory as Function1<*, *>,
                    ),
                    ViewModelKt.getViewModelCreationExtras(owner),
                    composer,
                ) as ChatLockViewModel
                // The page reads whether a chat PIN is set, how many chats it locks and whether they hide.
                val load: suspend CoroutineScope.() -> Unit = { model.load() }
                Updater.LaunchedEffect(composer, model, load as Function2<*, *, *>)
                // Subscribes to model.state; each new value recomposes this content and refreshes
                // both reads of state.value below.
                val state = Updater.collectAsState(model.state, composer)
                // This flag goes to BackHandler together with onBack, so the back handling follows
                // whether the remove confirmation is showing.
                val confirmingRemove = (state.value as ChatLockUiState).confirmingRemove
                // onBack captures only the model, so it is rebuilt only when the model instance
                // changes.
                val onBack = composer.cache(composer.changedInstance(model)) {
                    { model.onRemoveDismissed() }
                }
                BackHandler(confirmingRemove, onBack as Function0<Unit>)
                val value = state.value as ChatLockUiState
                // onClose captures only the controller, so it is keyed on the controller alone.
                val onClose = composer.cache(composer.changedInstance(controller)) {
                    SpiritAppLambda103(controller!!, 18.toByte())
                }
                // Each bound method reference is cached on the model, so the screen gets the same
                // function objects on every recomposition while the model stays the same.
                val onOpenForm = composer.cache(composer.changedInstance(model)) { model::onOpenForm }
                val onCloseForm = composer.cache(composer.changedInstance(model)) { model::onCloseForm }
                val onOldPin = composer.cache(composer.changedInstance(model)) { model::onOldPin }
                val onAppPin = composer.cache(composer.changedInstance(model)) { model::onAppPin }
                val onNewPin = composer.cache(composer.changedInstance(model)) { model::onNewPin }
                val onConfirmPin = composer.cache(composer.changedInstance(model)) { model::onConfirmPin }
                val onSubmit = composer.cache(composer.changedInstance(model)) { model::onSubmit }
                val onHiddenChange = composer.cache(composer.changedInstance(model)) { model::onHiddenChange }
                val onRemoveRequested = composer.cache(composer.changedInstance(model)) { model::onRemoveRequested }
                val onRemoveConfirmed = composer.cache(composer.changedInstance(model)) { model::onRemoveConfirmed }
                val onRemoveDismissed = composer.cache(composer.changedInstance(model)) { model::onRemoveDismissed }
                // ChatLockActions takes its callbacks by position; swapping two entries of the
                // same function type would wire the wrong handler without any compile error.
                ChatLockSettingsScreen(value, ChatLockActions(
                        onClose as Function0<Unit>,
                        onOpenForm,
                        onCloseForm,
                        onOldPin,
                        onAppPin,
                        onNewPin,
                        onConfirmPin,
                        onSubmit,
                        onHiddenChange,
                        onRemoveRequested,
                        onRemoveConfirmed,
                        onRemoveDismissed,
                    ))
                return Unit
            }

            1 -> {
                // first carries the title source and second the gallery; each is cast with a
                // nullable type, so a wrong type fails here but null passes.
                val source = first as (suspend (String) -> String?)?
                val gallery = second as PhoneGallery?
                val controller = navController
                // When the entry has no "id" argument the route draws nothing and returns Unit,
                // not null.
                val id = entry.arguments?.getString("id") ?: return Unit
                // A constant false key means the flow is created once for this slot; it starts at
                // "Gallery" and keeps whatever the refresh writes later.
                val title = composer.cache(false) { MutableStateFlow<String?>("Gallery") }
                // The refresh block captures the source, the id and the same title flow, so it is
                // rebuilt when any of the three changes.
                val refresh = composer.cache(
                    composer.changedInstance(source) or composer.changed(id) or composer.changedInstance(title),
                ) {
                    val lookup: suspend CoroutineScope.() -> Unit = { if (source != null) showGalleryTitle(source, id, title) }
                    lookup
                }
                // The effect is keyed on id alone, so it restarts when the id changes and not when
                // only the refresh lambda is rebuilt.
                Updater.LaunchedEffect(composer, id, refresh as Function2<CoroutineScope, Continuation<Unit>, Any?>)
                val titleState = Updater.collectAsState(title, composer)
                // The id is part of the view model key, so each gallery gets its own model: id
                // "42" gives "gallery-42", a return to 42 reuses it, and id 43 gets a fresh one.
                val key = "gallery-$id"
                // The factory captures the gallery and the id, so a new id both changes the key
                // above and rebuilds the factory that a new model would use.
                val factory = composer.cache(composer.changedInstance(gallery) or composer.changed(id)) {
                    { _: CreationExtras -> GalleryListViewModel(GalleryOwner(id, null), gallery!!, "Gallery") }
                }
                val owner = LocalViewModelStoreOwner.getCurrent(composer)
                if (owner == null) {
                    `_UtilJvmKt$$ExternalSyntheticLambda0`.m("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                    return null
                }
                val model = ViewModelKt__ViewModelKt.viewModel(
                    GalleryListViewModel::class,
                    owner,
                    key,
                    `PreKeyBundle$$ExternalSyntheticOutline0`.m(
                        GalleryListViewModel::class.java,
                        Data.Builder(2.toByte()),
                        factory as Function1<*, *>,
                    ),
                    ViewModelKt.getViewModelCreationExtras(owner),
                    composer,
                ) as GalleryListViewModel
                val uiState = Updater.collectAsState(model.state, composer)
                // PerfGrid is given the current tile list before the screen itself is drawn; both
                // read the same collected state.
                PerfGrid((uiState.value as GalleryUi).tiles)
                // The positional copy replaces GalleryUi's first property with the current title,
                // so the screen shows "Gallery" until the refresh puts another string in the flow.
                val ui = (uiState.value as GalleryUi).copy(titleState.value as String)
                val onBack = composer.cache(composer.changedInstance(controller)) {
                    { controller!!.popBackStack(); Unit }
                }
                val onFilter = composer.cache(composer.changedInstance(model)) { model::onFilter }
                // Opening an item needs both the controller and the route id, so either one
                // changing rebuilds this callback.
                val onOpen = composer.cache(composer.changedInstance(controller) or composer.changed(id)) {
                    { item: Any? -> controller!!.navigate("gallery/view/$id/$item") }
                }
                val onVisible = composer.cache(composer.changedInstance(model)) { { visible: Int -> model.want(visible) } }
                // The trailing 8 is the change flag passed to GalleryScreen; the other arguments
                // follow its positional order.
                GalleryScreen(ui, GalleryActions(
                        onBack as Function0<Unit>,
                        onFilter,
                        onOpen as Function1<Any?, Unit>,
                        onVisible,
                    ))
                return Unit
            }

            2 -> {
                val market = first as PhoneMarket?
                val controller = navController
                // second holds the callback used when adding media; the "id" argument is mapped so
                // that the literal "new" becomes null, which makes a new listing look the same as
                // a missing id.
                val callback = second as Function0<Unit>?
                val listingId = entry.arguments?.getString("id")?.takeIf { it != "new" }
                // The context is read during composition because the media result handlers below
                // capture it.
                val context: Context = composer.consume(LocalContext)
                // A missing id and "new" both give "edit-new", so they share one editor model; id
                // "7" gives "edit-7", which is kept apart per listing.
                val key = "edit-" + (listingId ?: "new")
                // The factory gets the mapped listingId, so for a new listing it receives null.
                val factory = composer.cache(composer.changedInstance(market) or composer.changed(listingId)) {
                    { _: CreationExtras -> ListingEditorViewModel(market!!, listingId) }
                }
                val owner = LocalViewModelStoreOwner.getCurrent(composer)
                if (owner == null) {
                    `_UtilJvmKt$$ExternalSyntheticLambda0`.m("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                    return null
                }
                val model = ViewModelKt__ViewModelKt.viewModel(
                    ListingEditorViewModel::class,
                    owner,
                    key,
                    `PreKeyBundle$$ExternalSyntheticOutline0`.m(
                        ListingEditorViewModel::class.java,
                        Data.Builder(2.toByte()),
                        factory as Function1<*, *>,
                    ),
                    ViewModelKt.getViewModelCreationExtras(owner),
                    composer,
                ) as ListingEditorViewModel
                val state = Updater.collectAsState(model.state, composer)
                // Photo and video each get their own contract instance and launcher, so a result
                // goes only to the handler registered with that launcher.
                val photoContract = RecordVideo(4.toByte())
                // The photo handler captures the model and the context; it differs from the video
                // handler only in its last argument.
                val onPhotoResult = composer.cache(composer.changedInstance(model) or composer.changedInstance(context)) {
                    { uri: Any? -> model.onPhotoPicked(context, uri) }
                }
                // The launcher is created during composition, before onAddPhoto, which captures
                // it.
                val photoLauncher = rememberLauncherForActivityResult(
                    photoContract as ActivityResultContract<Any?, Any?>,
                    onPhotoResult as (Any?) -> Unit,
                )
                val videoContract = RecordVideo(4.toByte())
                val onVideoResult = composer.cache(composer.changedInstance(model) or composer.changedInstance(context)) {
                    { uri: Any? -> model.onVideoPicked(context, uri) }
                }
                val videoLauncher = rememberLauncherForActivityResult(
                    videoContract as ActivityResultContract<Any?, Any?>,
                    onVideoResult as (Any?) -> Unit,
                )
                // Back handling needs the model and the controller, so a change in either rebuilds
                // this callback.
                val onBack = composer.cache(composer.changedInstance(model) or composer.changedInstance(controller)) {
                    { if (!model.onBack()) controller!!.popBackStack() }
                }
                // Unlike the other branches, this one passes true as the flag, and the flag never
                // depends on state.
                BackHandler(true, onBack as Function0<Unit>)
                val value = state.value as ListingEditorUi
                // onClose leaves the editor; onCategoryBack asks for a new category.
                val onClose = composer.cache(composer.changedInstance(model) or composer.changedInstance(controller)) {
                    { controller!!.popBackStack(); Unit }
                }
                val onTitle = composer.cache(composer.changedInstance(model)) { model::onTitle }
                val onChooseCategory = composer.cache(composer.changedInstance(model)) { model::onChooseCategory }
                val onCategory = composer.cache(composer.changedInstance(model)) { model::onCategory }
                val onCategoryBack = composer.cache(composer.changedInstance(model) or composer.changedInstance(controller)) {
                    { model.onCloseChooser(); controller!!.navigate("services/category-request") }
                }
                val onCloseChooser = composer.cache(composer.changedInstance(model)) { model::onCloseChooser }
                val onDescription = composer.cache(composer.changedInstance(model)) { model::onDescription }
                // This callback is keyed by equality on the callback and by instance on the photo
                // launcher; it captures both.
                val onAddPhoto = composer.cache(composer.changed(callback) or composer.changedInstance(photoLauncher)) {
                    { callback?.invoke(); photoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                }
                val onRemovePhoto = composer.cache(composer.changedInstance(model)) { model::onRemovePhoto }
                val onInPerson = composer.cache(composer.changedInstance(model)) { model::onInPerson }
                val onChooseArea = composer.cache(composer.changedInstance(model)) { model::onChooseArea }
                val onArea = composer.cache(composer.changedInstance(model)) { model::onArea }
                val onRadius = composer.cache(composer.changedInstance(model)) { model::onRadius }
                val onPrice = composer.cache(composer.changedInstance(model)) { model::onPrice }
                val onDays = composer.cache(composer.changedInstance(model)) { model::onDays }
                val onAcknowledge = composer.cache(composer.changedInstance(model)) { model::onAcknowledge }
                val onNext = composer.cache(composer.changedInstance(model)) { model::onNext }
                val onSubmit = composer.cache(composer.changedInstance(model)) { model::onSubmit }
                // The rules page, and leaving once the listing is done.
                val onNavigateFirst = composer.cache(composer.changedInstance(controller)) {
                    { controller!!.navigate("services/rules") }
                }
                val onNavigateSecond = composer.cache(composer.changedInstance(controller)) {
                    { controller!!.popBackStack(); Unit }
                }
                // Built the same way as onAddPhoto, but paired with the video launcher so the
                // video result handler gets the result.
                val onAddVideo = composer.cache(composer.changed(callback) or composer.changedInstance(videoLauncher)) {
                    { callback?.invoke(); videoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) }
                }
                val onRemoveVideo = composer.cache(composer.changedInstance(model)) {
                    ScanRouteAction(0, model, ListingEditorViewModel::class.java, "onRemoveVideo", "onRemoveVideo()V", 0, 25) as () -> Unit
                }
                // ListingEditorActions takes 22 callbacks by position; several share a function
                // type, so the order here must match its parameters exactly.
                ListingEditorScreen(value, ListingEditorActions(
                        onClose as Function0<Unit>,
                        onTitle,
                        onChooseCategory,
                        onCategory,
                        onCategoryBack as Function0<Unit>,
                        onCloseChooser,
                        onDescription,
                        onAddPhoto as Function0<Unit>,
                        onRemovePhoto,
                        onInPerson,
                        onChooseArea,
                        onArea,
                        onRadius,
                        onPrice,
                        onDays,
                        onAcknowledge,
                        onNext,
                        onSubmit,
                        onNavigateFirst as Function0<Unit>,
                        onNavigateSecond as Function0<Unit>,
                        onAddVideo as Function0<Unit>,
                        onRemoveVideo,
                    ))
                return Unit
            }

            3 -> {
                val callback = first as Function0<Unit>?
                val controller = navController
                // first carries the callback handed on to the avatar route and second the feature
                // host from which the studio is resolved.
                val host = second as FeatureHost?
                val studio = composer.cache(false) {
                    // Because the key is false, the studio is resolved only once for this slot,
                    // and a later change to the features does not change it here.
                    val full = host?.let { Trace.getFull(it) }
                    // The studio is returned only when a full record exists and its on set
                    // includes AvatarStudio; otherwise the result is null.
                    if (full != null && full.on.contains(FeatureSwitches.Feature.AvatarStudio)) {
                        full.avatarStudio
                    } else {
                        null
                    }
                } as PhoneAvatarStudio?
                if (studio == null) {
                    // Without a studio the entry removes itself from the back stack from an effect
                    // launched once and draws nothing; the controller must be non-null here or !!
                    // throws.
                    val leave: suspend CoroutineScope.() -> Unit = { controller!!.popBackStack() }
                    Updater.LaunchedEffect(composer, Unit, leave as Function2<*, *, *>)
                    return Unit
                }
                // The factory captures the resolved studio, so a model created through it is tied
                // to that studio instance.
                val factory = composer.cache(composer.changedInstance(studio)) {
                    { _: CreationExtras -> AvatarStudioViewModel(studio) }
                }
                val owner = LocalViewModelStoreOwner.getCurrent(composer)
                if (owner == null) {
                    `_UtilJvmKt$$ExternalSyntheticLambda0`.m("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                    return null
                }
                // The fixed key "avatar-studio" gives one model per owner, whichever entry asks
                // for it.
                val model = ViewModelKt__ViewModelKt.viewModel(
                    AvatarStudioViewModel::class,
                    owner,
                    "avatar-studio",
                    `PreKeyBundle$$ExternalSyntheticOutline0`.m(
                        AvatarStudioViewModel::class.java,
                        Data.Builder(2.toByte()),
                        factory as Function1<*, *>,
                    ),
                    ViewModelKt.getViewModelCreationExtras(owner),
                    composer,
                ) as AvatarStudioViewModel
                val onBack = composer.cache(composer.changedInstance(controller)) {
                    { controller!!.popBackStack(); Unit }
                }
                // The route receives the model, the callback from first, and an onBack that
                // captures only the controller.
                AvatarStudioRoute(model, callback ?: {}, onBack as Function0<Unit>, composer, 0)
                return Unit
            }

            else -> {
                // The session comes from second and the host from first, matching the
                // three-argument constructor.
                val session = second as AppSession?
                val controller = navController
                val host = first as FeatureHost?
                val wallet = composer.cache(false) {
                    // The wallet is read once for this slot because of the false key, and it is
                    // null when there is no full record or no active wallet.
                    host?.let { Trace.getFull(it) }?.activeWallet
                } as PhoneWallet?
                if (wallet != null && session != null) {
                    // The two sides of the if open replace groups with different keys, so their
                    // slots never mix; both are closed by the shared end call after the if.
                    composer.startReplaceGroup(-107957319)
                    // The factory needs both the wallet and the session, which the if above has
                    // already shown to be non-null.
                    val factory = composer.cache(composer.changedInstance(wallet) or composer.changedInstance(session)) {
                        PinChooserLambda6(wallet, session, 24.toByte())
                    }
                    val owner = LocalViewModelStoreOwner.getCurrent(composer)
                    if (owner == null) {
                        `_UtilJvmKt$$ExternalSyntheticLambda0`.m("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                        // Returning here leaves the replace group opened above without the end
                        // call below it.
                        return null
                    }
                    // The fixed key "wallet-redeem" gives one redeem model per owner.
                    val model = ViewModelKt__ViewModelKt.viewModel(
                        RedeemViewModel::class,
                        owner,
                        "wallet-redeem",
                        `PreKeyBundle$$ExternalSyntheticOutline0`.m(
                            RedeemViewModel::class.java,
                            Data.Builder(2.toByte()),
                            factory as Function1<*, *>,
                        ),
                        ViewModelKt.getViewModelCreationExtras(owner),
                        composer,
                    ) as RedeemViewModel
                    val state = Updater.collectAsState(model.state, composer)
                    // The flag is true only while the step is Pin, and it goes to BackHandler with
                    // onBack below.
                    val pinStep = (state.value as RedeemUiState).step == RedeemStep.Pin
                    val onBack = composer.cache(composer.changedInstance(model)) {
                        { model.onPinDismiss() }
                    }
                    BackHandler(pinStep, onBack as Function0<Unit>)
                    val value = state.value as RedeemUiState
                    // The redeem steps live in the numbered dispatchers: typed fields in
                    // VariantRouteHandler, the step actions in RouteAction.
                    val onAmount = composer.cache(composer.changedInstance(model)) {
                        VariantRouteHandler(1, model, RedeemViewModel::class.java, "onAmount", "onAmount(Ljava/lang/String;)V", 0, 23) as (String) -> Unit
                    }
                    val onNumber = composer.cache(composer.changedInstance(model)) {
                        VariantRouteHandler(1, model, RedeemViewModel::class.java, "onNumber", "onNumber(Ljava/lang/String;)V", 0, 24) as (String) -> Unit
                    }
                    val onNetwork = composer.cache(composer.changedInstance(model)) {
                        VariantRouteHandler(1, model, RedeemViewModel::class.java, "onNetwork", "onNetwork(Ljava/lang/String;)V", 0, 25) as (String) -> Unit
                    }
                    val onCheck = composer.cache(composer.changedInstance(model)) {
                        RouteAction(0, model, RedeemViewModel::class.java, "onCheck", "onCheck()V", 0, 11) as () -> Unit
                    }
                    val onConfirm = composer.cache(composer.changedInstance(model)) {
                        RouteAction(0, model, RedeemViewModel::class.java, "onConfirm", "onConfirm()V", 0, 12) as () -> Unit
                    }
                    val onEdit = composer.cache(composer.changedInstance(model)) {
                        RouteAction(0, model, RedeemViewModel::class.java, "onEdit", "onEdit()V", 0, 13) as () -> Unit
                    }
                    val onPinChange = composer.cache(composer.changedInstance(model)) {
                        VariantRouteHandler(1, model, RedeemViewModel::class.java, "onPinChange", "onPinChange(Ljava/lang/String;)V", 0, 26) as (String) -> Unit
                    }
                    val onPinConfirm = composer.cache(composer.changedInstance(model)) {
                        RouteAction(0, model, RedeemViewModel::class.java, "onPinConfirm", "onPinConfirm()V", 0, 14) as () -> Unit
                    }
                    val onPinDismiss = composer.cache(composer.changedInstance(model)) { { model.onPinDismiss() } }
                    // onClose captures only the controller, as in the avatar branch, and uses a
                    // different last argument.
                    val onClose = composer.cache(composer.changedInstance(controller)) {
                        { controller!!.popBackStack(); Unit }
                    }
                    // The ten redeem callbacks are passed by position into RedeemActions, so their
                    // order must match what that constructor expects.
                    RedeemScreen(value, RedeemActions(
                            onAmount,
                            onNumber,
                            onNetwork,
                            onCheck,
                            onConfirm,
                            onEdit,
                            onPinChange,
                            onPinConfirm,
                            onPinDismiss,
                            onClose as Function0<Unit>,
                        ))
                } else {
                    // When the wallet or the session is missing, an empty group keeps the
                    // composer's groups balanced and nothing is drawn.
                    composer.startReplaceGroup(-127641389)
                }
                // This closes whichever replace group was opened, on both sides of the if.
                composer.end(false)
                // Both paths return Unit, so a missing wallet or session looks the same to the
                // caller as a drawn screen.
                return Unit
            }
        }
    }
}
