/*
 * The QR scanner route in the compiler-output calling style (composer and changed flags, which
 * the body leaves to the ambient composer): asks for the camera, shows the preview and hands each
 * scanned code to the scan view model, whose state says how the scan ended.
 */
package app.spirit.messenger.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import app.spirit.ui.screens.contacts.ScanQrScreen
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.Options

@Suppress("UNUSED_PARAMETER")
internal fun Options.Companion.ScanRoute(vm: ScanViewModel, onBack: () -> Unit, onDone: () -> Unit, composer: Composer, changed: Int) {
    val context = LocalContext.current
    val ui = vm.state.collectAsState().value
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { vm.onCameraPermission(it) }
    LaunchedEffect(Unit) { vm.onCameraPermission(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    ScanQrScreen(ui, { QrCameraPreview { raw -> vm.viewModelScope.launch { vm.scanned(raw) } } }, { permission.launch(Manifest.permission.CAMERA) },
        onBack, onDone,
        onScanAgain = { vm.state.update { it.copy(busy = false, message = null, finished = false) } })
}
