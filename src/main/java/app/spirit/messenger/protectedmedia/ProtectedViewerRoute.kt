/*
 * The viewer route of an ordinary protected gallery item, in the compiler-output calling style
 * (composer and changed flags, the body using the ambient composer). It runs one
 * ProtectedViewerController per item: the camera intro until protected viewing was accepted and
 * the camera allowed, then the checking, visible, concealed and ended phases the controller
 * publishes. The controller pauses and resumes with the screen, overlay windows are hidden while
 * the route is up (Android 12 and later), and leaving closes the attempt before onClose runs. A
 * saveable copy goes to a document the person picks, and the bytes are wiped afterwards.
 */
package app.spirit.messenger.protectedmedia

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.spirit.messenger.data.ProtectedSource
import app.spirit.messenger.ui.ChatRouteLifecycleObserver
import app.spirit.presence.CameraPresenceDetector
import app.spirit.ui.components.SpiritButton
import app.spirit.ui.components.SpiritButtonVariant
import app.spirit.ui.screens.conversation.ProtectedPhase
import app.spirit.ui.screens.spiritmode.SpiritCameraIntroScreen
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style
import kotlinx.coroutines.CoroutineScope

@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
fun ProtectedViewerRoute(
    source: ProtectedSource,
    contactId: String,
    messageId: String,
    scope: CoroutineScope,
    onExternalActivity: Function0<*>,
    onClose: Function0<*>,
    composer: Composer,
    changed: Int,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val preferences = remember { context.getSharedPreferences("spirit_camera", Context.MODE_PRIVATE) }
    val controller = remember(contactId, messageId) {
        ProtectedViewerController(
            source, contactId, messageId,
            CameraPresenceDetector(context, owner, ProtectedMediaConfig.DEFAULT.framesPerSecond),
            scope,
            { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() },
            { preferences.getBoolean("intro_seen", false) },
            { preferences.edit().putBoolean("intro_seen", true).apply() },
        )
    }
    val close = remember(controller, onClose) { { controller.close(); (onClose as () -> Unit)() } }
    val busy = remember { mutableStateOf(false) }
    val ui = controller.state.collectAsState().value
    val image = controller.image.collectAsState().value
    val saveRequest = controller.saveRequest.collectAsState().value
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val content = controller.saveRequest.value
        if (uri != null && content != null) {
            runCatching { context.contentResolver.openOutputStream(uri)?.use { it.write(content.bytes) } ?: error("No output stream") }
                .onFailure { Toast.makeText(context, "Couldn't save it.", Toast.LENGTH_SHORT).show() }
        }
        content?.wipe()
        controller.saveRequest.value = null
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        busy.value = false
        if (granted) controller.start()
    }
    LaunchedEffect(controller) { controller.open() }
    LaunchedEffect(saveRequest) {
        if (saveRequest != null) {
            (onExternalActivity as () -> Unit)()
            saveLauncher.launch(saveRequest.name ?: "")
        }
    }
    DisposableEffect(owner, controller) {
        val observer = ChatRouteLifecycleObserver(controller, 4)
        owner.lifecycle.addObserver(observer)
        val window = (context as? ComponentActivity)?.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) window?.setHideOverlayWindows(true)
        onDispose {
            owner.lifecycle.removeObserver(observer)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) window?.setHideOverlayWindows(false)
            controller.close()
        }
    }
    BackHandler(onBack = close)
    if (ui.phase == ProtectedPhase.Intro) {
        SpiritCameraIntroScreen({
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                controller.start()
            } else {
                busy.value = true
                (onExternalActivity as () -> Unit)()
                permission.launch(Manifest.permission.CAMERA)
            }
        }, close, busy = busy.value)
        return
    }
    Box(Modifier.fillMaxSize().background(SpiritColors.viewerBackground)) {
        // The photo is composed only while the controller shows it; any other phase draws the
        // controller's title and line instead.
        if (ui.phase == ProtectedPhase.Visible && image != null) {
            Image(image, "Protected photo", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        Column(Modifier.padding(24.dp)) {
            if (ui.phase != ProtectedPhase.Visible) {
                BasicText(ui.title, style = SpiritTypeScale.title.style(SpiritColors.surfaceWhite))
                BasicText(ui.body, style = SpiritTypeScale.body.style(SpiritColors.surfaceWhite))
            }
            if (ui.canSave) SpiritButton("Save", controller::saveProtected, variant = SpiritButtonVariant.Secondary)
            SpiritButton("Close", close, variant = SpiritButtonVariant.Secondary)
        }
    }
}
