// Stand-in for Jetpack Compose runtime internals (androidx.compose.runtime.internal): the locals map
// and the composable lambda that serves both calling conventions.
@file:JvmName("Expect_jvmKt")
package androidx.compose.runtime.internal

import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.ProvidedValue

/** Provided composition locals (an immutable map). */
class PersistentCompositionLocalHashMap internal constructor(private val map: Map<CompositionLocal<*>, Any?>) {
    @Suppress("UNCHECKED_CAST")
    internal fun <T> read(local: CompositionLocal<T>): T =
        if (map.containsKey(local)) map[local] as T else local.defaultFactory()

    internal fun plus(values: List<ProvidedValue<*>>) =
        PersistentCompositionLocalHashMap(map + values.map { it.compositionLocal to it.value })

    companion object { internal val Empty = PersistentCompositionLocalHashMap(emptyMap()) }
}

/**
 * A composable lambda from compiler-output code. Its block takes the leading arguments plus
 * (composer, changed); called with the leading arguments only (as ordinary Compose source does),
 * it appends the current composer and 0.
 */
class ComposableLambdaImpl(val key: Int, private val tracked: Boolean, private var block: Any) :
    Function0<Any?>, Function1<Any?, Any?>, Function2<Any?, Any?, Any?>, Function3<Any?, Any?, Any?, Any?>,
    Function4<Any?, Any?, Any?, Any?, Any?>, Function5<Any?, Any?, Any?, Any?, Any?, Any?> {

    fun update(block: Any) { this.block = block }

    private val arity: Int = when (block) {
        is Function5<*, *, *, *, *, *> -> 5
        is Function4<*, *, *, *, *> -> 4
        is Function3<*, *, *, *> -> 3
        is Function2<*, *, *> -> 2
        else -> error("composable lambda block with an unknown arity: $block")
    }

    @Suppress("UNCHECKED_CAST")
    private fun call(args: List<Any?>): Any? {
        val a = if (args.size + 2 == arity) args + listOf(Composer.current, 0) else args
        return when (a.size) {
            2 -> (block as Function2<Any?, Any?, Any?>)(a[0], a[1])
            3 -> (block as Function3<Any?, Any?, Any?, Any?>)(a[0], a[1], a[2])
            4 -> (block as Function4<Any?, Any?, Any?, Any?, Any?>)(a[0], a[1], a[2], a[3])
            5 -> (block as Function5<Any?, Any?, Any?, Any?, Any?, Any?>)(a[0], a[1], a[2], a[3], a[4])
            else -> error("composable lambda of arity $arity called with ${args.size} arguments")
        }
    }

    override fun invoke(): Any? = call(emptyList())
    override fun invoke(p1: Any?): Any? = call(listOf(p1))
    override fun invoke(p1: Any?, p2: Any?): Any? = call(listOf(p1, p2))
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = call(listOf(p1, p2, p3))
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? = call(listOf(p1, p2, p3, p4))
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?, p5: Any?): Any? = call(listOf(p1, p2, p3, p4, p5))
}

/** Remembers a composable lambda for this group position, refreshing its block each pass. */
fun rememberComposableLambda(key: Int, tracked: Boolean, block: Any, composer: GapComposer): ComposableLambdaImpl {
    val v = composer.rememberedValue()
    if (v is ComposableLambdaImpl) { v.update(block); return v }
    return ComposableLambdaImpl(key, tracked, block).also { composer.updateRememberedValue(it) }
}

fun rememberComposableLambda(key: Int, block: Any, composer: GapComposer): ComposableLambdaImpl = rememberComposableLambda(key, true, block, composer)
