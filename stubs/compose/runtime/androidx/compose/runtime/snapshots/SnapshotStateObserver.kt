// Stand-in for Compose's SnapshotStateObserver (androidx.compose.runtime.snapshots): runs a block
// and remembers which scopes read state; here no reads are tracked, so clearing forgets the scopes.
package androidx.compose.runtime.snapshots

class SnapshotStateObserver(private val onChangedExecutor: (callback: () -> Unit) -> Unit) {
    private val scopes = LinkedHashSet<Any>()
    fun <T : Any> observeReads(scope: T, onValueChangedForScope: (T) -> Unit, block: () -> Unit) { scopes.add(scope); block() }
    fun clear() { scopes.clear() }
}
