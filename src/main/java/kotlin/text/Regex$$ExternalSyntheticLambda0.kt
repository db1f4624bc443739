/*
 * The gallery grid's scroll position as one number (the optimizer filed this lambda under
 * kotlin.text): the index of the first visible item plus the number of items the grid has placed
 * on screen (the map), that is, how far into the gallery the user has seen. The grid hub reads it
 * through snapshotFlow and reports it to onVisible.
 */
package app.spirit.hubs

import androidx.compose.foundation.lazy.grid.LazyGridState

class `Regex$$ExternalSyntheticLambda0`(
    private val state: LazyGridState,
    private val shown: Map<*, *>,
    private val kind: Byte,
) : () -> Any? {
    override fun invoke(): Any? = state.firstVisibleItemIndex + shown.size
}
