// Stand-in for Jetpack Compose runtime composition locals (androidx.compose.runtime).
package androidx.compose.runtime

import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap

abstract class CompositionLocal<T> internal constructor(internal val defaultFactory: () -> T) {
    /** The value provided by the nearest CompositionLocalProvider, or the default. */
    val current: T @Composable get() = Composer.current.consume(this)
}

open class ProvidableCompositionLocal<T> internal constructor(defaultFactory: () -> T) : CompositionLocal<T>(defaultFactory) {
    infix fun provides(value: T): ProvidedValue<T> = ProvidedValue(this, value)
}

class ProvidedValue<T> internal constructor(val compositionLocal: CompositionLocal<T>, val value: T)

fun <T> staticCompositionLocalOf(defaultFactory: () -> T): ProvidableCompositionLocal<T> = ProvidableCompositionLocal(defaultFactory)
fun <T> compositionLocalOf(policy: SnapshotMutationPolicy<T> = structuralEqualityPolicy(), defaultFactory: () -> T): ProvidableCompositionLocal<T> = ProvidableCompositionLocal(defaultFactory)

@Composable fun CompositionLocalProvider(vararg values: ProvidedValue<*>, content: @Composable () -> Unit) {
    val c = Composer.current
    c.withLocals(c.currentCompositionLocalScope().plus(values.toList())) { c.group(content.javaClass) { content() } }
}

@Composable fun CompositionLocalProvider(value: ProvidedValue<*>, content: @Composable () -> Unit) = CompositionLocalProvider(*arrayOf(value), content = content)
