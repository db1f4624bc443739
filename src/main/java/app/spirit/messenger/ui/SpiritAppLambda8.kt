/*
 * Builds the app's navigation graph. When invoked with a NavGraphBuilder, it registers one
 * composable destination per route string, and each destination wraps a screen block in a
 * ComposableLambdaImpl that captures only the values that screen needs. The constructor holds what
 * the screens share: messenger, session, the main NavHostController, callbacks, states and a
 * scope. invoke passes subsets of these onward and never changes them. A second set of values
 * comes from host: its nav controller, messenger, lock and onLeavingApp feed the services, wallet,
 * gallery and a few other routes. Several route groups are conditional, on chain, on what
 * Trace.getFull(host) exposes and on onBack(), so the set of routes is fixed when invoke runs.
 */
package app.spirit.messenger.ui

import android.content.Context

import androidx.compose.animation.AnimatedContentScope

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.node.NodeChain
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.tracing.Trace

import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.NotificationControls
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.update.Updater
import app.spirit.messenger.variant.FeatureHost
import androidx.tracing.getFull
import app.spirit.messenger.variant.VariantHostLambda
import app.spirit.messenger.variant.VariantNavLambda


import kotlinx.coroutines.CoroutineScope


/**
 * Implementing Function1<NavGraphBuilder, Unit> lets an instance be passed anywhere a function
 * from NavGraphBuilder to Unit is expected. Every property is a val that invoke only reads, so
 * invoking again on a fresh builder registers the same routes as long as chain, host and onBack
 * give the same answers.
 */
