// Stand-in for Compose animation's Animatable and its running-animation state
// (androidx.compose.animation.core): values settle at once here, so an animation scope carries the
// current value, copies it into the Animatable's state and can be cancelled; bounds clamp values
// that are Comparable.
package androidx.compose.animation.core

abstract class AnimationVector

class AnimationState<T, V : AnimationVector>(initialValue: T) {
    var value: T = initialValue
}

class AnimationScope<T, V : AnimationVector>(initialValue: T) {
    var value: T = initialValue
    var isRunning: Boolean = true
        private set

    fun cancelAnimation() { isRunning = false }
}

/** Copies the scope's current value into [state]. */
fun <T, V : AnimationVector> AnimationScope<T, V>.updateState(state: AnimationState<T, V>) {
    state.value = value
}

class Animatable<T, V : AnimationVector>(
    initialValue: T,
    val typeConverter: Any? = null,
    val visibilityThreshold: T? = null,
    val label: String = "Animatable",
) {
    val internalState = AnimationState<T, V>(initialValue)
    var lowerBound: T? = null
    var upperBound: T? = null
    val value: T get() = internalState.value

    /** [value] held within the lower and upper bounds, where those are set and comparable. */
    @Suppress("UNCHECKED_CAST")
    fun clampToBounds(value: T): T {
        var v = value
        val low = lowerBound
        val high = upperBound
        if (low != null && (v as Comparable<T>) < low) v = low
        if (high != null && (v as Comparable<T>) > high) v = high
        return v
    }
}
