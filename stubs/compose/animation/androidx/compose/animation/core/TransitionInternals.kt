// Stand-in for Compose animation's seekable transition state (androidx.compose.animation.core): it
// holds its current state and the snapshot observer that follows its target.
package androidx.compose.animation.core

import androidx.compose.runtime.snapshots.SnapshotStateObserver

class SeekableTransitionState<S>(initialState: S) {
    var currentState: S = initialState
    var snapshotStateObserver: SnapshotStateObserver? = null
}
