/*
 * Supplies the composable content for three navigation destinations, chosen by dummy: the user's
 * own gallery, a profile's public gallery named by the back-stack entry's "profile" argument, and
 * the seller dashboard. Each branch first remembers an initializer keyed on its data source. It
 * then fetches a view model from the current LocalViewModelStoreOwner under a fixed or
 * profile-derived key, collects its state flow, and passes the state and remembered callbacks to a
 * screen composable. Callbacks are remembered against the controller or the view model, so they
 * keep their identity across recompositions until one of those instances changes. Every branch
 * reads composition slots in a fixed sequence, so remember blocks must not be added, removed or
 * reordered conditionally.
 */
package app.spirit.messenger.ui

import androidx.compose.animation.AnimatedContentScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.lifecycle.viewmodel.compose.ViewModelKt
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.ViewModelKt__ViewModelKt
import androidx.navigation.NavBackStackEntry
import androidx.navigation.`NavController$$ExternalSyntheticLambda2`
import androidx.navigation.NavHostController
import androidx.navigation.`Navigator$$ExternalSyntheticLambda1`
import androidx.work.Data
import app.relay.crypto.PreKeyBundleFactories
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.data.PhoneOrders
import app.spirit.messenger.data.PhoneWalletLockedCoroutine
import app.spirit.messenger.variant.VariantInitializer
import app.spirit.messenger.variant.VariantRouteAction
import app.spirit.ui.screens.profile.GalleryActions
import app.spirit.ui.screens.profile.GalleryScreen
import app.spirit.ui.screens.profile.GalleryUi
import app.spirit.ui.screens.services.SellerDashboardScreen
import app.spirit.ui.screens.services.SellerDashboardUi
import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda0`
import okhttp3.internal.ws.`RealWebSocket$$ExternalSyntheticLambda0`

// dummy selects the route: 0 = own gallery, 1 = a profile's public gallery, otherwise the seller dashboard.
class GalleryRoutesScreenContent(
    private val dataSource: Any,
    private val controller: NavHostController,
    private val dummy: Byte
) : Function4<AnimatedContentScopeImpl, NavBackStackEntry, GapComposer, Int, Unit?> {
    /**
     * Called on each composition of the destination; scope and changed are never read. Returns
     * Unit after a screen is composed, and also when the public route lacks its argument. It
     * returns null only when no ViewModelStoreOwner is available.
     */
    override fun invoke(scope: AnimatedContentScopeImpl, entry: NavBackStackEntry, composer: GapComposer, changed: Int): Unit? {
        // Sentinel that rememberedValue returns for a slot that has never been written, so
        // comparing with === detects the first composition.
        val empty = Composer.Companion.Empty
        when (dummy.toInt()) {
            0 -> {
                // The cast throws ClassCastException if this route was built with a data source of
                // another type.
                val gallery = dataSource as PhoneGallery
                val changedInstance = composer.changedInstance(gallery)
                val rememberedValue = composer.rememberedValue()
                // Same pattern as remember(gallery): a new initializer is stored only on first
                // composition or when a different PhoneGallery instance arrives; otherwise the
                // stored one is reused.
                val initializer = if (changedInstance || rememberedValue === empty) {
                    val created = `Navigator$$ExternalSyntheticLambda1`(gallery, 13)
                    composer.updateRememberedValue(created)
                    created
                } else {
                    rememberedValue
                }
                // Taken from the composition locals, so the view model belongs to whatever owner
                // encloses this content.
                val current = LocalViewModelStoreOwner.getCurrent(composer)
                if (current != null) {
                    // With the fixed key "gallery-own", later compositions get back the instance
                    // already stored in the owner. The factory, and with it the remembered
                    // initializer, is only used when nothing is stored under that key yet.
                    val viewModel = ViewModelKt__ViewModelKt.viewModel(
                        GalleryListViewModel::class,
                        current,
                        "gallery-own",
                        PreKeyBundleFactories.addViewModelInitializer(GalleryListViewModel::class.java, Data.Builder(2), initializer as Function1<*, *>),
                        ViewModelKt.getViewModelCreationExtras(current),
                        composer
                    ) as GalleryListViewModel
                    // Reading state.value below subscribes this composition, so each new emission
                    // of viewModel.state recomposes the branch.
                    val state = Updater.collectAsState(viewModel.state, composer)
                    // The grid receives only the tiles and is emitted ahead of GalleryScreen in
                    // this group.
                    PerfGrid((state.value as GalleryUi).tiles)
                    val galleryUi = state.value as GalleryUi
                    // controller is compared again for each callback because every changedInstance
                    // call consumes its own slot. These pairs of checks and remembered values must
                    // keep this order on every composition.
                    val changedInstance1 = composer.changedInstance(controller)
                    val rememberedValue1 = composer.rememberedValue()
                    val navAction = if (changedInstance1 || rememberedValue1 === empty) {
                        val created = `NavController$$ExternalSyntheticLambda2`(controller, 2)
                        composer.updateRememberedValue(created)
                        created
                    } else {
                        rememberedValue1
                    }
                    val changedInstance2 = composer.changedInstance(viewModel)
                    val rememberedValue2 = composer.rememberedValue()
                    val onFilter = if (changedInstance2 || rememberedValue2 === empty) {
                        // Built from the view model, the method name and its signature string. It
                        // is rebuilt only when the view model instance changes, so GalleryScreen
                        // keeps receiving the same callback object.
                        val reference = MyQrViewModelFunctionReference(1, viewModel, GalleryListViewModel::class.java, "onFilter",
                            "onFilter(Lapp/spirit/ui/screens/profile/GalleryFilterUi;)V", 0, 20)
                        composer.updateRememberedValue(reference)
                        reference
                    } else {
                        rememberedValue2
                    }
                    val changedInstance3 = composer.changedInstance(controller)
                    val rememberedValue3 = composer.rememberedValue()
                    val tileAction = if (changedInstance3 || rememberedValue3 === empty) {
                        val created = SpiritAppRouteAction(controller, 1)
                        composer.updateRememberedValue(created)
                        created
                    } else {
                        rememberedValue3
                    }
                    val changedInstance4 = composer.changedInstance(controller)
                    val rememberedValue4 = composer.rememberedValue()
                    val extraNavAction = if (changedInstance4 || rememberedValue4 === empty) {
                        val created = `NavController$$ExternalSyntheticLambda2`(controller, 3)
                        composer.updateRememberedValue(created)
                        created
                    } else {
                        rememberedValue4
                    }
                    val changedInstance5 = composer.changedInstance(viewModel)
                    val rememberedValue5 = composer.rememberedValue()
                    val modelAction = if (changedInstance5 || rememberedValue5 === empty) {
                        val created = `RealWebSocket$$ExternalSyntheticLambda0`(viewModel, 7)
                        composer.updateRememberedValue(created)
                        created
                    } else {
                        rememberedValue5
                    }
                    val changedInstance6 = composer.changedInstance(viewModel)
                    val rememberedValue6 = composer.rememberedValue()
                    val onVisible = if (changedInstance6 || rememberedValue6 === empty) {
                        val reference = MyQrViewModelFunctionReference(1, viewModel, GalleryListViewModel::class.java, "onVisible",
                            "onVisible(I)V", 0, 21)
                        composer.updateRememberedValue(reference)
                        reference
                    } else {
                        rememberedValue6
                    }
                    // GalleryActions receives six callbacks here, in the order navAction,
                    // onFilter, tileAction, extraNavAction, modelAction, onVisible. The public
                    // branch passes only four.
                    GalleryScreen(
                        galleryUi,
                        GalleryActions(
                            navAction as Function0<Unit>,
                            onFilter as Function1<Any?, Unit>,
                            tileAction as Function1<Any?, Unit>,
                            extraNavAction as Function0<Unit>,
                            modelAction as Function0<Unit>,
                            onVisible as Function1<Any?, Unit>
                        ),
                    )
                } else {
                    // Without an owner no view model can be obtained, so nothing is emitted and
                    // invoke returns null instead of Unit.
                    `_UtilJvmKt$$ExternalSyntheticLambda0`.m("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                    return null
                }
            }

            1 -> {
                val gallery = dataSource as PhoneGallery
                // Both the arguments bundle and its "profile" string must be present. If either is
                // missing, nothing is composed and invoke still returns Unit.
                val arguments = entry.arguments
                if (arguments != null) {
                    val profile = arguments.getString("profile")
                    if (profile != null) {
                        // Each profile gets its own view model in the same owner: profile "abc"
                        // gives the key "gallery-pub-abc". Moving to another profile never reuses
                        // the first profile's state.
                        val key = "gallery-pub-" + profile
                        // or does not short-circuit, so both comparisons always run and each
                        // consumes its slot. With ||, a changed gallery would skip
                        // changed(profile) and shift every later slot.
                        val changedKeys = composer.changedInstance(gallery) or composer.changed(profile)
                        val rememberedValue = composer.rememberedValue()
                        val initializer = if (changedKeys || rememberedValue === empty) {
                            // The initializer captures both gallery and profile, which is why both
                            // act as its keys.
                            val created = VariantInitializer(gallery, profile, 2)
                            composer.updateRememberedValue(created)
                            created
                        } else {
                            rememberedValue
                        }
                        val current = LocalViewModelStoreOwner.getCurrent(composer)
                        if (current != null) {
                            val viewModel = ViewModelKt__ViewModelKt.viewModel(
                                GalleryListViewModel::class,
                                current,
                                key,
                                PreKeyBundleFactories.addViewModelInitializer(GalleryListViewModel::class.java, Data.Builder(2), initializer as Function1<*, *>),
                                ViewModelKt.getViewModelCreationExtras(current),
                                composer
                            ) as GalleryListViewModel
                            val state = Updater.collectAsState(viewModel.state, composer)
                            val changedInstance = composer.changedInstance(viewModel)
                            val rememberedValue1 = composer.rememberedValue()
                            val effect = if (changedInstance || rememberedValue1 === empty) {
                                // Remembered against the view model, so the effect lambda is only
                                // recreated when a different view model instance arrives.
                                val created = PhoneWalletLockedCoroutine(viewModel, null, 13)
                                composer.updateRememberedValue(created)
                                created
                            } else {
                                rememberedValue1
                            }
                            // Keyed on profile: the coroutine starts when this content enters
                            // composition, is cancelled and restarted when profile changes, and is
                            // cancelled when the content leaves.
                            Updater.LaunchedEffect(composer, profile, effect as Function2<Any?, Any?, Any?>)
                            val galleryUi = state.value as GalleryUi
                            val changedInstance1 = composer.changedInstance(controller)
                            val rememberedValue2 = composer.rememberedValue()
                            val navAction = if (changedInstance1 || rememberedValue2 === empty) {
                                val created = `NavController$$ExternalSyntheticLambda2`(controller, 8)
                                composer.updateRememberedValue(created)
                                created
                            } else {
                                rememberedValue2
                            }
                            val changedInstance2 = composer.changedInstance(viewModel)
                            val rememberedValue3 = composer.rememberedValue()
                            val onFilter = if (changedInstance2 || rememberedValue3 === empty) {
                                val reference = MyQrViewModelFunctionReference(1, viewModel, GalleryListViewModel::class.java,
                                    "onFilter", "onFilter(Lapp/spirit/ui/screens/profile/GalleryFilterUi;)V", 0, 24)
                                composer.updateRememberedValue(reference)
                                reference
                            } else {
                                rememberedValue3
                            }
                            // The tile action captures profile, so it is rebuilt when either the
                            // controller or the profile changes; or again keeps both slot reads.
                            val changedKeys1 = composer.changedInstance(controller) or composer.changed(profile)
                            val rememberedValue4 = composer.rememberedValue()
                            val tileAction = if (changedKeys1 || rememberedValue4 === empty) {
                                val created = VariantRouteAction(controller, profile, 2)
                                composer.updateRememberedValue(created)
                                created
                            } else {
                                rememberedValue4
                            }
                            val changedInstance3 = composer.changedInstance(viewModel)
                            val rememberedValue5 = composer.rememberedValue()
                            val onVisible = if (changedInstance3 || rememberedValue5 === empty) {
                                val reference = MyQrViewModelFunctionReference(1, viewModel, GalleryListViewModel::class.java,
                                    "onVisible", "onVisible(I)V", 0, 25)
                                composer.updateRememberedValue(reference)
                                reference
                            } else {
                                rememberedValue5
                            }
                            // This screen gets no extra navigation or view-model action, and no
                            // PerfGrid is emitted before it.
                            GalleryScreen(
                                galleryUi,
                                GalleryActions(
                                    navAction as Function0<Unit>,
                                    onFilter as Function1<Any?, Unit>,
                                    tileAction as Function1<Any?, Unit>,
                                    onVisible as Function1<Any?, Unit>
                                ),
                            )
                        } else {
                            `_UtilJvmKt$$ExternalSyntheticLambda0`.m("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                            return null
                        }
                    }
                }
            }

            else -> {
                // else covers every dummy value other than 0 and 1, so each such value needs a
                // PhoneOrders data source.
                val orders = dataSource as PhoneOrders
                val changedInstance = composer.changedInstance(orders)
                val rememberedValue = composer.rememberedValue()
                val initializer = if (changedInstance || rememberedValue === empty) {
                    val created = ServicesRoutesInitializer(orders, 0)
                    composer.updateRememberedValue(created)
                    created
                } else {
                    rememberedValue
                }
                val current = LocalViewModelStoreOwner.getCurrent(composer)
                if (current != null) {
                    // The fixed key "seller-dashboard" keeps one dashboard view model per owner.
                    // It is created through the remembered initializer only on the first request.
                    val viewModel = ViewModelKt__ViewModelKt.viewModel(
                        SellerDashboardViewModel::class,
                        current,
                        "seller-dashboard",
                        PreKeyBundleFactories.addViewModelInitializer(SellerDashboardViewModel::class.java, Data.Builder(2), initializer as Function1<*, *>),
                        ViewModelKt.getViewModelCreationExtras(current),
                        composer
                    ) as SellerDashboardViewModel
                    val state = Updater.collectAsState(viewModel.state, composer)
                    val changedInstance1 = composer.changedInstance(viewModel)
                    val rememberedValue1 = composer.rememberedValue()
                    val effect = if (changedInstance1 || rememberedValue1 === empty) {
                        val created = SellerDashboardViewModelCoroutine(viewModel, null, 1)
                        composer.updateRememberedValue(created)
                        created
                    } else {
                        rememberedValue1
                    }
                    // Keyed on Unit, so recompositions never restart the effect. It runs again
                    // only after the content leaves composition and enters it once more.
                    Updater.LaunchedEffect(composer, Unit, effect as Function2<Any?, Any?, Any?>)
                    val dashboardUi = state.value as SellerDashboardUi
                    val changedInstance2 = composer.changedInstance(controller)
                    val rememberedValue2 = composer.rememberedValue()
                    val navAction = if (changedInstance2 || rememberedValue2 === empty) {
                        val created = `NavController$$ExternalSyntheticLambda2`(controller, 16)
                        composer.updateRememberedValue(created)
                        created
                    } else {
                        rememberedValue2
                    }
                    val changedInstance3 = composer.changedInstance(controller)
                    val rememberedValue3 = composer.rememberedValue()
                    // Keyed on the same controller as navAction but held in its own slot. Unlike
                    // navAction, this callback takes one argument.
                    val routeAction = if (changedInstance3 || rememberedValue3 === empty) {
                        val created = SpiritAppRouteAction(controller, 4)
                        composer.updateRememberedValue(created)
                        created
                    } else {
                        rememberedValue3
                    }
                    SellerDashboardScreen(
                        dashboardUi,
                        navAction as Function0<Unit>,
                        routeAction as Function1<Any?, Unit>,
                    )
                } else {
                    // Same outcome as the other branches without an owner: no screen, and a null
                    // result.
                    `_UtilJvmKt$$ExternalSyntheticLambda0`.m("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                    return null
                }
            }
        }
        // Reached by every branch that did not return early, including the public route with a
        // missing argument.
        return Unit
    }
}

/**
 * Bound one-argument references to the gallery grid's view-model actions, told apart by classId:
 * 20 and 24 pass the chosen filter to GalleryListViewModel.onFilter, 21 and 25 pass the number of
 * visible tiles to GalleryListViewModel.want, which requests their thumbnails.
 */
class MyQrViewModelFunctionReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val classId: Int,
) : kotlin.jvm.internal.FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        val model = receiver as GalleryListViewModel
        when (classId) {
            20, 24 -> model.onFilter(p1 as app.spirit.ui.screens.profile.GalleryFilterUi)
            else -> model.want(p1 as Int)
        }
        return Unit
    }
}
