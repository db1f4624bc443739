// Stand-in for two Compose runtime internals (androidx.compose.runtime) the app's hub
// WebRtcAudioEngineAction (kinds 3 and 6) names: a derived state (its value recomputed on each read) and
// the reference to a piece of movable content handed between compositions.
package androidx.compose.runtime

class DerivedSnapshotState<T>(private val calculation: () -> T) : State<T> {
    override val value: T get() = calculation()
}

class MovableContentStateReference(val content: Any?, val parameter: Any?)
