// Stand-in for Compose foundation's lazy-layout internals (androidx.compose.foundation.lazy.layout):
// an item's cached content, the prefetch state with its handle provider and requests (an item
// composed ahead with its placeables' sizes), and a pinnable item with its pin count. Nothing is
// prefetched or pinned by this stand-in's layouts.
package androidx.compose.foundation.lazy.layout

class LazyLayoutItemContentFactory {
    class CachedItemContent(val key: Any, var _content: (() -> Unit)? = null)
}

class PrefetchHandleProvider {
    var _isOpen: Boolean = true

    /** One prefetch request: the item composed ahead of time, whose placeables can be measured. */
    class HandleAndRequestImpl(var precomposeHandle: PrecomposedSlotHandle? = null)
}

/** An item composed ahead of time: how many placeables it has and each one's measured size. */
class PrecomposedSlotHandle(private val sizes: List<androidx.compose.ui.unit.IntSize>) {
    val placeablesCount: Int get() = sizes.size
    fun getSize(index: Int): androidx.compose.ui.unit.IntSize = sizes[index]
}

class LazyLayoutPrefetchState {
    var prefetchHandleProvider: PrefetchHandleProvider? = null
}

class LazyLayoutPinnableItem {
    var isDisposed: Boolean = false
    var pinsCount: Int = 0

    fun pin() { pinsCount++ }
    fun unpin() { if (pinsCount > 0) pinsCount-- }
}
