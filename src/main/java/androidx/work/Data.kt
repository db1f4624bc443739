/*
 * The app's view-model factory builder, under the name R8 merged it into: `Data.Builder(2)` collects
 * the initializer a route hands over and builds the factory `viewModel` creates the route's view
 * model with (the helpers in PreKeyBundle$$ExternalSyntheticOutline0 fill it).
 */
package androidx.work

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import kotlin.reflect.KClass

class Data {
    class Builder(val classId: Byte) {
        private val builder = InitializerViewModelFactoryBuilder()

        fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: CreationExtras.() -> T) {
            builder.addInitializer(clazz, initializer)
        }

        fun build(): ViewModelProvider.Factory = builder.build()
    }
}
