/*
 * Bundles many capturing lambdas behind one Function1. first and second are fixed at construction,
 * p1 arrives with each call, and classId chooses the body. The bodies cover PIN-setup resets,
 * merging routes into peek boxes, protected video and content saving, image and file picks,
 * lifecycle hookups, view-model factories, navigation, a settings write, opening links and the
 * conversation list layout. The secondary constructors fix classId to 15, 13 or 10 and reorder
 * their arguments into first and second. Every cast is unchecked, so matching classId to the
 * capture types is the caller's job, and ids outside 0..28 build the conversation list.
 */
package app.spirit.messenger.ui

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.text.TextUtils
import android.view.SurfaceView
import android.widget.Toast

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavHostController
import androidx.tracing.Trace

import app.spirit.identity.UpdateManifest
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.AttachmentContent
import app.spirit.messenger.data.EvidenceFile
import app.spirit.messenger.data.Messenger
import app.spirit.identity.OrderView
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.PhoneWallet
import app.spirit.messenger.data.ShopInfo
import app.spirit.messenger.data.reportDemandSearch
import app.spirit.messenger.data.VoicePlayer
import app.spirit.messenger.data.VoiceRecorder
import app.spirit.messenger.notify.PeekBox
import app.spirit.messenger.notify.WakeupClient.Route
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
import app.spirit.messenger.protectedmedia.ProtectedVideoSurfaceCallback
import app.spirit.messenger.protectedmedia.ProtectedViewerController
import app.spirit.messenger.spiritmode.SpiritChatDriver
import app.spirit.messenger.update.Updater
import app.spirit.messenger.variant.FeatureHost
import app.spirit.messenger.variant.VariantPublicProfiles
import app.spirit.ui.screens.conversation.ConversationActions
import app.spirit.ui.screens.conversation.ConversationRow
import app.spirit.ui.screens.conversation.ConversationUiState
import app.spirit.ui.screens.conversation.HistoryRequestCard
import app.spirit.ui.screens.conversation.PrivacyRequestCard
import app.spirit.ui.screens.conversation.PrivacyWaiting
import app.spirit.ui.screens.conversation.SessionPendingNotice
import app.spirit.ui.screens.conversation.SpiritRequestCard
import app.spirit.ui.screens.conversation.conversationListEnd
import app.spirit.ui.screens.conversation.conversationListStart
import app.spirit.ui.screens.conversation.key
import app.spirit.ui.screens.onboarding.PinPurpose
import app.spirit.ui.screens.onboarding.PinSetupUiState
import app.spirit.ui.screens.services.OrderList
import app.spirit.ui.screens.services.ServicesHomeState
import app.spirit.ui.screens.spiritmode.SpiritModeSettingsUi
import app.spirit.ui.screens.spiritmode.SpiritScope
import app.spirit.ui.theme.SpiritColors

import com.google.zxing.Result

import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.text.read

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import okhttp3.Request
import androidx.tracing.getFull

