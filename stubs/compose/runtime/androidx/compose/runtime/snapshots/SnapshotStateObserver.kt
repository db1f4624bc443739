// Stand-in for Compose's SnapshotStateObserver (androidx.compose.runtime.snapshots): runs a block
// and remembers which scopes read state; here no reads are tracked, so clearing forgets the scopes.
package androidx.compose.runtime.snapshots

fun interface ObserverHandle { fun dispose() }

class SnapshotStateObserver(private val onChangedExecutor: (callback: () -> Unit) -> Unit) {
    private val scopes = LinkedHashSet<Any>()
    /** The subscription to applied snapshots, while observing is on. */
    var applyUnsubscribe: ObserverHandle? = null
    fun <T : Any> observeReads(scope: T, onValueChangedForScope: (T) -> Unit, block: () -> Unit) { scopes.add(scope); block() }
    fun clear() { scopes.clear() }
}
