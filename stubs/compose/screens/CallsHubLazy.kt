// Stand-in for Compose foundation's lazy-list internals (androidx.compose.foundation.lazy) that the
// optimizer merged into the app's hub WebRtcAudioEngineAction (kind 3): the scroll position's nearest item
// range and the item provider over the list's content.
package androidx.compose.foundation.lazy

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/** Where a list is scrolled to: the item range around the first visible item that keys are looked up in. */
class LazyListScrollPosition(firstVisibleItem: Int) {
    val nearestRangeState: State<IntRange> = mutableStateOf(maxOf(0, firstVisibleItem - 30) until firstVisibleItem + 100)
}

class LazyListItemProviderImpl(val state: LazyListState, val content: LazyListIntervalContent, val itemScope: LazyItemScopeImpl, val keyIndexMap: Any)