// One class for several capturing lambdas; classId picks which one runs,
// first and second hold the captured values.
class PinChooserLambda6(val first: Any?,
        val second: Any?,
        val classId: Byte): Function1<Any?, Any?> {

    /**
     * context goes in first and name in second, as branch 15 reads them.
     */
    constructor(context: Context, name: String) : this(context, name, 15)

    /**
     * The animated scope is not kept: first gets the model and second the context, as branch 13
     * expects.
     */
    constructor(animatedScope: AnimatedContentScope, model: OrderDetailViewModel,
            context: Context) : this(model, context, 13)

    /**
     * The animated scope is dropped here too, leaving model and context for branch 10.
     */
    internal constructor(model: GalleryViewerViewModel, animatedScope: AnimatedContentScope,
            context: Context) : this(model, context, 10)

    /**
     * Casts such as HashMap<String, Route> can't be checked at runtime, hence the suppression.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0.toByte() -> {
                val purpose = first as PinPurpose
                val message = second as String
                val state = p1 as PinSetupUiState
                // Builds a fresh state instead of copying p1, so only wipeAfterTen carries over.
                // Change starts at step 0 and every other purpose at step 1, and message becomes
                // the shown error.
                return PinSetupUiState(purpose = purpose, stage = if (purpose == PinPurpose.Change) 0 else 1,
                        error = message, wipeAfterTen = state.wipeAfterTen)
            }

            1.toByte() -> {
                val routes = first as HashMap<String, Route>
                val known = second as Set<String>
                val boxes = p1 as List<PeekBox>
                // A box whose mailbox has an entry in routes takes that routeId and routeSecret. A
                // box without one loses its route if its mailbox is not in known, and is otherwise
                // returned unchanged. For example, "a" in routes gets the new route, "b" only in
                // known keeps its old route, and "c" in neither ends with both fields null.
                return boxes.map {
                    val r: Route? = routes[it.mailboxId]
                    if (r != null) it.copy(routeId = r.routeId,
                            routeSecret = r.routeSecret) else { if (it.mailboxId !in known) it.copy(routeId = null,
                            routeSecret = null) else { it } }
                }
            }

            2.toByte() -> {
                val player = first as MediaPlayer
                val key = second as ByteArray
                val context = p1 as Context
                return SurfaceView(context).apply {
                    // setSecure stops the surface content from appearing in screenshots or on
                    // non-secure displays.
                    setSecure(true)
                    // Each new view gets its own flag, which is handed to the surface callback
                    // along with the player and key.
                    val ready = BooleanRef()
                    holder.addCallback(ProtectedVideoSurfaceCallback(ready, player, key))
                    contentDescription = "Protected video"
                }
            }

            3.toByte() -> {
                val controller = first as ProtectedV2ViewerController
                val context = second as Context
                // The slot holds the content waiting for a destination Uri.
                val pending: MutableStateFlow<AttachmentContent?> = controller.saveRequest
                pending.value?.let {
                    val uri = p1 as Uri?
                    if (uri != null) runCatching {
                        val out: java.io.OutputStream? = context.getContentResolver().openOutputStream(uri)
                        try {
                            out?.write(it.bytes)
                        } finally {
                            out?.close()
                        }
                    }.onFailure { Toast.makeText(context, "Couldn't save it.", Toast.LENGTH_SHORT).show() }
                }
                // wipe() runs and the slot is cleared whether or not anything was written, so a
                // later call finds nothing pending.
                pending.value?.wipe()
                pending.value = null
                return Unit
            }

            4.toByte() -> {
                // Performs the same save, wipe and clear sequence as branch 3.
                val controller = first as ProtectedViewerController
                val context = second as Context
                val pending: MutableStateFlow<AttachmentContent?> = controller.saveRequest
                pending.value?.let {
                    val uri = p1 as Uri?
                    if (uri != null) runCatching {
                        val out: java.io.OutputStream? = context.getContentResolver().openOutputStream(uri)
                        try {
                            out?.write(it.bytes)
                        } finally {
                            out?.close()
                        }
                    }.onFailure { Toast.makeText(context, "Couldn't save it.", Toast.LENGTH_SHORT).show() }
                }
                pending.value?.wipe()
                pending.value = null
                return Unit
            }

            5.toByte() -> {
                val vm = first as AvatarStudioViewModel
                val context = second as Context
                val source = p1 as Uri?
                source?.let {
                    // A null Uri does nothing; otherwise onImport runs in a coroutine on the view
                    // model's scope instead of being called directly here.
                    val load = AvatarStudioRoutePick(context, it, null, 0)
                    vm.scope.launch { vm.onImport(load) }
                }
                return Unit
            }

            6.toByte() -> {
                val driver = first as SpiritChatDriver?
                val owner = second as LifecycleOwner
                // A null driver skips the foreground call, but the observer is still added. The
                // returned ChatRouteOnDispose is built from the owner, the observer and the
                // driver.
                driver?.foreground(true)
                val observer = ChatRouteLifecycleObserver(driver, 0)
                owner.lifecycle.addObserver(observer)
                return ChatRouteOnDispose(owner, observer, driver)
            }

            7.toByte() -> {
                val recorder = first as VoiceRecorder
                val player = second as VoicePlayer
                val d = p1 as DisposableEffectScope
                // When the effect leaves composition, any recording is cancelled and playback
                // stopped.
                return d.onDispose {
                    recorder.cancel()
                    player.stop()
                }
            }

            8.toByte() -> {
                val mailbox = first as MutableState<String?>
                val inbound = second as MutableState<String?>
                val value = p1 as String
                // Keeps only digits, at most 64 of them, and clears inbound, so "12 34-56" becomes
                // "123456".
                mailbox.value = buildString {
                    for (ch in value) if (ch.isDigit()) append(ch)
                }.take(64)
                inbound.value = null
                return Unit
            }

            9.toByte() -> {
                val model = first as ConversationViewModel
                val recorder = second as VoiceRecorder
                val granted = p1 as Boolean
                // p1 is the permission result; when it is false, only the error text is set and
                // nothing is recorded.
                if (granted) {
                    startRecording(recorder, model)
                } else {
                    model.error.value = "Spirit needs the microphone to record a voice message."
                }
                return Unit
            }

            10.toByte() -> {
                val controller = first as GalleryViewerViewModel
                val context = second as Context
                // Performs the same save, wipe and clear sequence as branch 3.
                val pending: MutableStateFlow<AttachmentContent?> = controller.saveRequest
                pending.value?.let {
                    val uri = p1 as Uri?
                    if (uri != null) runCatching {
                        val out: java.io.OutputStream? = context.getContentResolver().openOutputStream(uri)
                        try {
                            out?.write(it.bytes)
                        } finally {
                            out?.close()
                        }
                    }.onFailure { Toast.makeText(context, "Couldn't save it.", Toast.LENGTH_SHORT).show() }
                }
                pending.value?.wipe()
                pending.value = null
                return Unit
            }

            11.toByte() -> {
                val vm = first as ProfilePictureViewModel
                val context = second as Context
                val source = p1 as Uri?
                source?.let {
                    // Unlike branch 5, onPicture is called directly rather than in a launched
                    // coroutine, and the pick is built with 1 instead of 0.
                    vm.onPicture(AvatarStudioRoutePick(context, it, null, 1))
                }
                return Unit
            }

            12.toByte() -> {
                val registry = first as LifecycleRegistry
                val player = second as MediaPlayer
                val scope = p1 as DisposableEffectScope
                // Here the observer and the dispose object take the effect scope and the player, a
                // different pairing from branch 6.
                val observer = ChatRouteLifecycleObserver(scope, player)
                registry.addObserver(observer)
                return ChatRouteOnDispose(registry, observer, scope, player)
            }

            13.toByte() -> {
                val vm = first as OrderDetailViewModel
                val s = vm.state
                val context = second as Context
                val source = p1 as Uri?
                if (source != null) {
                    // Any failure while reading becomes null and shows the size message. On
                    // success, the file joins pickedFiles, the name list is rebuilt from every
                    // picked file and any earlier failure is cleared. Because both updates go
                    // through problem?.copy, a null problem stays null.
                    val file: EvidenceFile? = runCatching { read(context, source) }.getOrNull()
                    if (file != null) {
                        vm.pickedFiles.add(file)
                        s.update { ui -> ui.copy(problem = ui.problem?.copy(files =
                                        vm.pickedFiles.map { it.name }, pickFail = null)) }
                    } else {
                        s.update { ui -> ui.copy(problem = ui.problem?.copy(pickFail =
                                        "That file couldn't be added. Files can be up to 5 MB.")) }
                    }
                }
                return Unit
            }

            14.toByte() -> {
                val phoneMarket = first as PhoneMarket
                val nav = second as NavHostController
                // navigateUp is passed as a bound function reference, so the view model gets only
                // the back action.
                return ShopSetupViewModel(phoneMarket, nav::navigateUp)
            }

            15.toByte() -> {
                val context = first as Context
                val name = second as String
                return OpenSourceLicenceDetailViewModel(name, OpenSourceLicencesLambda0(context, null, 1))
            }

            16.toByte() -> {
                val messenger = first as Messenger
                // Null while no gallery is active.
                val profiles = second as VariantPublicProfiles?
                return FindContactViewModel(messenger, profiles)
            }

            17.toByte() -> {
                val model = first as FindContactViewModel
                val profiles = second as VariantPublicProfiles
                val displayName = p1 as String
                // Does nothing while publicProfileId is null; otherwise it navigates to the
                // gallery view for pub-<id> with displayName as the last route segment.
                val id: String? = model.publicProfileId
                if (id != null) {
                    profiles.host.nav.navigate("gallery/view/pub-" + id + "/" + displayName)
                }
                return Unit
            }

            18.toByte() -> {
                val context = first as Context
                val wifiOnly = second as MutableState<Boolean>
                val only = p1 as Boolean
                // The UI state is updated first, then the choice is saved in the private
                // spirit_update preferences with apply(), which writes asynchronously.
                wifiOnly.value = only
                val editor = context.getApplicationContext().getSharedPreferences("spirit_update",
                        Context.MODE_PRIVATE).edit()
                editor.putBoolean("wifi_only", only).apply()
                return Unit
            }

            19.toByte() -> {
                val messenger = first as Messenger
                val session = second as AppSession
                return SignOutViewModel(messenger, session)
            }

            20.toByte() -> {
                val viewModel = first as SpiritPrivacyViewModel
                val scope: CoroutineScope = viewModel.scope
                val nav = second as NavHostController
                val s = p1 as SpiritScope
                // The settings are read once, so every branch below decides from the same
                // snapshot.
                val ui: SpiritModeSettingsUi = viewModel.settings.value
                // Scopes other than Off need Spirit mode to be set up first.
                return when (s) {
                    SpiritScope.Off -> {
                        // Choosing Off when Spirit mode isn't set up does nothing.
                        if (ui.setUp) scope.launch {
                            viewModel.turnOff(ui)
                        }
                        Unit
                    }

                    SpiritScope.Selected -> {
                        if (!ui.setUp) nav.navigate("privacy/spirit-mode/setup") else scope.launch {
                            viewModel.chooseSelectedScope()
                        }
                        Unit
                    }

                    SpiritScope.All -> {
                        if (!ui.setUp) nav.navigate("privacy/spirit-mode/setup") else scope.launch {
                            viewModel.chooseAllScope()
                        }
                        Unit
                    }
                }
            }

            21.toByte() -> {
                val result = first as Result
                val manifest = second as UpdateManifest
                return Updater.connection(result, manifest.file)
            }

            22.toByte() -> {
                val phoneMarket = first as PhoneMarket
                val host = second as FeatureHost
                // activeOrders is null whenever getFull returns null.
                return ServicesHomeViewModel(phoneMarket, Trace.getFull(host)?.activeOrders)
            }

            23.toByte() -> {
                val vm = first as ServicesHomeViewModel
                val onBack = second as NavHostController
                val query = p1 as String
                // The demand report uses the query held in state, while navigation uses p1. A
                // blank stored query is not reported, and the report runs on vm.scope while
                // navigation happens immediately.
                val q: String = (vm.state.value as ServicesHomeState).query
                if (q.isNotBlank()) vm.scope.launch {
                    vm.market.reportDemandSearch(q)
                }
                onBack.navigate("services/listing/" + query)
                return Unit
            }

            24.toByte() -> {
                val wallet = first as PhoneWallet
                val session = second as AppSession
                return RedeemViewModel(wallet, session)
            }

            25.toByte() -> {
                val phoneGallery = first as PhoneGallery
                val phoneMarket = second as PhoneMarket
                return ProfilePageViewModel(phoneGallery, phoneMarket)
            }

            26.toByte() -> {
                val phoneMarket = first as PhoneMarket
                val seller = second as ShopInfo
                return ProviderViewModel(phoneMarket, seller.id)
            }

            27.toByte() -> {
                // Opens the link in a Custom Tab in the app colours, falling back to any viewer.
                val onOpen = first as Function0<*>
                val context = second as Context
                val url = p1 as String
                // onOpen runs before any launch attempt, even if the link later fails to open.
                onOpen.invoke()
                val intent = Intent(Intent.ACTION_VIEW)
                intent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", false)
                intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0)
                intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", false)
                intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON", true)
                intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", true)
                val background = SpiritColors.backgroundMain
                // OR-ing in 0xFF000000 makes both colours fully opaque, so a half-transparent
                // 0x80112233 becomes 0xFF112233.
                val toolbarColor = background.toArgb() or 0xFF000000.toInt()
                val navigationBarColor = background.toArgb() or 0xFF000000.toInt()
                val colors = Bundle()
                colors.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor)
                colors.putInt("androidx.browser.customtabs.extra.NAVIGATION_BAR_COLOR", navigationBarColor)
                // A session extra, even one with a null binder, marks the intent as a Custom Tabs
                // request; it is added only when absent.
                if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
                    val session = Bundle()
                    session.putBinder("android.support.customtabs.extra.SESSION", null)
                    intent.putExtras(session)
                }
                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", false)
                intent.putExtras(Bundle())
                intent.putExtras(colors)
                intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 2)
                // The first adjusted default locale supplies an Accept-Language header unless one
                // is already present. With no locales, or an empty tag, no header is added.
                val locales = LocaleList.getAdjustedDefault()
                val language: String? = if (locales.size() > 0) locales.get(0)!!.toLanguageTag() else null
                if (!TextUtils.isEmpty(language)) {
                    val headers: Bundle = if (intent.hasExtra("com.android.browser.headers")) {
                        intent.getBundleExtra("com.android.browser.headers")!!
                    } else {
                        Bundle()
                    }
                    if (!headers.containsKey("Accept-Language")) {
                        headers.putString("Accept-Language", language)
                        intent.putExtra("com.android.browser.headers", headers)
                    }
                }
                val sdk = Build.VERSION.SDK_INT
                var options: ActivityOptions? = null
                // From API 34 the launch doesn't share the caller's identity. From API 36 touches
                // outside pass through unless the intent disables background interaction. That
                // extra is never set here, so the flag is true.
                if (sdk >= 34) {
                    options = ActivityOptions.makeBasic()
                    options.setShareIdentityEnabled(false)
                }
                if (sdk >= 36) {
                    if (options == null) {
                        options = ActivityOptions.makeBasic()
                    }
                    options!!.setAllowPassThroughOnTouchOutside(
                            !intent.getBooleanExtra("androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION",
                                    false))
                }
                val startOptions: Bundle? = options?.toBundle()
                // Setting the data inside runCatching means a parse or launch error, such as no
                // activity handling the styled intent, falls back to a plain VIEW intent for the
                // same URL.
                val opened = runCatching {
                    intent.setData(Uri.parse(url))
                    context.startActivity(intent, startOptions)
                }
                if (opened.isFailure) {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Throwable) {
                        // Nothing on the device can open the link.
                    }
                }
                return Unit
            }

            28.toByte() -> {
                val files = first as List<OrderView>
                val onOpenOrder = second as (String) -> Unit
                (p1 as LazyListScope).item {
                    OrderList(files, onOpenOrder)
                }
                return Unit
            }

            else -> {
                // Items appear in this order: the start item, a pending-session notice while the
                // session is not established, and one row per message keyed by message.key. After
                // them come the optional privacy request, Spirit request, privacy waiting and
                // history request cards, and finally the end item. Lazy lists throw on duplicate
                // keys, so message keys must be unique and must not equal the fixed card keys.
                val state = first as ConversationUiState
                val actions = second as ConversationActions
                val content = p1 as LazyListScope
                content.item(content = conversationListStart)
                if (!state.established) {
                    content.item {
                        SessionPendingNotice(state)
                    }
                }
                content.items(state.messages, key = { it.key }) { message ->
                    ConversationRow(message, actions)
                }
                val privacyRequest = state.privacyRequest
                if (privacyRequest != null) {
                    content.item(key = "privacy-request") {
                        PrivacyRequestCard(state, privacyRequest, actions)
                    }
                }
                // Shown only when spirit exists and theirRequestOn is non-null; that value is
                // passed to the card.
                state.spirit?.theirRequestOn?.let { wantOn ->
                    content.item(key = "spirit-request") {
                        SpiritRequestCard(state, actions, wantOn)
                    }
                }
                val privacyWaiting = state.privacyWaiting
                if (privacyWaiting != null) {
                    content.item(key = "privacy-waiting") {
                        PrivacyWaiting(state, privacyWaiting, actions)
                    }
                }
                if (state.historyRequest) {
                    content.item(key = "history-request") {
                        HistoryRequestCard(state, actions)
                    }
                }
                content.item(content = conversationListEnd)
                return Unit
            }
        }
    }
}
