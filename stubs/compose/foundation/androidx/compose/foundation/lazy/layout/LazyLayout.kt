// Stand-in for Jetpack Compose foundation lazy-layout internals (androidx.compose.foundation.lazy.layout):
// items are composed eagerly, so pinning only composes the item.
package androidx.compose.foundation.lazy.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

class LazyLayoutPinnedItemList

@Composable fun LazyLayoutPinnableItem(key: Any?, index: Int, pinnedItemList: LazyLayoutPinnedItemList, content: @Composable () -> Unit) {
    key(key) { content() }
}
