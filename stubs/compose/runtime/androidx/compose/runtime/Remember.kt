// Stand-in for Jetpack Compose runtime remember/key/effects (androidx.compose.runtime). Ordinary
// Compose source has no compiler-made groups, so each call keys its slot group on the class of the
// lambda it is given (one class per call site) and its occurrence in the enclosing group.
package androidx.compose.runtime

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Reads the slot of this call site, computing it when empty or when [keys] changed. */
@PublishedApi internal fun <T> rememberAt(site: Any, keys: Array<out Any?>, calculation: () -> T): T {
    val c = Composer.current
    return c.group(site.javaClass) {
        var invalid = false
        for (k in keys) invalid = c.changed(k) or invalid
        c.cache(invalid, calculation)
    }
}

@Composable fun <T> remember(calculation: () -> T): T = rememberAt(calculation, emptyArray(), calculation)
@Composable fun <T> remember(key1: Any?, calculation: () -> T): T = rememberAt(calculation, arrayOf(key1), calculation)
@Composable fun <T> remember(key1: Any?, key2: Any?, calculation: () -> T): T = rememberAt(calculation, arrayOf(key1, key2), calculation)
@Composable fun <T> remember(key1: Any?, key2: Any?, key3: Any?, calculation: () -> T): T = rememberAt(calculation, arrayOf(key1, key2, key3), calculation)
@Composable fun <T> remember(vararg keys: Any?, calculation: () -> T): T = rememberAt(calculation, keys, calculation)

/** Runs [block] in a group keyed on [keys], so its state is dropped when the keys change. */
@Composable fun <T> key(vararg keys: Any?, block: () -> T): T = Composer.current.group(keys.toList()) { block() }

@Composable fun <T> rememberUpdatedState(newValue: T): State<T> {
    val state = remember { mutableStateOf(newValue) }
    state.value = newValue
    return state
}

@Composable fun rememberCoroutineScope(): CoroutineScope {
    val host = Composer.current.host
    return remember { ScopeHolder(CoroutineScope(host.effectContext + Job(host.effectContext[Job]))) }.scope
}

private class ScopeHolder(val scope: CoroutineScope) : RememberObserver {
    override fun onForgotten() = scope.cancel()
}

/** A launched effect: the job of the current keys, cancelled when they change or the group goes. */
private class EffectJob(val keys: List<Any?>) : RememberObserver {
    var job: Job? = null
    override fun onForgotten() { job?.cancel() }
}

@PublishedApi internal fun launchedEffect(site: Any, keys: List<Any?>, block: suspend CoroutineScope.() -> Unit) {
    val c = Composer.current
    c.group(site.javaClass) {
        val old = c.rememberedValue()
        if (old !is EffectJob || old.keys != keys) {
            val e = EffectJob(keys)
            c.updateRememberedValue(e)
            e.job = CoroutineScope(c.host.effectContext).launch(block = block)
        }
    }
}

@Composable fun LaunchedEffect(key1: Any?, block: suspend CoroutineScope.() -> Unit) = launchedEffect(block, listOf(key1), block)
@Composable fun LaunchedEffect(key1: Any?, key2: Any?, block: suspend CoroutineScope.() -> Unit) = launchedEffect(block, listOf(key1, key2), block)
@Composable fun LaunchedEffect(key1: Any?, key2: Any?, key3: Any?, block: suspend CoroutineScope.() -> Unit) = launchedEffect(block, listOf(key1, key2, key3), block)
@Composable fun LaunchedEffect(vararg keys: Any?, block: suspend CoroutineScope.() -> Unit) = launchedEffect(block, keys.toList(), block)

/** What a DisposableEffect returns; dispose runs on key change and when the effect leaves. */
interface DisposableEffectResult { fun dispose() }

class DisposableEffectScope {
    inline fun onDispose(crossinline onDisposeEffect: () -> Unit): DisposableEffectResult =
        object : DisposableEffectResult { override fun dispose() { onDisposeEffect() } }
}

private class DisposableHolder(val keys: List<Any?>, val result: DisposableEffectResult) : RememberObserver {
    override fun onForgotten() = result.dispose()
}

