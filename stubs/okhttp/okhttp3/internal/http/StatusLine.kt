// Stand-in under OkHttp's StatusLine name (okhttp3.internal.http) for what the optimizer merged into it
// here: Compose's nearest-range key index map of a lazy list, built by the app's hub
// WebRtcAudioEngineAction (kind 3) from the item range around the scroll position and the list content.
// Keys are the item keys the content recorded, or the index where an item has none.
package okhttp3.internal.http

import androidx.compose.foundation.lazy.LazyItems
import androidx.compose.foundation.lazy.LazyListIntervalContent

class StatusLine(val range: IntRange, content: LazyListIntervalContent) {
    private val keys = HashMap<Any, Int>()

    init {
        val items = LazyItems().apply(content.content).items
        for (i in range) if (i in items.indices) keys[items[i].first ?: i] = i
    }

    fun getIndex(key: Any): Int = keys[key] ?: -1
}
