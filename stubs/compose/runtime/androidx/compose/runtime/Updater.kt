// Stand-in for the Compose statics that compiler-output code calls on Updater (runtime node updater,
// and the effect and state helpers R8 placed beside it).
package androidx.compose.runtime

import androidx.compose.ui.node.LayoutNode
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

@JvmInline
value class Updater<T>(val composer: Composer) {
    fun <V> set(value: V, block: T.(V) -> Unit) { @Suppress("UNCHECKED_CAST") (composer.currentNode as T).block(value) }
    fun reconcile() {}

    companion object {
        @JvmStatic fun <T, V> set_impl(composer: Composer, value: V, block: Function2<T, V, Unit>) {
            @Suppress("UNCHECKED_CAST") block.invoke(composer.currentNode as T, value)
        }
        @JvmStatic fun reconcile_impl(composer: Composer) {}
        @JvmStatic fun updateChangedFlags(flags: Int): Int = flags
        @JvmStatic fun LaunchedEffect(composer: Composer, key1: Any?, block: Function2<CoroutineScope, kotlin.coroutines.Continuation<Unit>, Any?>) =
            composer.group(block.javaClass) { @Suppress("UNCHECKED_CAST") launchedEffect(block, listOf(key1), block as suspend CoroutineScope.() -> Unit) }
        @JvmStatic fun DisposableEffect(key1: Any?, effect: Function1<DisposableEffectScope, DisposableEffectResult>, composer: Composer) =
            disposableEffect(effect, listOf(key1), effect)
        @JvmStatic fun DisposableEffect(key1: Any?, key2: Any?, effect: Function1<DisposableEffectScope, DisposableEffectResult>, composer: Composer) =
            disposableEffect(effect, listOf(key1, key2), effect)
        /** The same effects for a block whose type compiled code erased (an R8 lambda class); cast back here. */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic @JvmName("LaunchedEffectErased") fun LaunchedEffect(composer: Composer, key1: Any?, block: Function2<*, *, *>) =
            LaunchedEffect(composer, key1, block as Function2<CoroutineScope, kotlin.coroutines.Continuation<Unit>, Any?>)
        @Suppress("UNCHECKED_CAST")
        @JvmStatic @JvmName("DisposableEffectErased") fun DisposableEffect(key1: Any?, effect: Function1<*, *>, composer: Composer) =
            DisposableEffect(key1, effect as Function1<DisposableEffectScope, DisposableEffectResult>, composer)
        @Suppress("UNCHECKED_CAST")
        @JvmStatic @JvmName("DisposableEffectErased") fun DisposableEffect(key1: Any?, key2: Any?, effect: Function1<*, *>, composer: Composer) =
            DisposableEffect(key1, key2, effect as Function1<DisposableEffectScope, DisposableEffectResult>, composer)
        @JvmStatic fun <T> collectAsState(flow: StateFlow<T>, composer: Composer): State<T> = flow.collectAsState(EmptyCoroutineContext)
        @JvmStatic fun <T> produceState(initialValue: T, key1: Any?, producer: Function2<ProduceStateScope<T>, kotlin.coroutines.Continuation<Unit>, Any?>, composer: Composer): State<T> =
            @Suppress("UNCHECKED_CAST") produceStateAt(producer, initialValue, listOf(key1), producer as suspend ProduceStateScope<T>.() -> Unit)
        @JvmStatic fun <T> rememberUpdatedState(newValue: T, composer: Composer): State<T> = androidx.compose.runtime.rememberUpdatedState(newValue)
        @JvmStatic fun createCompositionCoroutineScope(composer: Composer): CoroutineScope = CoroutineScope(composer.host.effectContext)
        @JvmStatic fun <T> `mutableStateOf$default`(value: T): MutableState<T> = mutableStateOf(value)
    }
}

fun updateChangedFlags(flags: Int): Int = flags
