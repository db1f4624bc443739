/*
 * Route content shared by eight destinations that need only a messenger and a controller; [id]
 * picks the screen: delivery diagnostics 0, backup check 1, my QR 2, requests 3, contacts 4, a
 * chat's privacy summary 5, a chat's Spirit Mode request 6 and call diagnostics 7. Each branch gets
 * its view model from the destination's store owner, collects its state and hands the screen
 * callbacks built from the shared navigation and action dispatchers.
 */
package app.spirit.messenger.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.callStats
import app.spirit.messenger.data.deliveryDiagnostics
import app.spirit.messenger.data.resetCallStats
import app.spirit.messenger.data.resetDeliveryDiagnostics
import app.spirit.messenger.variant.RouteAction
import app.spirit.messenger.variant.VariantRouteHandler
import app.spirit.messenger.variant.VariantRoutesAction
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.screens.contacts.ContactsScreen
import app.spirit.ui.screens.contacts.MyQrScreen
import app.spirit.ui.screens.contacts.RequestsScreen
import app.spirit.ui.screens.conversation.DeliveryDiagnosticsScreen
import app.spirit.ui.screens.conversation.DeliveryDiagnosticsUi
import app.spirit.ui.screens.onboarding.BackupCheckScreen
import app.spirit.ui.screens.spiritmode.ChatPrivacyActions
import app.spirit.ui.screens.spiritmode.ChatPrivacyScreen
import app.spirit.ui.screens.spiritmode.SpiritReceivedActions
import app.spirit.ui.screens.spiritmode.SpiritRequestActions
import app.spirit.ui.screens.spiritmode.SpiritRequestReceivedScreen
import app.spirit.ui.screens.spiritmode.SpiritRequestScreen
import androidx.compose.material3.Switch
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpiritAppLambda12(
    val messenger: Messenger,
    val navController: NavHostController,
    val id: Int,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    /** p2 is the back-stack entry; the composer (p3) is the ambient one this content draws into. */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        content(p2 as NavBackStackEntry)
        return Unit
    }

    @Composable private fun content(entry: NavBackStackEntry) {
        val back = SpiritAppLambda43(navController, 0.toByte())
        val contactId = entry.arguments?.getString("id")
        when (id) {
            0 -> {
                val context = LocalContext.current.applicationContext
                val vm = viewModel { DeliveryDiagnosticsViewModel({ messenger.deliveryDiagnostics() }, { messenger.resetDeliveryDiagnostics() }, { backgroundCounts(context) }, { resetBackground(context) }) }
                val ui by vm.state.collectAsState()
                DeliveryDiagnosticsScreen(ui, { back() }, { SpiritAppActionRef(0, vm, DeliveryDiagnosticsViewModel::class.java, "onRetry", "onRetry()V", 0, 0)() }, { copy(context, ui) }) {
                    SpiritSecondaryButton("Reset counters", { vm.scope.launch { vm.reset(); vm.resetBackground(); vm.refresh() } })
                }
            }
            1 -> {
                val context = LocalContext.current.applicationContext
                val vm = viewModel { BackupCheckViewModel(messenger, RecoveryPasswordGuard(File(context.noBackupFilesDir, "backup-check.guard")) { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1).takeIf { it >= 0 } }) }
                val ui by vm.state.collectAsState()
                BackupCheckScreen(ui, { SpiritAppCallback(1, vm, BackupCheckViewModel::class.java, "onTyped", "onTyped(Ljava/lang/String;)V", 0, 20)(it) }, { SpiritAppActionRef(0, vm, BackupCheckViewModel::class.java, "onConfirm", "onConfirm()V", 0, 18)() }, { navController.navigate("backup/new") }, { navController.navigate("backup/new") }, { back() })
            }
            2 -> {
                val vm = viewModel { SpiritAppLambda38(messenger, 4.toByte())(this) as MyQrViewModel }
                val ui by vm.state.collectAsState()
                MyQrScreen(ui, { back() }, { SpiritAppActionRef(0, vm, MyQrViewModel::class.java, "onRetry", "onRetry()V", 0, 19)() })
            }
            3 -> {
                val vm = viewModel { SpiritAppLambda38(messenger, 1.toByte())(this) as RequestsViewModel }
                val ui by vm.state.collectAsState()
                fun ref(n: Int) = { SpiritAppActionRef(0, vm, RequestsViewModel::class.java, "on$n", "()V", 0, n.toByte())(); Unit }
                // An answered request leaves the list: the list is read again after the answer, and a failed one shows its message.
                fun act(kind: Int) = { requestId: String -> vm.act(requestId) { vm.act(RequestsRetryAction(vm, requestId, kind)) } }
                RequestsScreen(ui, act(1), act(3), act(4), { requestId -> vm.state.update { it.copy(confirmingSpam = requestId) } }, ref(28),
                    onOpenChat = { SpiritAppLambda4(navController, 8.toByte())(it) }, onBack = { back() }, onConfirmDeclineAll = ref(29), onCancelDeclineAll = ref(25),
                    onSetMuted = { on -> vm.state.update { it.copy(muted = on) } }, onConfirmSpam = ref(26), onCancelSpam = ref(27))
                vm.error.collectAsState().value?.message?.let { SpiritNotice(it, Modifier.padding(16.dp), tone = SpiritNoticeTone.Caution) }
            }
            4 -> {
                val vm = viewModel { SpiritAppLambda38(messenger, 2.toByte())(this) as ContactsViewModel }
                val ui by vm.state.collectAsState()
                ContactsScreen(ui, { SpiritAppLambda4(navController, 10.toByte())(it) }, { SpiritAppLambda103(navController, 9.toByte())() }, { SpiritAppLambda103(navController, 22.toByte())() },
                    { SpiritAppLambda4(navController, 0.toByte())(it) }, onScanQr = { SpiritAppLambda103(navController, 17.toByte())() })
            }
            5 -> {
                val vm = viewModel { SpiritAppLambda101(messenger, contactId, 3.toByte())(this) as ChatPrivacyViewModel }
                val ui by vm.state.collectAsState()
                ChatPrivacyScreen(ui, ChatPrivacyActions({ back() }, { navController.navigate("contact/$contactId/settings") }, { navController.navigate("chat/$contactId/spirit") },
                    { navController.navigate("contact/$contactId") }, { navController.navigate("privacy/protected-media") }))
            }
            6 -> {
                val vm = viewModel { SpiritAppLambda101(messenger, contactId, 2.toByte())(this) as SpiritRequestViewModel }
                val page by vm.state.collectAsState()
                fun ref(n: Int) = { VariantRoutesAction(0, vm, SpiritRequestViewModel::class.java, "on$n", "()V", 0, n.toByte())(); Unit }
                val received = page.received
                val request = page.request
                if (received != null) {
                    @Suppress("UNCHECKED_CAST")
                    SpiritRequestReceivedScreen(received, SpiritReceivedActions({ back() }, { vm.run(ProfileViewModelRequestSpiritMode(vm, true, null) as suspend () -> Unit) },
                        { vm.run(ProfileViewModelRequestSpiritMode(vm, false, null) as suspend () -> Unit) }))
                } else if (request != null) {
                    SpiritRequestScreen(request, SpiritRequestActions({ back() }, ref(10), ref(11), ref(12), { navController.navigate("privacy/spirit-mode/setup") }, { navController.navigate("backup/enable") }))
                }
            }
            else -> {
                val context = LocalContext.current.applicationContext
                val prefs = context.getSharedPreferences("spirit_calls", 0)
                val vm = viewModel { CallDiagnosticsViewModel({ messenger.callStats() }, { messenger.resetCallStats() }, { prefs.getBoolean("tuned", false) }, { SpiritAppLambda108(context, 3.toByte())(it) }) }
                val ui by vm.state.collectAsState()
                val tuned by vm.tunedOn.collectAsState()
                DeliveryDiagnosticsScreen(ui, { back() }, { vm.scope.launch { vm.refresh() } }, { copy(context, ui) }, title = "Call diagnostics") {
                    SpiritListRow("Tuned call setup", trailing = { Switch(tuned, { VariantRouteHandler(1, vm, CallDiagnosticsViewModel::class.java, "onTuned", "onTuned(Z)V", 0, 27)(it) }) })
                    SpiritSecondaryButton("Echo test", { RouteAction(0, vm, CallDiagnosticsViewModel::class.java, "runEchoTest", "runEchoTest()V", 0, 15)() })
                    SpiritSecondaryButton("Signalling check", { RouteAction(0, vm, CallDiagnosticsViewModel::class.java, "runSignalingProbe", "runSignalingProbe()V", 0, 16)() })
                }
            }
        }
    }

    /** The background-check health counters the wakeup and stay-connected checks keep. */
    private fun backgroundCounts(context: Context): BackgroundCounts {
        val prefs = context.getSharedPreferences("spirit.notify", Context.MODE_PRIVATE)
        return BackgroundCounts(prefs.getLong("checks", 0), prefs.getLong("notified", 0), prefs.getLong("last_check_at", 0), prefs.getLong("last_notified_at", 0), prefs.getString("last_check_outcome", null))
    }

    private fun resetBackground(context: Context) {
        context.getSharedPreferences("spirit.notify", Context.MODE_PRIVATE).edit()
            .remove("checks").remove("notified").remove("last_check_at").remove("last_notified_at").remove("last_check_outcome").apply()
    }

    /** Copies the shown report, one "label: value" line per row under each section title. */
    private fun copy(context: Context, ui: DeliveryDiagnosticsUi) {
        val text = ui.sections.joinToString("\n\n") { section -> section.title + "\n" + section.rows.joinToString("\n") { (it as Pair<*, *>).let { (k, v) -> "$k: $v" } } }
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("diagnostics", text))
    }
}
