/*
 * The routes' view-model factory step (an R8 outline) under the holder name the gallery routes use;
 * the same step as PreKeyBundle$$ExternalSyntheticOutline0.m.
 */
package app.relay.crypto

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.work.Data

object PreKeyBundleFactories {
    /** A factory whose [initializer] makes the [modelClass] model, through [builder]. */
    @JvmStatic
    fun addViewModelInitializer(modelClass: Class<out ViewModel>, builder: Data.Builder, initializer: Function1<*, *>): ViewModelProvider.Factory =
        `PreKeyBundle$$ExternalSyntheticOutline0`.m(modelClass, builder, initializer)
}
