// Stand-in for Compose animation's transition internals (androidx.compose.animation.core): a
// seekable transition state that holds its snapshot observer, and a running transition instance
// whose end is reported and whose state is told it was removed. No animation runs here.
package androidx.compose.animation.core

import androidx.compose.runtime.snapshots.SnapshotStateObserver

open class TransitionState<S>(initialState: S) {
    var currentState: S = initialState
    var isRemoved: Boolean = false
        private set

    fun transitionRemoved() { isRemoved = true }
}

class SeekableTransitionState<S>(initialState: S) : TransitionState<S>(initialState) {
    var snapshotStateObserver: SnapshotStateObserver? = null
}

class TransitionInstance<S>(val transitionState: TransitionState<S>, private val onEnd: () -> Unit = {}) {
    fun onTransitionEnd() = onEnd()
}
