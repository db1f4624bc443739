// Stand-in under OkHttp's StatusLine name (okhttp3.internal.http) for what the optimizer merged into it
// here: Compose's nearest-range key index map of a lazy list, built by the app's hub
// WebRtcAudioEngineAction (kind 3) from the item range around the scroll position and the list content.
package okhttp3.internal.http

import androidx.compose.foundation.lazy.LazyListIntervalContent

class StatusLine(val range: IntRange, val content: LazyListIntervalContent)
