// Stand-in for Compose foundation's pager interval content (androidx.compose.foundation.pager), built by
// the app's hub WebRtcAudioEngineAction (kind 4) from the page content, the key function and the page count.
package androidx.compose.foundation.pager

class PagerLayoutIntervalContent(
    val pageContent: Function4<Any?, Any?, Any?, Any?, Unit>,
    val key: ((Any?) -> Any?)?,
    val pageCount: Int,
)
