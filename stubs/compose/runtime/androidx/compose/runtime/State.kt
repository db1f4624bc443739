// Stand-in for Jetpack Compose runtime state (androidx.compose.runtime): observable holders whose
// writes make every live ComposeHost compose again.
package androidx.compose.runtime

import kotlin.reflect.KProperty

interface SnapshotMutationPolicy<T> { fun equivalent(a: T, b: T): Boolean }

class NeverEqualPolicy : SnapshotMutationPolicy<Any?> { override fun equivalent(a: Any?, b: Any?) = false }
private object StructuralEqualityPolicy : SnapshotMutationPolicy<Any?> { override fun equivalent(a: Any?, b: Any?) = a == b }
private object ReferentialEqualityPolicy : SnapshotMutationPolicy<Any?> { override fun equivalent(a: Any?, b: Any?) = a === b }

@Suppress("UNCHECKED_CAST") fun <T> structuralEqualityPolicy(): SnapshotMutationPolicy<T> = StructuralEqualityPolicy as SnapshotMutationPolicy<T>
@Suppress("UNCHECKED_CAST") fun <T> referentialEqualityPolicy(): SnapshotMutationPolicy<T> = ReferentialEqualityPolicy as SnapshotMutationPolicy<T>
@Suppress("UNCHECKED_CAST") fun <T> neverEqualPolicy(): SnapshotMutationPolicy<T> = NeverEqualPolicy() as SnapshotMutationPolicy<T>

interface State<out T> { val value: T }
interface MutableState<T> : State<T> {
    override var value: T
    operator fun component1(): T = value
    operator fun component2(): (T) -> Unit = { value = it }
}
interface IntState : State<Int> { val intValue: Int; override val value: Int get() = intValue }
interface LongState : State<Long> { val longValue: Long; override val value: Long get() = longValue }
interface FloatState : State<Float> { val floatValue: Float; override val value: Float get() = floatValue }
interface MutableIntState : IntState, MutableState<Int> { override var intValue: Int; override var value: Int get() = intValue; set(v) { intValue = v } }
interface MutableLongState : LongState, MutableState<Long> { override var longValue: Long; override var value: Long get() = longValue; set(v) { longValue = v } }
interface MutableFloatState : FloatState, MutableState<Float> { override var floatValue: Float; override var value: Float get() = floatValue; set(v) { floatValue = v } }

/** Snapshot state: a write that the policy calls a change makes the hosts compose again. */
open class SnapshotMutableStateImpl<T>(value: T, val policy: SnapshotMutationPolicy<T>) : MutableState<T> {
    @Volatile private var current: T = value
    override var value: T
        get() = current
        set(v) {
            if (!policy.equivalent(current, v)) { current = v; ComposeHost.stateWritten() }
        }
    override fun toString() = "MutableState(value=$current)"
}

private class IntStateImpl(v: Int) : MutableIntState { private val s = SnapshotMutableStateImpl(v, structuralEqualityPolicy()); override var intValue: Int get() = s.value; set(x) { s.value = x } }
private class LongStateImpl(v: Long) : MutableLongState { private val s = SnapshotMutableStateImpl(v, structuralEqualityPolicy()); override var longValue: Long get() = s.value; set(x) { s.value = x } }
private class FloatStateImpl(v: Float) : MutableFloatState { private val s = SnapshotMutableStateImpl(v, structuralEqualityPolicy()); override var floatValue: Float get() = s.value; set(x) { s.value = x } }

fun <T> mutableStateOf(value: T, policy: SnapshotMutationPolicy<T> = structuralEqualityPolicy()): MutableState<T> = SnapshotMutableStateImpl(value, policy)
fun mutableIntStateOf(value: Int): MutableIntState = IntStateImpl(value)
fun mutableLongStateOf(value: Long): MutableLongState = LongStateImpl(value)
fun mutableFloatStateOf(value: Float): MutableFloatState = FloatStateImpl(value)

/** A state computed on every read. */
fun <T> derivedStateOf(calculation: () -> T): State<T> = object : State<T> { override val value: T get() = calculation() }

operator fun <T> State<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value
operator fun <T> MutableState<T>.setValue(thisObj: Any?, property: KProperty<*>, value: T) { this.value = value }
operator fun IntState.getValue(thisObj: Any?, property: KProperty<*>): Int = intValue
operator fun MutableIntState.setValue(thisObj: Any?, property: KProperty<*>, value: Int) { intValue = value }
operator fun LongState.getValue(thisObj: Any?, property: KProperty<*>): Long = longValue
operator fun MutableLongState.setValue(thisObj: Any?, property: KProperty<*>, value: Long) { longValue = value }
operator fun FloatState.getValue(thisObj: Any?, property: KProperty<*>): Float = floatValue
operator fun MutableFloatState.setValue(thisObj: Any?, property: KProperty<*>, value: Float) { floatValue = value }

fun <T> mutableStateListOf(vararg elements: T): MutableList<T> = StateList(elements.toMutableList())

/** A list whose changes make the hosts compose again. */
private class StateList<T>(private val items: MutableList<T>) : AbstractMutableList<T>() {
    override val size get() = items.size
    override fun get(index: Int) = items[index]
    override fun add(index: Int, element: T) { items.add(index, element); ComposeHost.stateWritten() }
    override fun removeAt(index: Int): T = items.removeAt(index).also { ComposeHost.stateWritten() }
    override fun set(index: Int, element: T): T = items.set(index, element).also { ComposeHost.stateWritten() }
}