class SpiritAppLambda8(
    val chain: NodeChain?,
    val onBack: Function0<*>,
    val navController: NavHostController,
    val messenger: Messenger,
    val session: AppSession,
    val onLock: Function0<*>,
    val onUnlock: Function0<*>,
    val context: Context,
    val lockState: State<*>,
    val settingsState: State<*>,
    val host: FeatureHost,
    val profileName: String,
    val controls: NotificationControls,
    val onSignOut: Function0<*>,
    val scope: CoroutineScope,
    val pendingState: MutableState<*>,
) : Function1<NavGraphBuilder, Unit> {
    /**
     * Registration is straight-line: each composable call adds one destination for its route
     * pattern. The conditions are evaluated once per call, so a route skipped here stays missing
     * from this graph until invoke runs again on a new builder.
     */
    override fun invoke(builder: NavGraphBuilder) {
        // Every content lambda in this method gets its own fixed key with tracked = true, and all
        // keys here differ from one another, so a new route should get a key not used elsewhere.
        // "chats" receives chain even when it is null, so its screen has to cope with a null
        // chain.
        builder.composable(

            route = "chats",
            content = ComposableLambdaImpl(
                key = 754920021,
                tracked = true,
                block = SpiritAppLambda11(messenger, chain, navController, onUnlock, context, lockState, settingsState)
            )
        )
        // Example: with chain null, "chats" is registered but "chats/locked" and
        // "privacy/chatlock" are not, so navigating to either needs chain to have been non-null
        // when the graph was built.
        if (chain != null) {
            // chain is a val, so inside this check it is smart-cast and the block receives it as
            // non-null.
            builder.composable(

                route = "chats/locked",
                content = ComposableLambdaImpl(
                    key = 399859184,
                    tracked = true,
                    block = SpiritAppLambda22(messenger, chain!!, navController, 0)
                )
            )
        }
        // This repeats the check above; because chain is a val, both checks always agree.
        if (chain != null) {
            builder.composable(

                route = "privacy/chatlock",
                content = ComposableLambdaImpl(
                    key = -624238681,
                    tracked = true,
                    block = SpiritAppLambda30(chain, session, navController, 0)
                )
            )
        }
        // SpiritAppLambda12 serves eight routes that differ only in messenger, controller and id:
        // privacy/diagnostics 0, backup/check 1, qr/mine 2, requests 3, contacts 4,
        // chat/{id}/privacy 5, chat/{id}/spirit 6, and privacy/call-diagnostics 7.
        builder.composable(

            route = "contacts",
            content = ComposableLambdaImpl(
                key = 1286809292,
                tracked = true,
                block = SpiritAppLambda12(
                    messenger = messenger,
                    navController = navController,
                    id = 4,
                )
            )
        )
        // Each host property is read once here. Every block below captures these values, so
        // anything host returns for them later does not reach routes that are already registered.
        val nav = host.nav
        val hostMessenger = host.messenger
        val lock = host.lock
        val onLeavingApp = host.onLeavingApp
        // "services" is registered unconditionally and uses host's messenger and nav rather than
        // this class's messenger and navController, even when none of the market routes below
        // exist.
        builder.composable(

            route = "services",
            content = ComposableLambdaImpl(
                key = 119191689,
                tracked = true,
                block = SpiritAppRouteLambda(hostMessenger, host, nav)
            )
        )
        // Market routes exist only when the full feature set offers an active market
        val full = Trace.getFull(host)
        // If either the getFull result or its activeMarket is null, the whole market group below
        // is skipped.
        val servicesListings = full?.activeMarket
        // Both values are known non-null only inside this block, and every market route below
        // captures servicesListings as non-null.
        if (full != null && servicesListings != null) {
            // The orders come from a second getFull call, and the check above covers only the
            // first result. Because of that, full1 is read with ?. and servicesOrders can still be
            // null.
            val full1 = Trace.getFull(host)
            val servicesOrders = full1?.activeOrders
            // The listing route is registered without orders and is handed servicesOrders as it
            // is, which may be null.
            builder.composable(

                route = "services/listing/{id}",
                content = ComposableLambdaImpl(
                    key = 1010725449,
                    tracked = true,
                    block = SpiritAppLambda17(
                        listings = servicesListings,
                        orders = servicesOrders,
                        lock = lock,
                        navController = nav,
                    )
                )
            )
            // Example: with a market but no active orders, eight market routes exist (listing,
            // sell, shop, edit, provider, video, category-request and rules). With orders, the
            // four routes below bring the total to twelve.
            if (servicesOrders != null) {
                // The orders route and the disputes route pass the same three values; the trailing
                // 0 or 1 is the only difference between them.
                builder.composable(

                    route = "services/orders",
                    content = ComposableLambdaImpl(
                        key = 9157902,
                        tracked = true,
                        block = ServicesRoutesLambda9(servicesOrders, servicesListings, nav, 0)
                    )
                )
                // The 1 here, against the 0 above, sets the disputes route apart from the orders
                // route.
                builder.composable(

                    route = "services/disputes",
                    content = ComposableLambdaImpl(
                        key = 1112540983,
                        tracked = true,
                        block = ServicesRoutesLambda9(servicesOrders, servicesListings, nav, 1)
                    )
                )
                // SpiritAppLambda17 is reused across many routes with different argument lists and
                // trailing numbers (0, 1, 2, 3, 5, or none); this route passes orders, lock, nav,
                // onLeavingApp and 3.
                builder.composable(

                    route = "services/order/{id}",
                    content = ComposableLambdaImpl(
                        key = 428310678,
                        tracked = true,
                        block = SpiritAppLambda17(servicesOrders, lock, nav, onLeavingApp, 3)
                    )
                )
                // The dashboard reuses GalleryRoutesScreenContent with orders and id 2, while the
                // gallery routes pass a picture book with ids 0 and 1.
                builder.composable(

                    route = "services/dashboard",
                    content = ComposableLambdaImpl(
                        key = -255919627,
                        tracked = true,
                        block = GalleryRoutesScreenContent(servicesOrders, nav, 2)
                    )
                )
            }
            // "services/sell" uses a three-argument ServicesRoutesLambda9 with listings first, and
            // its orders may be null, so it is registered whether or not orders exist.
            builder.composable(

                route = "services/sell",
                content = ComposableLambdaImpl(
                    key = -857166926,
                    tracked = true,
                    block = ServicesRoutesLambda9(servicesListings, nav, servicesOrders)
                )
            )
            // ServicesRoutesLambda7 takes listings and nav, and its trailing number separates four
            // routes: category-request 0, shop 1, provider 2, video 3.
            builder.composable(

                route = "services/shop",
                content = ComposableLambdaImpl(
                    key = -572031023,
                    tracked = true,
                    block = ServicesRoutesLambda7(servicesListings, nav, 1, servicesOrders)
                )
            )
            // The edit route is the only listing route that also receives onLeavingApp.
            builder.composable(

                route = "services/edit/{id}",
                content = ComposableLambdaImpl(
                    key = -286895120,
                    tracked = true,
                    block = SpiritAppLambda30(servicesListings, nav, onLeavingApp, 2)
                )
            )
            // Like the route below, this one takes a path argument and shares
            // ServicesRoutesLambda7 with the other listing routes.
            builder.composable(

                route = "services/provider/{id}",
                content = ComposableLambdaImpl(
                    key = -1759217,
                    tracked = true,
                    block = ServicesRoutesLambda7(servicesListings, nav, 2)
                )
            )
            // This path argument is named sha, not id, so the screen reads its argument under that
            // name.
            builder.composable(

                route = "services/video/{sha}",
                content = ComposableLambdaImpl(
                    key = 283376686,
                    tracked = true,
                    block = ServicesRoutesLambda7(servicesListings, nav, 3)
                )
            )
            // Category requests use id 0 of ServicesRoutesLambda7.
            builder.composable(

                route = "services/category-request",
                content = ComposableLambdaImpl(
                    key = 568512589,
                    tracked = true,
                    block = ServicesRoutesLambda7(servicesListings, nav, 0)
                )
            )
            // SpiritAppLambda35 takes a controller and an id: rules 1 with nav, and help 0,
            // open-source 2 and open-source/{id} 3 with navController.
            builder.composable(

                route = "services/rules",
                content = ComposableLambdaImpl(
                    key = 853648492,
                    tracked = true,
                    block = SpiritAppLambda35(nav, 1)
                )
            )
        }
        // The three wallet routes are unconditional and built only from host-derived values; the
        // main navController is not used.
        builder.composable(

            route = "wallet",
            content = ComposableLambdaImpl(
                key = -1732727087,
                tracked = true,
                block = SpiritAppLambda17(hostMessenger, host, lock, nav)
            )
        )
        // "wallet/buy" passes onLeavingApp, which "wallet" does not receive.
        builder.composable(

            route = "wallet/buy",
            content = ComposableLambdaImpl(
                key = 1575657520,
                tracked = true,
                block = SpiritAppLambda17(host, lock, onLeavingApp, nav)
            )
        )
        // The redeem route passes lock, nav and host with no trailing number.
        builder.composable(

            route = "wallet/redeem",
            content = ComposableLambdaImpl(
                key = 589074831,
                tracked = true,
                block = SpiritAppLambda30(lock, nav, host)
            )
        )
        // Gallery routes exist only when the full feature set offers an active gallery
        val full1 = Trace.getFull(host)
        // activeGallery comes from a third getFull call, independent of the market block, so
        // gallery routes can exist without market routes and the other way round.
        val pictureBook = full1?.activeGallery
        if (full1 != null && pictureBook != null) {
            // This is built once and used only by the gallery/profile route.
            val variantLambda7 = VariantHostLambda(host, 0)
            // A contact's name by its id, for the gallery titles; one instance is shared by the
            // gallery/contact route and the gallery/view route.
            val listingLambda: suspend (String) -> String? = { contactId -> hostMessenger.store.contact(contactId)?.username }
            // spiritKeys is read only here and only reaches the protected gallery route.
            val auth = host.spiritKeys
            // This and the value below wrap the same nav with ids 0 and 7, and both go to the
            // protected gallery route.
            val messenger2 = VariantNavLambda(nav, 0)
            // The second wrapper, built with id 7, is passed alongside messenger2.
            val launch = VariantNavLambda(nav, 7)
            // Read here although the value itself is not used
            val galleryScope: CoroutineScope = app.spirit.messenger.ui.galleryScope
            // GalleryRoutesScreenContent with the picture book shows the user's own gallery with id 0
            // and a public profile gallery with id 1.
            builder.composable(

                route = "gallery/own",
                content = ComposableLambdaImpl(
                    key = 306971042,
                    tracked = true,
                    block = GalleryRoutesScreenContent(pictureBook, nav, 0)
                )
            )
            // The contact gallery route shares listingLambda with the view route below.
            builder.composable(

                route = "gallery/contact/{id}",
                content = ComposableLambdaImpl(
                    key = 1338358091,
                    tracked = true,
                    block = SpiritAppLambda30(listingLambda, pictureBook, nav, 1)
                )
            )
            // This route's argument is named profile and is read under that name.
            builder.composable(

                route = "gallery/public/{profile}",
                content = ComposableLambdaImpl(
                    key = -265645782,
                    tracked = true,
                    block = GalleryRoutesScreenContent(pictureBook, nav, 1)
                )
            )
            // This route carries two path arguments, owner and id.
            builder.composable(

                route = "gallery/view/{owner}/{id}",
                content = ComposableLambdaImpl(
                    key = -1869649655,
                    tracked = true,
                    block = SpiritAppLambda17(listingLambda, pictureBook, nav, onLeavingApp, 2)
                )
            )
            // The protected view receives seven captured values, among them auth, messenger2 and
            // launch; no other route gets these.
            builder.composable(

                route = "gallery/protected/{contact}/{id}",
                content = ComposableLambdaImpl(
                    key = 821313768,
                    tracked = true,
                    block = SpiritAppLambda11(pictureBook, hostMessenger, onLeavingApp, nav, messenger2, auth, launch)
                )
            )
            // GalleryRoutesAddContent separates adding an item (0) from editing one (1), and both
            // receive the same three values.
            builder.composable(

                route = "gallery/add",
                content = ComposableLambdaImpl(
                    key = -782690105,
                    tracked = true,
                    block = GalleryRoutesAddContent(nav, pictureBook, onLeavingApp as () -> Unit, 0)
                )
            )
            // Only the id differs from the add route above.
            builder.composable(

                route = "gallery/edit/{id}",
                content = ComposableLambdaImpl(
                    key = 1908273318,
                    tracked = true,
                    block = GalleryRoutesAddContent(nav, pictureBook, onLeavingApp as () -> Unit, 1)
                )
            )
            // This is the only route that uses variantLambda7.
            builder.composable(

                route = "gallery/profile",
                content = ComposableLambdaImpl(
                    key = 304269445,
                    tracked = true,
                    block = SpiritAppLambda17(pictureBook, variantLambda7, nav, onLeavingApp, 1)
                )
            )
        }
        // This route is registered after the gallery block and always exists. It uses host's
        // messenger and nav with id 7, while privacy/diagnostics uses this class's messenger with
        // id 0.
        builder.composable(

            route = "privacy/call-diagnostics",
            content = ComposableLambdaImpl(
                key = -874661884,
                tracked = true,
                block = SpiritAppLambda12(
                    messenger = hostMessenger,
                    navController = nav,
                    id = 7,
                )
            )
        )
        // Avatar studio is built only from host-derived values.
        builder.composable(

            route = "profile/avatar-studio",
            content = ComposableLambdaImpl(
                key = 1938278957,
                tracked = true,
                block = SpiritAppLambda30(onLeavingApp, nav, host, 3)
            )
        )
        // "profile" and "privacy" both use SpiritAppLambda13, with different argument lists. This
        // one receives onSignOut and host, and the privacy route receives chain and onLock
        // instead.
        builder.composable(

            route = "profile",
            content = ComposableLambdaImpl(
                key = 699417549,
                tracked = true,
                block = SpiritAppLambda13(messenger, profileName, session, controls, onSignOut, host, navController, onBack)
            )
        )
        // This is the only route given context, lockState, onUnlock, scope and pendingState all
        // together, so its screen is where those shared states and the coroutine scope are used.
        builder.composable(

            route = "profile/account",
            content = ComposableLambdaImpl(
                key = 112025806,
                tracked = true,
                block = AccountScreenContent(
                    messenger, profileName, session, controls, onSignOut as () -> Unit, navController, onLock as () -> Unit,
                    context, lockState as State<Updater.State>, onUnlock as () -> Unit, scope, pendingState as MutableState<Boolean>,
                )
            )
        )
        // The notifications route receives chain even when it is null.
        builder.composable(

            route = "profile/notifications",
            content = ComposableLambdaImpl(
                key = -475365937,
                tracked = true,
                block = SpiritAppLambda11(messenger, profileName, session, controls, chain, navController, onLock)
            )
        )
        // Help uses id 0 of SpiritAppLambda35 with the main controller.
        builder.composable(

            route = "profile/help",
            content = ComposableLambdaImpl(
                key = -1062757680,
                tracked = true,
                block = SpiritAppLambda35(navController, 0)
            )
        )
        // The open-source list is id 2 and its detail route below is id 3.
        builder.composable(

            route = "profile/open-source",
            content = ComposableLambdaImpl(
                key = -1650149423,
                tracked = true,
                block = SpiritAppLambda35(navController, 2)
            )
        )
        builder.composable(

            route = "profile/open-source/{id}",
            content = ComposableLambdaImpl(
                key = 2057426130,
                tracked = true,
                block = SpiritAppLambda35(navController, 3)
            )
        )
        // The diagnostics route shares SpiritAppLambda12 with the other routes of that group,
        // using id 0.
        builder.composable(

            route = "privacy/diagnostics",
            content = ComposableLambdaImpl(
                key = 1470034387,
                tracked = true,
                block = SpiritAppLambda12(
                    messenger = messenger,
                    navController = navController,
                    id = 0,
                )
            )
        )
        // "privacy" receives both the possibly null chain and onBack.
        builder.composable(

            route = "privacy",
            content = ComposableLambdaImpl(
                key = 882642644,
                tracked = true,
                block = SpiritAppLambda13(messenger, profileName, session, controls, chain, onBack, navController, onLock)
            )
        )
        // SpiritAppLambda14 separates the change backup route (0) from the new backup route (1).
        builder.composable(

            route = "backup/change",
            content = ComposableLambdaImpl(
                key = -653497664,
                tracked = true,
                block = backupRouteContent(messenger, session, navController, onBack as () -> KeyringPhoneKeys, 0)
            )
        )
        // Same values as the change route above, with id 1.
        builder.composable(

            route = "backup/new",
            content = ComposableLambdaImpl(
                key = -1240889407,
                tracked = true,
                block = backupRouteContent(messenger, session, navController, onBack as () -> KeyringPhoneKeys, 1)
            )
        )
        // Backup check is id 1 of SpiritAppLambda12.
        builder.composable(

            route = "backup/check",
            content = ComposableLambdaImpl(
                key = -1828281150,
                tracked = true,
                block = SpiritAppLambda12(
                    messenger = messenger,
                    navController = navController,
                    id = 1,
                )
            )
        )
        // Profile picture is id 0 of SpiritAppLambda17 and passes onLock and host.
        builder.composable(

            route = "profile/picture",
            content = ComposableLambdaImpl(
                key = 1879294403,
                tracked = true,
                block = SpiritAppLambda17(messenger, onLock, navController, host, 0)
            )
        )
        // The user's own QR code is id 2 of SpiritAppLambda12.
        builder.composable(

            route = "qr/mine",
            content = ComposableLambdaImpl(
                key = 1291902660,
                tracked = true,
                block = SpiritAppLambda12(
                    messenger = messenger,
                    navController = navController,
                    id = 2,
                )
            )
        )
        // SpiritAppLambda19 with messenger, onLock and navController covers scanning (0) and
        // verifying (1).
        builder.composable(

            route = "qr/scan",
            content = ComposableLambdaImpl(
                key = 704510917,
                tracked = true,
                block = SpiritAppLambda19(messenger, onLock, navController, 0)
            )
        )
        // The verify route reads the scanned target from its id argument.
        builder.composable(

            route = "qr/verify/{id}",
            content = ComposableLambdaImpl(
                key = 117119174,
                tracked = true,
                block = SpiritAppLambda19(messenger, onLock, navController, 1)
            )
        )
        // This route uses a three-argument SpiritAppLambda19 with onBack first and no id.
        builder.composable(

            route = "backup/enable",
            content = ComposableLambdaImpl(
                key = -470272569,
                tracked = true,
                block = SpiritAppLambda19(onBack, navController, messenger)
            )
        )
        // The PIN change route depends only on session and navController.
        builder.composable(

            route = "pin/change",
            content = ComposableLambdaImpl(
                key = -1057664312,
                tracked = true,
                block = { scope: AnimatedContentScope, entry: NavBackStackEntry -> SpiritAppScreen(session, navController, 0)(scope, entry) }
            )
        )
        // "find" passes host along with this class's messenger and navController.
        builder.composable(

            route = "find",
            content = ComposableLambdaImpl(
                key = -1645056055,
                tracked = true,
                block = SpiritAppRouteLambda(messenger, navController, host)
            )
        )
        // Requests are id 3 of SpiritAppLambda12.
        builder.composable(

            route = "requests",
            content = ComposableLambdaImpl(
                key = -1682772513,
                tracked = true,
                block = SpiritAppLambda12(
                    messenger = messenger,
                    navController = navController,
                    id = 3,
                )
            )
        )
        // "chat/{id}" always exists; onBack, the spirit keys provider, goes to loadKeys.
        builder.composable(

            route = "chat/{id}",
            content = ComposableLambdaImpl(
                key = 2024803040,
                tracked = true,
                block = ChatRouteContent(messenger, chain, navController, onLock as () -> Unit, session, onBack as () -> KeyringPhoneKeys?)
            )
        )
        // Spirit-mode routes are registered only while onBack yields a value
        if (onBack() != null) {
            // The check above calls onBack while the graph is being built, and its result decides
            // whether the six spirit-mode routes exist. Since that call happens once per invoke,
            // these routes stay present or absent for the life of this graph. The wrapper built
            // here is shared by four of them.
            val spiritModeProvider = { onBack() as KeyringPhoneKeys? }
            // SpiritModeRoutesLambda0 separates the spirit-mode screen (0) from protected media
            // (1), and both get spiritModeProvider as onLeavingApp.
            builder.composable(

                route = "privacy/spirit-mode",
                content = ComposableLambdaImpl(
                    key = 1853299723,
                    tracked = true,
                    block = SpiritModeRoutesLambda0(messenger, navController, spiritModeProvider, 0)
                )
            )
            // Recovery uses id 5 of SpiritAppLambda17 and is the only spirit-mode route given
            // session besides setup.
            builder.composable(

                route = "privacy/spirit-mode/recovery",
                content = ComposableLambdaImpl(
                    key = -796044108,
                    tracked = true,
                    block = SpiritAppLambda17(messenger, session, navController, spiritModeProvider, 5)
                )
            )
            // Same values as the spirit-mode route, with id 1.
            builder.composable(

                route = "privacy/protected-media",
                content = ComposableLambdaImpl(
                    key = 151122835,
                    tracked = true,
                    block = SpiritModeRoutesLambda0(messenger, navController, spiritModeProvider, 1)
                )
            )
            // Setup receives onLock and session together with spiritModeProvider.
            builder.composable(

                route = "privacy/spirit-mode/setup",
                content = ComposableLambdaImpl(
                    key = 1098289778,
                    tracked = true,
                    block = SpiritSetUpContent(messenger, session, navController, onLock as () -> Unit, spiritModeProvider)
                )
            )
            // "chat/{id}" is always registered, but this route and the one below exist only when
            // onBack() returned non-null. Any link from a chat to them has to expect them to be
            // missing.
            builder.composable(

                route = "chat/{id}/privacy",
                content = ComposableLambdaImpl(
                    key = 2045456721,
                    tracked = true,
                    block = SpiritAppLambda12(
                        messenger = messenger,
                        navController = navController,
                        id = 5,
                    )
                )
            )
            // The per-chat spirit route is id 6 of SpiritAppLambda12.
            builder.composable(

                route = "chat/{id}/spirit",
                content = ComposableLambdaImpl(
                    key = -1302343632,
                    tracked = true,
                    block = SpiritAppLambda12(
                        messenger = messenger,
                        navController = navController,
                        id = 6,
                    )
                )
            )
        }
        // This route sits outside the onBack check and always exists. It receives the chain, host
        // and onBack.
        builder.composable(

            route = "contact/{id}",
            content = ComposableLambdaImpl(
                key = 1437411297,
                tracked = true,
                block = ContactProfileContent(messenger, chain, navController, host, onBack)
            )
        )
        // The contact settings route uses id 1 of SpiritAppLambda22, while the same block class with
        // id 0 backs "chats/locked".
        builder.composable(

            route = "contact/{id}/settings",
            content = ComposableLambdaImpl(
                key = 850019554,
                tracked = true,
                block = SpiritAppLambda22(messenger, chain, navController, 1)
            )
        )
    }
}
