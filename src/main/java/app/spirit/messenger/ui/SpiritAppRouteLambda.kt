/*
 * Renders the content of one of two navigation routes inside an animated nav host and picks the
 * screen by an integer chosen at construction. Route 0 builds the find-contact screen from a
 * FindContactViewModel. Any other value builds the services area: it reads badge counts from a
 * ContactsViewModel, then shows either a plain ServicesScreen or a full ServicesHomeScreen backed
 * by a ServicesHomeViewModel, depending on whether the feature host has an active market. Every
 * callback is cached in the composer's slot table and rebuilt only when the objects it captures
 * change identity. Those reads are positional, so the order of remember steps must stay the same
 * on every composition.
 */
package app.spirit.messenger.ui

import androidx.compose.animation.AnimatedContentScopeImpl
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.lifecycle.viewmodel.compose.ViewModelKt
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.ViewModelKt__ViewModelKt
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.tracing.Trace
import androidx.work.Data
import app.relay.crypto.`PreKeyBundle$$ExternalSyntheticOutline0`
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.variant.FeatureHost
import androidx.tracing.getFull
import app.spirit.messenger.variant.VariantRouteHandler
import app.spirit.messenger.variant.VariantRoutesAction
import app.spirit.messenger.variant.FullFeatures
import app.spirit.ui.screens.contacts.ContactsUiState
import app.spirit.ui.screens.contacts.FindContactUiState
import app.spirit.ui.screens.services.ServicesScreen
import app.spirit.ui.components.SpiritTab
import app.spirit.ui.screens.services.ServicesHomeActions
import app.spirit.ui.screens.services.ServicesHomeState
import kotlinx.atomicfu.AtomicFU
import okhttp3.internal.ws.`RealWebSocket$$ExternalSyntheticLambda0`
import app.spirit.ui.screens.contacts.FindContactScreen
import app.spirit.ui.screens.services.ServicesHomeScreen
import kotlinx.atomicfu.PerfContent
import app.spirit.ui.screens.profile.GalleryTileUi
import app.spirit.ui.screens.profile.ContactGalleryActions
import app.spirit.messenger.variant.VariantPublicProfiles
import androidx.lifecycle.viewmodel.CreationExtras

