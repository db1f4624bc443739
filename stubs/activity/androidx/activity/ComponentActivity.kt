// Stand-in for AndroidX Activity (androidx.activity): an Activity that is a lifecycle owner (the real
// LifecycleRegistry, moved by the activity's own callbacks) and a view-model store owner, hosts the
// Compose stand-in set by setContent, routes the system back to the composition's back handlers, and
// dispatches activity results and permission answers to registered launchers.
package androidx.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.ComposeHost
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class ComponentActivity : android.app.Activity(), LifecycleOwner, ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore = ViewModelStore()

    /** The composition setContent runs (the start reads the screen through it). */
    var composeHost: ComposeHost? = null
        internal set

    private class Pending(val contract: ActivityResultContract<Any?, Any?>, val callback: ActivityResultCallback<Any?>)
    private val pending = HashMap<Int, Pending>()
    private var nextRequest = 0x100

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE) }
    override fun onStart() { super.onStart(); registry.handleLifecycleEvent(Lifecycle.Event.ON_START) }
    override fun onResume() { super.onResume(); registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
    override fun onPause() { registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); super.onPause() }
    override fun onStop() { registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); super.onStop() }
    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        composeHost?.dispose()
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (composeHost?.back() != true) @Suppress("DEPRECATION") super.onBackPressed()
    }

    fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>): ActivityResultLauncher<I> =
        object : ActivityResultLauncher<I>() {
            override fun launch(input: I) = launchForResult(contract, input, callback)
        }

    /** Starts [contract] for [input]; [callback] gets the parsed result. */
    internal fun <I, O> launchForResult(contract: ActivityResultContract<I, O>, input: I, callback: ActivityResultCallback<O>) {
        contract.getSynchronousResult(this, input)?.let { callback.onActivityResult(it.value); return }
        val code = nextRequest++
        @Suppress("UNCHECKED_CAST")
        pending[code] = Pending(contract as ActivityResultContract<Any?, Any?>, callback as ActivityResultCallback<Any?>)
        // A permission contract's intent (or one a wrapping contract hands on) asks the system for permissions.
        val intent = contract.createIntent(this, input)
        if (intent.action == ActivityResultContracts.ACTION_REQUEST_PERMISSIONS) requestPermissions(intent.getStringArrayExtra("permissions")!!, code)
        else @Suppress("DEPRECATION") startActivityForResult(intent, code)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        val p = pending.remove(requestCode) ?: return super.onActivityResult(requestCode, resultCode, data)
        p.callback.onActivityResult(p.contract.parseResult(resultCode, data))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val p = pending.remove(requestCode) ?: return super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        p.callback.onActivityResult(p.contract.parseResult(RESULT_OK, Intent().putExtra("permissions", permissions).putExtra("grants", grantResults)))
    }
}

/** A system bar look: the scrim colour drawn behind the bar. */
class SystemBarStyle private constructor(val scrim: Int, val darkScrim: Int) {
    companion object {
        @JvmStatic fun dark(scrim: Int) = SystemBarStyle(scrim, scrim)
        @JvmStatic fun light(scrim: Int, darkScrim: Int) = SystemBarStyle(scrim, darkScrim)
        @JvmStatic fun auto(lightScrim: Int, darkScrim: Int) = SystemBarStyle(lightScrim, darkScrim)
    }
}

/** Lays the window out behind the system bars, with the given bar colours. */
fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT), navigationBarStyle: SystemBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)) {
    window.setDecorFitsSystemWindows(false)
    @Suppress("DEPRECATION") run {
        window.statusBarColor = statusBarStyle.scrim
        window.navigationBarColor = navigationBarStyle.scrim
    }
}