@PublishedApi internal fun disposableEffect(site: Any, keys: List<Any?>, effect: DisposableEffectScope.() -> DisposableEffectResult) {
    val c = Composer.current
    c.group(site.javaClass) {
        val old = c.rememberedValue()
        if (old !is DisposableHolder || old.keys != keys) c.updateRememberedValue(DisposableHolder(keys, DisposableEffectScope().effect()))
    }
}

@Composable fun DisposableEffect(key1: Any?, effect: DisposableEffectScope.() -> DisposableEffectResult) = disposableEffect(effect, listOf(key1), effect)
@Composable fun DisposableEffect(key1: Any?, key2: Any?, effect: DisposableEffectScope.() -> DisposableEffectResult) = disposableEffect(effect, listOf(key1, key2), effect)
@Composable fun DisposableEffect(vararg keys: Any?, effect: DisposableEffectScope.() -> DisposableEffectResult) = disposableEffect(effect, keys.toList(), effect)

/** Runs [effect] after every pass (here: at once, during the pass). */
@Composable fun SideEffect(effect: () -> Unit) = effect()

interface ProduceStateScope<T> : MutableState<T>, CoroutineScope {
    suspend fun awaitDispose(onDispose: () -> Unit): Nothing
}

private class ProduceStateScopeImpl<T>(state: MutableState<T>, override val coroutineContext: CoroutineContext) :
    ProduceStateScope<T>, MutableState<T> by state {
    override suspend fun awaitDispose(onDispose: () -> Unit): Nothing =
        try { kotlinx.coroutines.awaitCancellation() } finally { onDispose() }
}

@PublishedApi internal fun <T> produceStateAt(site: Any, initialValue: T, keys: List<Any?>, producer: suspend ProduceStateScope<T>.() -> Unit): State<T> {
    val c = Composer.current
    return c.group(site.javaClass) {
        val state = c.cache(false) { mutableStateOf(initialValue) }
        launchedEffect(producer, keys) { ProduceStateScopeImpl(state, coroutineContext).producer() }
        state
    }
}

@Composable fun <T> produceState(initialValue: T, producer: suspend ProduceStateScope<T>.() -> Unit): State<T> = produceStateAt(producer, initialValue, emptyList(), producer)
@Composable fun <T> produceState(initialValue: T, key1: Any?, producer: suspend ProduceStateScope<T>.() -> Unit): State<T> = produceStateAt(producer, initialValue, listOf(key1), producer)
@Composable fun <T> produceState(initialValue: T, key1: Any?, key2: Any?, producer: suspend ProduceStateScope<T>.() -> Unit): State<T> = produceStateAt(producer, initialValue, listOf(key1, key2), producer)
@Composable fun <T> produceState(initialValue: T, vararg keys: Any?, producer: suspend ProduceStateScope<T>.() -> Unit): State<T> = produceStateAt(producer, initialValue, keys.toList(), producer)

@Composable fun <T> StateFlow<T>.collectAsState(context: CoroutineContext = EmptyCoroutineContext): State<T> = collectAsState(value, context)

@Composable fun <T : R, R> Flow<T>.collectAsState(initial: R, context: CoroutineContext = EmptyCoroutineContext): State<R> {
    val flow = this
    val c = Composer.current
    return c.group("collectAsState") {
        val state = c.cache(false) { mutableStateOf(initial) }
        // Calls in different branches share this group (no compiler-made branch groups): a state
        // flow other than the last one starts from its own value.
        if (c.changed(flow) && flow is StateFlow<*>) state.value = initial
        launchedEffect(this, listOf(flow, context)) {
            if (context == EmptyCoroutineContext) flow.collect { state.value = it }
            else kotlinx.coroutines.withContext(context) { flow.collect { state.value = it } }
        }
        state
    }
}

/** A flow of [block]'s value, polled after each pass of any host. */
fun <T> snapshotFlow(block: () -> T): Flow<T> = kotlinx.coroutines.flow.flow {
    var last: Any? = Any()
    while (true) {
        val v = block()
        if (v != last) { last = v; emit(v) }
        ComposeHost.awaitPass()
    }
}
