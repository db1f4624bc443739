// Stand-in for Compose foundation's lazy-grid measure result (androidx.compose.foundation.lazy.grid):
// the direction the grid scrolls in, which a prefetch sums item sizes along.
package androidx.compose.foundation.lazy.grid

import androidx.compose.foundation.gestures.Orientation

class LazyGridMeasureResult(val orientation: Orientation)
