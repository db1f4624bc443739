// Stand-in for AndroidX Lifecycle ViewModel Compose (androidx.lifecycle.viewmodel.compose): the store
// owner local and viewModel(), which gets or creates the view model in the owner's real ViewModelStore.
package androidx.lifecycle.viewmodel.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlin.reflect.KClass

object LocalViewModelStoreOwner {
    private val local = staticCompositionLocalOf<ViewModelStoreOwner?> { null }
    val current: ViewModelStoreOwner? @Composable get() = local.current
    /** current, as compiler-output code reads it. */
    fun getCurrent(composer: Composer): ViewModelStoreOwner? = composer.consume(local)
    infix fun provides(owner: ViewModelStoreOwner): ProvidedValue<ViewModelStoreOwner?> = local provides owner
}

private fun ViewModelStoreOwner.extras(): CreationExtras =
    (this as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty

/** The view model of [modelClass] (under [key]) in [viewModelStoreOwner], made by [factory] when absent. */
fun <VM : ViewModel> viewModel(modelClass: KClass<VM>, viewModelStoreOwner: ViewModelStoreOwner, key: String? = null, factory: ViewModelProvider.Factory? = null, extras: CreationExtras = viewModelStoreOwner.extras()): VM {
    val provider = if (factory != null) ViewModelProvider.create(viewModelStoreOwner.viewModelStore, factory, extras) else ViewModelProvider.create(viewModelStoreOwner)
    return if (key != null) provider[key, modelClass] else provider[modelClass]
}

@Composable inline fun <reified VM : ViewModel> viewModel(
    viewModelStoreOwner: ViewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" },
    key: String? = null,
    noinline initializer: CreationExtras.() -> VM,
): VM = viewModel(VM::class, viewModelStoreOwner, key, viewModelFactory { addInitializer(VM::class, initializer) })

/** The view model of type [VM] in [viewModelStoreOwner], made by [factory] when absent (the owner's default factory when null). */
@Composable inline fun <reified VM : ViewModel> viewModel(
    viewModelStoreOwner: ViewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" },
    key: String? = null,
    factory: ViewModelProvider.Factory? = null,
): VM = viewModel(VM::class, viewModelStoreOwner, key, factory)

/** viewModel under its part-class name, as compiler-output code calls it. */
object ViewModelKt__ViewModelKt {
    @JvmStatic fun <VM : ViewModel> viewModel(modelClass: KClass<VM>, viewModelStoreOwner: ViewModelStoreOwner, key: String?, factory: ViewModelProvider.Factory?, extras: CreationExtras, composer: Composer): VM =
        androidx.lifecycle.viewmodel.compose.viewModel(modelClass, viewModelStoreOwner, key, factory, extras)
}

/** The owner's default creation extras, under the facade name compiler-output code calls it by. */
object ViewModelKt {
    @JvmStatic fun getViewModelCreationExtras(viewModelStoreOwner: ViewModelStoreOwner): CreationExtras = viewModelStoreOwner.extras()
}