/** Route content: classId 0 shows the find-contact screen, classId 1 the services screen. */
class SpiritAppRouteLambda private constructor(
    private val classId: Int,
    private val messenger: Messenger,
    private val controller: NavHostController,
    private val host: FeatureHost,
) : Function4<AnimatedContentScopeImpl, NavBackStackEntry, GapComposer, Int, Unit> {

    /**
     * Builds the route-0 (find-contact) instance. The two public constructors differ only in where
     * the controller and host go, so swapping those two arguments picks the other screen.
     */
    constructor(messenger: Messenger, controller: NavHostController, host: FeatureHost) :
        this(0, messenger, controller, host)

    /**
     * Builds the route-1 (services) instance, which is taken by the else branch of invoke.
     */
    constructor(messenger: Messenger, host: FeatureHost, controller: NavHostController) :
        this(1, messenger, controller, host)

    /**
     * Called by the nav host with the composer for this destination. The trailing Int parameter is
     * never read, and the entry parameter is ignored, so the screen depends only on the fields
     * given at construction.
     */
    override fun invoke(
        scope: AnimatedContentScopeImpl,
        entry: NavBackStackEntry,
        composer: GapComposer,
        unused: Int,
    ) {
        // rememberedValue returns this sentinel when a slot has never been written, which is how
        // each step below detects the first composition.
        val empty = Composer.Empty
        // Only 0 and 1 can be set through the public constructors, but the else branch would also
        // take any other value.
        when (classId) {
            0 -> {
                // This slot is written only on the first composition, with no key. If the host's
                // active gallery changes later, this composition keeps the first value, and it can
                // stay null.
                var profilesValue = composer.rememberedValue()
                if (profilesValue === empty) {
                    // A null result from Trace.getFull or a null activeGallery both leave
                    // publicProfiles null, which later turns off the trim actions.
                    val full: FullFeatures? = Trace.getFull(host)
                    val activeGallery: PhoneGallery? = full?.activeGallery
                    profilesValue = if (activeGallery != null) VariantPublicProfiles(activeGallery, host) else null
                    composer.updateRememberedValue(profilesValue)
                }
                val publicProfiles = profilesValue as VariantPublicProfiles?
                val context = composer.changedInstance(messenger) or composer.changedInstance(publicProfiles)
                var it = composer.rememberedValue()
                if (context || it === empty) {
                    // The factory lambda captures messenger and publicProfiles, so it is rebuilt
                    // whenever either one changes identity.
                    it = PinChooserLambda6(messenger, publicProfiles, 16)
                    composer.updateRememberedValue(it)
                }
                val createViewModel = it as Function1<*, *>
                // Throws if no owner is in scope, so this route must be composed under a
                // ViewModelStoreOwner, such as a back-stack entry.
                val owner: ViewModelStoreOwner = LocalViewModelStoreOwner.getCurrent(composer)
                    ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                // No key is passed, so the instance is looked up by class alone in the owner's
                // store. Once it exists, later compositions get the same instance back, and the
                // creation lambda matters only the first time.
                val viewModel = ViewModelKt__ViewModelKt.viewModel(
                    FindContactViewModel::class,
                    owner,
                    null,
                    `PreKeyBundle$$ExternalSyntheticOutline0`.m(FindContactViewModel::class.java, Data.Builder(2), createViewModel),
                    ViewModelKt.getViewModelCreationExtras(owner),
                    composer
                ) as FindContactViewModel
                // collectAsState subscribes to the view model's state flow and recomposes this
                // content on each new value. The cast assumes the flow emits FindContactUiState.
                val uiState = Updater.collectAsState(viewModel.state, composer).value as FindContactUiState
                val context2 = composer.changedInstance(viewModel)
                var it2 = composer.rememberedValue()
                if (context2 || it2 === empty) {
                    // Each view-model callback is keyed on the view model only. It stays the same
                    // instance across recompositions, which lets the screen skip work when nothing
                    // else changed.
                    it2 = SpiritAppCallback(1, viewModel, FindContactViewModel::class.java, "onUsername", "onUsername(Ljava/lang/String;)V", 0, 27)
                    composer.updateRememberedValue(it2)
                }
                val onUsername = it2 as (String) -> Unit
                val context3 = composer.changedInstance(viewModel)
                var it3 = composer.rememberedValue()
                if (context3 || it3 === empty) {
                    it3 = SpiritAppCallback(1, viewModel, FindContactViewModel::class.java, "onInvite", "onInvite(Ljava/lang/String;)V", 0, 28)
                    composer.updateRememberedValue(it3)
                }
                val onInvite = it3 as (String) -> Unit
                val context4 = composer.changedInstance(viewModel)
                var it4 = composer.rememberedValue()
                if (context4 || it4 === empty) {
                    // The zero-argument references (onSearch, onSendRequest) use the Function0
                    // variant and the one-argument ones use Function1. The screen's parameters
                    // rely on these shapes.
                    it4 = SpiritAppActionRef(0, viewModel, FindContactViewModel::class.java, "onSearch", "onSearch()V", 0, 23)
                    composer.updateRememberedValue(it4)
                }
                val onSearch = it4 as () -> Unit
                val context5 = composer.changedInstance(viewModel)
                var it5 = composer.rememberedValue()
                if (context5 || it5 === empty) {
                    it5 = SpiritAppActionRef(0, viewModel, FindContactViewModel::class.java, "onSendRequest", "onSendRequest()V", 0, 24)
                    composer.updateRememberedValue(it5)
                }
                val onSendRequest = it5 as () -> Unit
                val context6 = composer.changedInstance(controller)
                var it6 = composer.rememberedValue()
                if (context6 || it6 === empty) {
                    // The back and scan callbacks capture only the controller, so they survive
                    // view-model changes and are rebuilt only when the controller instance
                    // changes.
                    it6 = { controller.popBackStack(); Unit }
                    composer.updateRememberedValue(it6)
                }
                val onBack = it6 as () -> Unit
                val context7 = composer.changedInstance(controller)
                var it7 = composer.rememberedValue()
                if (context7 || it7 === empty) {
                    it7 = { controller.navigate("qr/scan") }
                    composer.updateRememberedValue(it7)
                }
                val onScan = it7 as () -> Unit
                // Trim actions exist only when a gallery was found. When it is null, the screen
                // receives null and its trim UI has nothing to call.
                val actions: ContactGalleryActions?
                if (publicProfiles == null) {
                    // The two branches open replace groups under different keys. Flipping between
                    // null and non-null profiles therefore replaces the group's slots instead of
                    // reading the other branch's stored lambdas.
                    composer.startReplaceGroup(2007489953)
                    // The empty group is still opened and closed, so the slot structure stays
                    // balanced even though nothing is remembered here.
                    composer.end(false)
                    actions = null
                } else {
                    composer.startReplaceGroup(2007489954)
                    // The three trim callbacks each capture both the view model and the profiles
                    // callback, so a change to either one rebuilds all three.
                    val context8 = composer.changedInstance(viewModel) or composer.changedInstance(publicProfiles)
                    var it8 = composer.rememberedValue()
                    if (context8 || it8 === empty) {
                        it8 = PublicProfileNavigation(viewModel, publicProfiles, 0)
                        composer.updateRememberedValue(it8)
                    }
                    val onTrimOpen = it8 as () -> Unit
                    val context9 = composer.changedInstance(viewModel) or composer.changedInstance(publicProfiles)
                    var it9 = composer.rememberedValue()
                    if (context9 || it9 === empty) {
                        it9 = PinChooserLambda6(viewModel, publicProfiles, 17).let { open -> { tile: GalleryTileUi -> open(tile.id); Unit } }
                        composer.updateRememberedValue(it9)
                    }
                    val onTrimSelect = it9 as (GalleryTileUi) -> Unit
                    val context10 = composer.changedInstance(viewModel) or composer.changedInstance(publicProfiles)
                    var it10 = composer.rememberedValue()
                    if (context10 || it10 === empty) {
                        it10 = PublicProfileNavigation(viewModel, publicProfiles, 1)
                        composer.updateRememberedValue(it10)
                    }
                    val onTrimClose = it10 as () -> Unit
                    // Open the found person's gallery, one of its tiles, or their shop.
                    actions = ContactGalleryActions(onTrimOpen, onTrimSelect, onTrimClose)
                    // Closes the replace group opened just above. It must run before the screen
                    // call so the screen's own groups are not nested inside this branch.
                    composer.end(false)
                }
                // Passes the cached callbacks in the screen's positional order, with null in the
                // seventh slot. The result is stable instances unless a captured dependency
                // changed.
                FindContactScreen(uiState, onUsername, onInvite, onSearch, onSendRequest, onBack, onScanQr = onScan, actions = actions ?: ContactGalleryActions({}, {}, {}))
                return
            }
            else -> {
                // The tab handler is read from the host on every composition rather than
                // remembered, so it always reflects the host's current value.
                val onTab = host.onTab
                // The contacts factory captures only messenger, so a new messenger identity
                // produces a new factory lambda.
                val context = composer.changedInstance(messenger)
                var it = composer.rememberedValue()
                if (context || it === empty) {
                    it = SpiritAppLambda38(messenger, 6)
                    composer.updateRememberedValue(it)
                }
                val createViewModel = it as Function1<*, *>
                val owner: ViewModelStoreOwner = LocalViewModelStoreOwner.getCurrent(composer)
                    ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                // The "badge-services" key gives this route its own ContactsViewModel entry,
                // separate from any unkeyed or differently keyed instance in the same owner. Only
                // pendingRequests and totalUnread are read from its state, for badge counts.
                val state = Updater.collectAsState(
                    (ViewModelKt__ViewModelKt.viewModel(
                        ContactsViewModel::class,
                        owner,
                        "badge-services",
                        `PreKeyBundle$$ExternalSyntheticOutline0`.m(ContactsViewModel::class.java, Data.Builder(2), createViewModel),
                        ViewModelKt.getViewModelCreationExtras(owner),
                        composer
                    ) as ContactsViewModel).state,
                    composer
                )
                // Like the gallery slot in route 0, the market is captured once on first
                // composition with no key, so later changes in the host are not seen here.
                var marketValue = composer.rememberedValue()
                if (marketValue === empty) {
                    val full: FullFeatures? = Trace.getFull(host)
                    marketValue = full?.activeMarket
                    composer.updateRememberedValue(marketValue)
                }
                val market = marketValue as PhoneMarket?
                if (market == null) {
                    composer.startReplaceGroup(-1098138223)
                    // The bottom bar hands over the tab's position.
                    ServicesScreen(
                        { i: Int -> onTab.invoke(SpiritTab.entries[i]) },
                        tab = (state.value as ContactsUiState).pendingRequests,
                        badge = (state.value as ContactsUiState).totalUnread,
                    )
                    // The group must be closed before the early return. Otherwise the composer
                    // would be left with an open group.
                    composer.end(false)
                    return
                }
                // Different key from the null-market group, so switching between the two cases
                // replaces the group's contents instead of reusing them.
                composer.startReplaceGroup(-1097952161)
                // The services factory captures both market and host, so a new identity for either
                // yields a new factory. An instance already in the store is still returned as is.
                val context2 = composer.changedInstance(market) or composer.changedInstance(host)
                var it2 = composer.rememberedValue()
                if (context2 || it2 === empty) {
                    it2 = PinChooserLambda6(market, host, 22)
                    composer.updateRememberedValue(it2)
                }
                val createViewModel2 = it2 as Function1<Any?, Unit>
                val owner2: ViewModelStoreOwner = LocalViewModelStoreOwner.getCurrent(composer)
                    ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                // Keyed "services", so repeated compositions under the same owner share one
                // ServicesHomeViewModel.
                val viewModel2 = ViewModelKt__ViewModelKt.viewModel(
                    ServicesHomeViewModel::class,
                    owner2,
                    "services",
                    `PreKeyBundle$$ExternalSyntheticOutline0`.m(ServicesHomeViewModel::class.java, Data.Builder(2), createViewModel2),
                    ViewModelKt.getViewModelCreationExtras(owner2),
                    composer
                ) as ServicesHomeViewModel
                // Back on the Store home after the first load, the listings are fetched again.
                LaunchedEffect(viewModel2) { if (!viewModel2.state.value.loading) viewModel2.load(true) }
                // The State holder itself is kept, not just its value, because a callback below
                // captures it.
                val servicesState = Updater.collectAsState(viewModel2.state, composer)
                // The "groups" flag is true only when loading is finished and at least one group
                // exists. For example, loading=false with three groups gives true, and
                // loading=true gives false whatever the group count.
                PerfContent("groups", !(servicesState.value as ServicesHomeState).loading &&
                        !(servicesState.value as ServicesHomeState).groups.isEmpty())
                // The "results" flag depends only on whether the results list is non-empty.
                // Loading is ignored here.
                PerfContent("results", !(servicesState.value as ServicesHomeState).results.isEmpty())
                // One snapshot of the state is read here and passed to the screen, so every field
                // the screen sees comes from the same emission.
                val uiState = servicesState.value as ServicesHomeState
                val context3 = composer.changedInstance(viewModel2)
                var it3 = composer.rememberedValue()
                if (context3 || it3 === empty) {
                    it3 = VariantRouteHandler(1, viewModel2, ServicesHomeViewModel::class.java, "onQuery", "onQuery(Ljava/lang/String;)V", 0, 0)
                    composer.updateRememberedValue(it3)
                }
                val onQuery = it3 as Function1<Any?, Unit>
                val context4 = composer.changedInstance(viewModel2)
                var it4 = composer.rememberedValue()
                if (context4 || it4 === empty) {
                    // The string-argument handlers (onQuery, onGroup, onRecent) and the boolean
                    // and sort handlers below are all keyed on the view model alone.
                    it4 = VariantRouteHandler(1, viewModel2, ServicesHomeViewModel::class.java, "onGroup", "onGroup(Ljava/lang/String;)V", 0, 18)
                    composer.updateRememberedValue(it4)
                }
                val onGroup = it4 as Function1<Any?, Unit>
                val context5 = composer.changedInstance(viewModel2) or composer.changedInstance(controller)
                var it5 = composer.rememberedValue()
                if (context5 || it5 === empty) {
                    // Opening a room needs both the view model and the navigation controller, so
                    // this callback is rebuilt if either changes identity.
                    it5 = PinChooserLambda6(viewModel2, controller, 23)
                    composer.updateRememberedValue(it5)
                }
                val onOpenRoom = it5 as Function1<Any?, Unit>
                val context6 = composer.changedInstance(controller)
                var it6 = composer.rememberedValue()
                if (context6 || it6 === empty) {
                    // The invite, find, trending, category and reload callbacks capture only the
                    // controller and are rebuilt only when it changes.
                    it6 = WelcomeAppControllerLambda(controller, 24)
                    composer.updateRememberedValue(it6)
                }
                val onInvite = it6 as Function0<Unit>
                val context7 = composer.changedInstance(viewModel2)
                var it7 = composer.rememberedValue()
                if (context7 || it7 === empty) {
                    it7 = VariantRouteHandler(1, viewModel2, ServicesHomeViewModel::class.java, "onRecent", "onRecent(Ljava/lang/String;)V", 0, 19)
                    composer.updateRememberedValue(it7)
                }
                val onRecentOpen = it7 as Function1<Any?, Unit>
                val context8 = composer.changedInstance(viewModel2)
                var it8 = composer.rememberedValue()
                if (context8 || it8 === empty) {
                    it8 = VariantRoutesAction(0, viewModel2, ServicesHomeViewModel::class.java, "onClearRecent", "onClearRecent()V", 0, 0)
                    composer.updateRememberedValue(it8)
                }
                val onClearRecent = it8 as Function0<Unit>
                val context9 = composer.changedInstance(viewModel2)
                var it9 = composer.rememberedValue()
                if (context9 || it9 === empty) {
                    it9 = VariantRouteHandler(1, viewModel2, ServicesHomeViewModel::class.java, "onRecentOn", "onRecentOn(Z)V", 0, 20)
                    composer.updateRememberedValue(it9)
                }
                val onRecentOn = it9 as Function1<Any?, Unit>
                val context10 = composer.changedInstance(viewModel2)
                var it10 = composer.rememberedValue()
                if (context10 || it10 === empty) {
                    // The scan handler captures only the view model, so it is keyed on the view
                    // model alone.
                    it10 = `RealWebSocket$$ExternalSyntheticLambda0`(viewModel2, 19)
                    composer.updateRememberedValue(it10)
                }
                val onScan = it10 as Function0<Unit>
                val context11 = composer.changedInstance(controller)
                var it11 = composer.rememberedValue()
                if (context11 || it11 === empty) {
                    it11 = WelcomeAppControllerLambda(controller, 25)
                    composer.updateRememberedValue(it11)
                }
                val onFind = it11 as Function0<Unit>
                val context12 = composer.changedInstance(viewModel2)
                var it12 = composer.rememberedValue()
                if (context12 || it12 === empty) {
                    it12 = VariantRouteHandler(1, viewModel2, ServicesHomeViewModel::class.java, "onSort", "onSort(Lapp/spirit/ui/screens/services/MarketSort;)V", 0, 17)
                    composer.updateRememberedValue(it12)
                }
                val onSort = it12 as Function1<Any?, Unit>
                // Unlike the other keys, the state holder is compared with changed, which uses
                // equality, while the controller is compared by identity. Either change rebuilds
                // the callback.
                val context13 = composer.changedInstance(controller) or composer.changed(servicesState)
                var it13 = composer.rememberedValue()
                if (context13 || it13 === empty) {
                    it13 = SpiritAppControllerStateLambda(controller, servicesState, 2)
                    composer.updateRememberedValue(it13)
                }
                val onMyPhone = it13 as Function0<Unit>
                val context14 = composer.changedInstance(controller)
                var it14 = composer.rememberedValue()
                if (context14 || it14 === empty) {
                    it14 = WelcomeAppControllerLambda(controller, 26)
                    composer.updateRememberedValue(it14)
                }
                val onTrendingOpen = it14 as Function0<Unit>
                val context15 = composer.changedInstance(controller)
                var it15 = composer.rememberedValue()
                if (context15 || it15 === empty) {
                    it15 = WelcomeAppControllerLambda(controller, 27)
                    composer.updateRememberedValue(it15)
                }
                val onCategoryOpen = it15 as Function0<Unit>
                val context16 = composer.changedInstance(controller)
                var it16 = composer.rememberedValue()
                if (context16 || it16 === empty) {
                    it16 = WelcomeAppControllerLambda(controller, 28)
                    composer.updateRememberedValue(it16)
                }
                val onReload = it16 as Function0<Unit>
                // ServicesHomeActions takes its fourteen handlers positionally, so their order
                // here must match its constructor. The badge counts come from the contacts state
                // collected earlier, read at this point in the composition.
                ServicesHomeScreen(uiState, ServicesHomeActions(
                        onQuery,
                        onGroup,
                        onOpenRoom,
                        onInvite,
                        onRecentOpen,
                        onClearRecent,
                        onRecentOn,
                        onScan,
                        onFind,
                        onSort,
                        onMyPhone,
                        onTrendingOpen,
                        onCategoryOpen,
                        onReload
                    ), { i: Any? -> onTab.invoke(SpiritTab.entries[i as Int]) }, primaryBadge = (state.value as ContactsUiState).pendingRequests, secondaryBadge = (state.value as ContactsUiState).totalUnread)
                // Closes the non-null-market replace group, which keeps both return paths
                // balanced.
                composer.end(false)
                return
            }
        }
    }
}
