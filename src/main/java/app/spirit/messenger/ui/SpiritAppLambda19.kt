/*
 * Route content for the QR scanner (0), the QR safety-number check of one contact (1) and turning
 * backup on (2, the three-argument constructor). The scanner branches share ScanViewModel, built
 * without a contact for adding one and with the route's id for verifying; the backup branch shows
 * the backup password page over EnableBackupViewModel and leaves when it is done (or hands over to
 * the new-backup flow where Spirit Mode's recovery must move to the new password).
 */
package app.spirit.messenger.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.variant.VariantRoutesAction
import app.spirit.ui.screens.contacts.ScanQrScreen
import app.spirit.ui.screens.onboarding.BackupPasswordScreen
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpiritAppLambda19(
    val messenger: Messenger,
    val onLock: Function0<*>,
    val navController: NavHostController,
    val id: Int,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    /** Backup constructor: the keys provider comes first and no id is given. */
    constructor(onBack: Function0<*>, navController: NavHostController, messenger: Messenger) : this(messenger, onBack, navController, 2)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        content(p2 as NavBackStackEntry)
        return Unit
    }

    @Composable private fun content(entry: NavBackStackEntry) {
        if (id == 2) return enableBackup()
        val context = LocalContext.current
        val vm = if (id == 0) viewModel { SpiritAppLambda38(messenger, 3.toByte())(this) as ScanViewModel }
            else viewModel { SpiritAppLambda101(entry.arguments?.getString("id"), messenger, 1.toByte())(this) as ScanViewModel }
        val ui by vm.state.collectAsState()
        val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { vm.onCameraPermission(it) }
        // Asking for the camera leaves the app for the system dialog, so the lock's grace runs first.
        LaunchedEffect(Unit) { vm.onCameraPermission(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
        ScanQrScreen(ui, { QrCameraPreview { raw -> vm.viewModelScope.launch { vm.scanned(raw) } } }, { onLock(); permission.launch(Manifest.permission.CAMERA) },
            { navController.popBackStack() }, { navController.popBackStack() },
            onScanAgain = { vm.state.update { it.copy(busy = false, message = null, finished = false) } })
    }

    @Composable private fun enableBackup() {
        val vm = viewModel { SpiritAppLambda38(messenger, 0.toByte())(this) as EnableBackupViewModel }
        val ui by vm.state.collectAsState()
        val done by vm.done.collectAsState()
        LaunchedEffect(done) { if (done) navController.popBackStack() }
        // With Spirit Mode's recovery on this phone, turning backup on is the new-backup flow, which moves it to the new password.
        LaunchedEffect(Unit) {
            if (withContext(Dispatchers.IO) { runCatching { (onLock() as KeyringPhoneKeys).recoveryExists() }.getOrDefault(false) })
                navController.navigate("backup/new", PinChooserLambda0(29.toByte()) as NavOptionsBuilder.() -> Unit)
        }
        fun action(id: Int) = { VariantRoutesAction(0, vm, EnableBackupViewModel::class.java, "action$id", "()V", 0, id.toByte())(); Unit }
        BackupPasswordScreen(
            ui,
            onCurrentChange = { SpiritAppCallback(1, vm, EnableBackupViewModel::class.java, "onCurrent", "onCurrent(Ljava/lang/String;)V", 0, 12)(it) },
            onPasswordChange = { SpiritAppCallback(1, vm, EnableBackupViewModel::class.java, "onPassword", "onPassword(Ljava/lang/String;)V", 0, 23)(it) },
            onForgotClick = {},
            onContinue = { SpiritAppActionRef(0, vm, EnableBackupViewModel::class.java, "onContinue", "onContinue()V", 0, 13)() },
            onSkip = action(15),
            onBack = { navController.popBackStack() },
            onCancel = action(17),
            onConfirmChange = vm::onConfirm,
            onSavedChange = { SpiritAppCallback(1, vm, EnableBackupViewModel::class.java, "onSaved", "onSaved(Z)V", 0, 22)(it) },
            onDoneClick = action(16),
            onRetry = { SpiritAppActionRef(0, vm, EnableBackupViewModel::class.java, "onPinConfirm", "onPinConfirm()V", 0, 11)() },
            onWaitChange = {},
            onClose = { SpiritAppActionRef(0, vm, EnableBackupViewModel::class.java, "onPinDismiss", "onPinDismiss()V", 0, 12)() },
        )
    }
}
