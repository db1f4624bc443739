// Stand-in for Compose foundation's LazyGridIntervalContent (androidx.compose.foundation.lazy.grid):
// the holder of a lazy grid's builder, which the stand-in grids run eagerly.
package androidx.compose.foundation.lazy.grid

class LazyGridIntervalContent(val content: LazyGridScope.() -> Unit)
