// Stand-in for Compose's snapping (androidx.compose.foundation.gestures.snapping): the fling that
// settles a pager on a page, and where a page snaps to (nothing flings here).
package androidx.compose.foundation.gestures.snapping

import androidx.compose.foundation.gestures.FlingBehavior

class SnapFlingBehavior : FlingBehavior

interface SnapPosition {
    object Start : SnapPosition
}
