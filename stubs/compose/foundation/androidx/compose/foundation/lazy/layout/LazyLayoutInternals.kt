// Stand-in for Compose foundation's lazy-layout internals (androidx.compose.foundation.lazy.layout):
// an item's cached content, the prefetch state with its handle provider, and a pinnable item with
// its pin count. Nothing is prefetched or pinned by this stand-in's layouts.
package androidx.compose.foundation.lazy.layout

class LazyLayoutItemContentFactory {
    class CachedItemContent(val key: Any, var _content: (() -> Unit)? = null)
}

class PrefetchHandleProvider {
    var _isOpen: Boolean = true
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
