// Stand-in for AndroidX Activity Compose (androidx.activity.compose): setContent runs the composition
// on the Compose stand-in's host, its effects and recompositions posted to the main looper; BackHandler
// registers a handler for the system back; launchers start activity results from a composable.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeHost
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

private class MainLooperDispatcher(val handler: Handler) : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) { handler.post(block) }
}

fun ComponentActivity.setContent(parent: Any? = null, content: @Composable () -> Unit) {
    val host = composeHost ?: Handler(Looper.getMainLooper()).let { h -> ComposeHost(MainLooperDispatcher(h)) { h.post(it) } }
    composeHost = host
    host.provide(LocalContext provides this, LocalLifecycleOwner provides this, LocalViewModelStoreOwner provides this)
    host.setContent(content)
}

/** Handles the system back while [enabled]; the handler composed last wins. */
@Composable fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    if (enabled) Composer.current.host.backHandlers.add(onBack)
}

class ManagedActivityResultLauncher<I, O> internal constructor(private val activity: ComponentActivity?) : ActivityResultLauncher<I>() {
    internal var contract: ActivityResultContract<I, O>? = null
    internal var onResult: (O) -> Unit = {}
    override fun launch(input: I) {
        val a = activity ?: error("Launching an activity result needs a ComponentActivity as LocalContext")
        a.launchForResult(contract!!, input) { onResult(it) }
    }
}

@Composable fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as? ComponentActivity
    return remember { ManagedActivityResultLauncher<I, O>(activity) }.also { it.contract = contract; it.onResult = onResult }
}
