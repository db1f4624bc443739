/*
 * Route content shared by eight destinations whose captures differ in type; [classId] picks the
 * screen: the profile picture 0, editing the public profile 1, one gallery item 2, an order's page
 * 3, a listing's page 4, Spirit Mode recovery 5, the wallet 6 and buying credit 7. Each constructor
 * stores its values in the three untyped captures and invoke casts them back by classId. Every
 * branch takes its view model from the destination's store owner and wires the screen's callbacks
 * to the view model's handlers and to the shared dispatchers.
 */
package app.spirit.messenger.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.tracing.Trace
import androidx.tracing.getFull
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.FeatureSwitches
import app.spirit.messenger.data.GalleryOwner
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.PhoneOrders
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.messenger.variant.FeatureHost
import app.spirit.messenger.variant.RouteAction
import app.spirit.messenger.variant.VariantHostLambda
import app.spirit.messenger.variant.VariantRoutesAction
import app.spirit.ui.screens.profile.EditProfileActions
import app.spirit.ui.screens.profile.EditProfileScreen
import app.spirit.ui.screens.profile.GalleryViewerActions
import app.spirit.ui.screens.profile.GalleryViewerScreen
import app.spirit.ui.screens.services.ListingDetailActions
import app.spirit.ui.screens.services.ListingDetailScreen
import app.spirit.ui.screens.services.OrderDetailActions
import app.spirit.ui.screens.services.OrderDetailScreen
import app.spirit.ui.screens.services.ProblemReportActions
import app.spirit.ui.screens.spiritmode.SpiritRecoveryActions
import app.spirit.ui.screens.spiritmode.SpiritRecoveryScreen
import app.spirit.ui.screens.wallet.BuyActions
import app.spirit.ui.screens.wallet.BuyCreditScreen
import app.spirit.ui.screens.wallet.WalletActions
import app.spirit.ui.screens.wallet.WalletHomeScreen
import app.spirit.ui.components.SpiritTab
import java.io.File
import kotlin.ExceptionsHub
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpiritAppLambda17 private constructor(
    val classId: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val nav: NavHostController,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    /** Listing constructor: the orders may be missing, and then ordering is off. */
    constructor(listings: PhoneMarket, orders: PhoneOrders?, lock: AppSession?, navController: NavHostController) : this(4, listings, orders, lock, navController)

    /** Order constructor (id 3): the session checks payments, onLeavingApp opens the grace window. */
    constructor(orders: PhoneOrders, lock: AppSession?, nav: NavHostController, onLeavingApp: Function0<*>, id: Int) : this(id, orders, lock, onLeavingApp, nav)

    constructor(messenger: Messenger, host: FeatureHost, lock: AppSession?, nav: NavHostController) : this(6, messenger, host, lock, nav)

    constructor(host: FeatureHost, lock: AppSession?, onLeavingApp: Function0<*>, nav: NavHostController) : this(7, host, lock, onLeavingApp, nav)

    /** Gallery item constructor (id 2): [names] gives a contact's name for the title. */
    constructor(names: suspend (String) -> String?, gallery: PhoneGallery, nav: NavHostController, onLeavingApp: Function0<*>, id: Int) : this(id, names, gallery, onLeavingApp, nav)

    /** Edit-profile constructor (id 1): [market] answers the active market, if any. */
    constructor(gallery: PhoneGallery, market: VariantHostLambda, nav: NavHostController, onLeavingApp: Function0<*>, id: Int) : this(id, gallery, market, onLeavingApp, nav)

    /** Profile picture constructor (id 0). */
    constructor(messenger: Messenger, onLock: Function0<*>, nav: NavHostController, host: FeatureHost, id: Int) : this(id, messenger, onLock, host, nav)

    /** Recovery constructor (id 5): [keys] gives the spirit keys. */
    constructor(messenger: Messenger, session: AppSession, nav: NavHostController, keys: Function0<*>, id: Int) : this(id, messenger, session, keys, nav)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        content(p2 as NavBackStackEntry)
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    @Composable private fun content(entry: NavBackStackEntry) {
        val back = { nav.popBackStack(); Unit }
        val id = entry.arguments?.getString("id").orEmpty()
        when (classId) {
            0 -> {
                val messenger = first as Messenger
                // The studio's route stands as the text when the build offers the Avatar studio, which shows "Create with AI".
                val full = Trace.getFull(third as FeatureHost)
                val studio = full?.avatarStudio?.takeIf { FeatureSwitches.Feature.AvatarStudio in full.on }
                val vm = viewModel { SpiritAppLambda101(messenger, studio?.let { "profile/avatar-studio" }, 0.toByte())(this) as ProfilePictureViewModel }
                ExceptionsHub.ProfilePictureRoute(vm, second as Function0<*>, { (third as FeatureHost).nav.navigate("profile/avatar-studio") }, back, Composer.current, 0)
            }
            1 -> {
                val gallery = first as PhoneGallery
                val context = LocalContext.current.applicationContext
                val vm = viewModel { EditProfileViewModel(gallery, (second as VariantHostLambda)() as PhoneMarket?, context) }
                val ui by vm.state.collectAsState()
                LaunchedEffect(ui.saved) { if (ui.saved) nav.popBackStack() }
                val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { vm.onCover(it) }
                EditProfileScreen(ui, EditProfileActions(back, { v -> vm.state.update { it.copy(displayName = v) } }, { v -> vm.state.update { it.copy(nameVisibility = v) } },
                    { v -> vm.state.update { it.copy(bio = v) } }, { v -> vm.state.update { it.copy(bioVisibility = v) } },
                    { (third as Function0<*>)(); pickCover.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    { v -> vm.state.update { it.copy(coverVisibility = v) } }, { v -> vm.state.update { it.copy(showShop = v) } }, vm::save))
            }
            2 -> {
                val gallery = second as PhoneGallery
                val ownerArg = entry.arguments?.getString("owner").orEmpty()
                // "pub-<id>" is a found person's public profile (the find page's preview opens its items so).
                val owner = if (ownerArg == "me") GalleryOwner(null, null) else if (ownerArg.startsWith("pub-")) GalleryOwner(null, ownerArg.removePrefix("pub-")) else GalleryOwner(ownerArg, null)
                val vm = viewModel { GalleryViewerViewModel(gallery, owner, id, null) }
                val ui by vm.state.collectAsState()
                val video by vm.video.collectAsState()
                val removed by vm.removed.collectAsState()
                LaunchedEffect(removed) { if (removed) nav.popBackStack() }
                // The title is the contact's name, looked up once for someone else's gallery.
                LaunchedEffect(ownerArg) { if (owner.contactId != null) (first as suspend (String) -> String?)(ownerArg)?.let { name -> vm.state.update { it.copy(ownerName = name) } } }
                // A contact's protected item opens in the protected viewer, in this viewer's place.
                LaunchedEffect(ui.protected, ui.loading) { if (ui.protected && ui.loading && owner.contactId != null) { nav.popBackStack(); nav.navigate("gallery/protected/${owner.contactId}/${vm.currentId}") } }
                // A downloaded item is offered to the system's save dialog, then written where the person chose.
                val context = LocalContext.current
                val saveRequest by vm.saveRequest.collectAsState()
                val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
                    val content = vm.saveRequest.value
                    if (uri != null && content != null) runCatching { context.contentResolver.openOutputStream(uri)?.use { it.write(content.bytes) } }
                        .onFailure { Toast.makeText(context, "Couldn't save it.", Toast.LENGTH_SHORT).show() }
                    vm.saveRequest.value = null
                }
                LaunchedEffect(saveRequest) { saveRequest?.let { (third as Function0<*>)(); save.launch(it.name ?: "") } }
                GalleryViewerScreen(ui, GalleryViewerActions(back, { vm.state.update { it.copy(confirmingRemove = true) } }, { vm.viewModelScope.launch { vm.remove() } }, vm::cancelRemove,
                    { nav.navigate("gallery/edit/" + vm.currentId) }, GalleryRoutesViewerActions(vm, 1))) { modifier ->
                    val bytes = video
                    if (bytes != null) GalleryVideoPlayer(bytes, modifier) else ui.image?.let { Image(it, null, modifier, contentScale = ContentScale.Fit) }
                }
            }
            3 -> {
                val vm = viewModel(key = "order-$id") { OrderDetailViewModel(first as PhoneOrders, second as AppSession?, id) }
                val ui by vm.state.collectAsState()
                fun ref(n: Int) = { ScanRouteAction(0, vm, OrderDetailViewModel::class.java, "on$n", "()V", 0, n.toByte())(); Unit }
                // A picked photo or file joins the evidence form (PinChooserLambda6 13 reads it).
                val evidencePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), PinChooserLambda6(vm, LocalContext.current, 13) as (Uri?) -> Unit)
                val problem = ProblemReportActions(ref(11), { r -> vm.state.update { it.copy(problem = it.problem?.copy(selected = r, error = null)) } },
                    { line -> vm.state.update { it.copy(problem = it.problem?.let { p -> p.copy(chosen = if (line in p.chosen) p.chosen - line else p.chosen + line) }) } },
                    { text -> vm.state.update { it.copy(problem = it.problem?.copy(statement = text)) } }, { evidencePicker.launch(arrayOf("*/*")) },
                    // The one send button reports the problem (a reason chosen) or, on the evidence form, sends the evidence.
                    { if (vm.state.value.problem?.evidence == true) ref(10)() else ref(9)() })
                OrderDetailScreen(ui, OrderDetailActions(back, vm::onAction, ref(17), ref(18), vm::onPinChange, ref(19), ref(20), vm::onDraft, ref(6), ref(7),
                    { (third as Function0<*>)(); ref(8)() }, problem, ref(12), vm::onReviewRating, vm::onReviewText, ref(13), ref(14), vm::onDeliverChoose, ref(15), ref(16)))
            }
            4 -> {
                val vm = viewModel(key = "listing-$id") { ListingViewModel(first as PhoneMarket, second as PhoneOrders?, third as AppSession?, id) }
                val ui by vm.detail.collectAsState()
                val report by vm.report.collectAsState()
                val order by vm.order.collectAsState()
                val ask by vm.ask.collectAsState()
                val opened by vm.opened.collectAsState()
                // A placed order or a started question opens the order's page once; back returns to the listing.
                LaunchedEffect(opened) { opened?.let { vm.opened.value = null; nav.navigate("services/order/$it") } }
                fun ref(n: Int) = { ScanRouteAction(0, vm, ListingViewModel::class.java, "on$n", "()V", 0, n.toByte())(); Unit }
                ListingDetailScreen(ui, report, ListingDetailActions(back, ref(2), vm::onReason, vm::onNote, ref(3), ref(4), vm::onOrder,
                    { vm.listing?.video?.let { nav.navigate("services/video/" + it.sha) } }, vm::onOrderConfirm, vm::onOrderDismiss, vm::onPinChange, vm::onPinConfirm,
                    vm::onAsk, vm::onAskText, vm::onAskSend, vm::onAskDismiss, { ui?.let { nav.navigate("services/provider/" + it.shopId) } }, { nav.navigate("services/edit/$id") }),
                    enabled = second != null, order = order, ask = ask)
            }
            5 -> {
                val messenger = first as Messenger
                val session = second as AppSession
                val keys = (third as Function0<*>)() as KeyringPhoneKeys? ?: return
                val context = LocalContext.current.applicationContext
                val vm = viewModel { SpiritRecoveryViewModel(messenger, keys, SpiritModeRuntime.sessions, { nav.navigate("pin/change") }, { SpiritModeRuntime.pinEpoch.spiritPinKey() as? ByteArray },
                    biometricProblem(context) as () -> String, { nav.navigate("privacy/spirit-mode/setup") },
                    RecoveryPasswordGuard(File(context.noBackupFilesDir, "spirit-recovery.guard")) { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1).takeIf { it >= 0 } }) }
                val ui by vm.state.collectAsState()
                fun ref(n: Int) = { VariantRoutesAction(0, vm, SpiritRecoveryViewModel::class.java, "on$n", "()V", 0, n.toByte())(); Unit }
                SpiritRecoveryScreen(ui, SpiritRecoveryActions(back, ref(2), { pin -> vm.state.update { it.copy(pin = pin, error = null) } }, ref(3),
                    { password -> vm.state.update { it.copy(password = password, error = null) } }, vm::onPasswordConfirm, { vm.state.update { it.copy(confirmingAgain = true) } }, back,
                    { vm.state.update { it.copy(confirmingAgain = false) }; ref(6)() }, { vm.state.update { it.copy(confirmingAgain = false) } }))
            }
            6 -> {
                val host = second as FeatureHost
                val vm = viewModel { WalletViewModel(Trace.getFull(host)!!.activeWallet!!) }
                val ui by vm.state.collectAsState()
                fun ref(n: Int) = { RouteAction(0, vm, WalletViewModel::class.java, "on$n", "()V", 0, n.toByte())(); Unit }
                WalletHomeScreen(ui, WalletActions(ref(0), ref(1), ref(2), ref(3), { nav.navigate("wallet/buy") }, { nav.navigate("wallet/redeem") }, 0.toByte()),
                    { tab -> host.onTab(SpiritTab.entries[tab]) }, selectedTab = SpiritTab.Wallet.ordinal, badgeCount = 0)
            }
            else -> {
                val host = first as FeatureHost
                val context = LocalContext.current.applicationContext
                val onLeavingApp = third as Function0<*>
                val vm = viewModel { BuyViewModel(Trace.getFull(host)!!.activeWallet!!, second as AppSession, { url -> onLeavingApp(); context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }) }
                val ui by vm.state.collectAsState()
                // Opening the screen loads the operator's purchase settings and picks up a purchase still open.
                LaunchedEffect(vm) { vm.resume() }
                // Coming back from the checkout page checks the payment again.
                val returned by host.walletReturn.collectAsState()
                LaunchedEffect(returned) { if (returned) { host.onWalletReturnHandled(); RouteAction(0, vm, BuyViewModel::class.java, "onReturned", "onReturned()V", 0, 8)() } }
                BuyCreditScreen(ui, BuyActions(back, { pin -> vm.state.update { it.copy(pin = pin) } }, { RouteAction(0, vm, BuyViewModel::class.java, "onPinConfirm", "onPinConfirm()V", 0, 6)() },
                    { RouteAction(0, vm, BuyViewModel::class.java, "onPinDismiss", "onPinDismiss()V", 0, 7)() },
                    { amount -> vm.state.update { it.copy(amount = amount, error = null) } }, { RouteAction(0, vm, BuyViewModel::class.java, "onContinue", "onContinue()V", 0, 5)() },
                    { RouteAction(0, vm, BuyViewModel::class.java, "onOpenPage", "onOpenPage()V", 0, 9)() }, back,
                    vm::onReturnedSlow, back))
            }
        }
    }

    /** Why strong biometrics can't be used on this phone, or null when they can. */
    private fun biometricProblem(context: android.content.Context): () -> String? = {
        when (BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> null
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "Add a fingerprint or face in Settings first."
            else -> "This phone can't use strong biometrics."
        }
    }
}
