// Stand-in for a running Compose transition's state (androidx.compose.animation.core): the state it
// is in and the one it is going to; nothing animates here, so both are set directly.
package androidx.compose.animation.core

class MutableTransitionState<S>(initialState: S) {
    var currentState: S = initialState
    var targetState: S = initialState
    var isRemoved: Boolean = false
        private set

    /** The transition this state belongs to left the composition. */
    fun transitionRemoved() { isRemoved = true }
}

class TransitionInstance(initialState: Any?) {
    val transitionState = MutableTransitionState(initialState)
    var targetState: Any?
        get() = transitionState.targetState
        set(value) { transitionState.targetState = value; transitionState.currentState = value }

    /** The running transition ended: the state has reached its target. */
    fun onTransitionEnd() { transitionState.currentState = transitionState.targetState }
}
