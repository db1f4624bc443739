/*
 * A route's view-model factory step under the name the settings routes call it by: [initializer]
 * makes the [modelClass] model, through [builder].
 */
package app.relay.crypto

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.work.Data

fun addViewModelInitializer(modelClass: Class<out ViewModel>, builder: Data.Builder, initializer: Any?): ViewModelProvider.Factory =
    `PreKeyBundle$$ExternalSyntheticOutline0`.m(modelClass, builder, initializer as Function1<*, *>)
