// Stand-in for Compose's snapshot state observer (androidx.compose.runtime.snapshots): this
// composer re-runs whole passes itself, so the observer only holds its apply subscription and its
// observed scopes, which clear drops.
package androidx.compose.runtime.snapshots

fun interface ObserverHandle { fun dispose() }

class SnapshotStateObserver(private val onChangedExecutor: (() -> Unit) -> Unit = { it() }) {
    var applyUnsubscribe: ObserverHandle? = null
    private val scopes = LinkedHashMap<Any, () -> Unit>()

    fun <T : Any> observeReads(scope: T, onValueChangedForScope: (T) -> Unit, block: () -> Unit) {
        scopes[scope] = { onValueChangedForScope(scope) }
        block()
    }

    fun clear() = scopes.clear()
}
