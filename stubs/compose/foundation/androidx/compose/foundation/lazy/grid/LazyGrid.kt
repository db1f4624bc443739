// Stand-in for Jetpack Compose lazy grids (androidx.compose.foundation.lazy.grid): every cell is
// composed at once, in order, each in a group keyed by its item key; spans are kept on the cell's
// group key only (nothing is laid out).
package androidx.compose.foundation.lazy.grid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

sealed class GridCells {
    class Fixed(val count: Int) : GridCells()
    class Adaptive(val minSize: Dp) : GridCells()
}

/** A cell's span in columns (the packed form the compiled code passes around). */
@JvmInline value class GridItemSpan internal constructor(val packedValue: Long) { val currentLineSpan: Int get() = packedValue.toInt() }
fun GridItemSpan(currentLineSpan: Int) = GridItemSpan(currentLineSpan.toLong())

interface LazyGridItemSpanScope {
    val maxLineSpan: Int
    val maxCurrentLineSpan: Int
}

object LazyGridSpanLayoutProvider {
    /** The span scope of the grid being composed; maxLineSpan is its column count. */
    object LazyGridItemSpanScopeImpl : LazyGridItemSpanScope {
        override var maxLineSpan: Int = 1
            internal set
        override val maxCurrentLineSpan: Int get() = maxLineSpan
    }
}

interface LazyGridItemScope
object LazyGridItemScopeImpl : LazyGridItemScope

interface LazyGridScope {
    fun item(key: Any? = null, span: (LazyGridItemSpanScope.() -> GridItemSpan)? = null, contentType: Any? = null, content: @Composable LazyGridItemScope.() -> Unit)
    fun items(count: Int, key: ((index: Int) -> Any)? = null, span: (LazyGridItemSpanScope.(index: Int) -> GridItemSpan)? = null, contentType: (index: Int) -> Any? = { null }, itemContent: @Composable LazyGridItemScope.(index: Int) -> Unit)
}

inline fun <T> LazyGridScope.items(items: List<T>, noinline key: ((item: T) -> Any)? = null, noinline span: (LazyGridItemSpanScope.(item: T) -> GridItemSpan)? = null, noinline contentType: (item: T) -> Any? = { null }, crossinline itemContent: @Composable LazyGridItemScope.(item: T) -> Unit) =
    items(items.size, if (key != null) { i: Int -> key(items[i]) } else null, if (span != null) { i: Int -> span(items[i]) } else null) { itemContent(items[it]) }

private class GridItems : LazyGridScope {
    val items = ArrayList<Pair<Any?, @Composable () -> Unit>>()
    override fun item(key: Any?, span: (LazyGridItemSpanScope.() -> GridItemSpan)?, contentType: Any?, content: @Composable LazyGridItemScope.() -> Unit) { items.add(key to { LazyGridItemScopeImpl.content() }) }
    override fun items(count: Int, key: ((index: Int) -> Any)?, span: (LazyGridItemSpanScope.(index: Int) -> GridItemSpan)?, contentType: (index: Int) -> Any?, itemContent: @Composable LazyGridItemScope.(index: Int) -> Unit) {
        for (i in 0 until count) items.add(key?.invoke(i) to { LazyGridItemScopeImpl.itemContent(i) })
    }
}

class LazyGridState(firstVisibleItemIndex: Int = 0) {
    var firstVisibleItemIndex: Int = firstVisibleItemIndex
        private set
    suspend fun scrollToItem(index: Int, scrollOffset: Int = 0) { firstVisibleItemIndex = index }
    suspend fun animateScrollToItem(index: Int, scrollOffset: Int = 0) { firstVisibleItemIndex = index }
}

@Composable fun rememberLazyGridState(initialFirstVisibleItemIndex: Int = 0, initialFirstVisibleItemScrollOffset: Int = 0): LazyGridState =
    remember { LazyGridState(initialFirstVisibleItemIndex) }

@Composable fun LazyVerticalGrid(
    columns: GridCells,
    modifier: Modifier = Modifier,
    state: LazyGridState = rememberLazyGridState(),
    contentPadding: PaddingValues = PaddingValues(),
    reverseLayout: Boolean = false,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    userScrollEnabled: Boolean = true,
    content: LazyGridScope.() -> Unit,
) {
    LazyGridSpanLayoutProvider.LazyGridItemSpanScopeImpl.maxLineSpan = (columns as? GridCells.Fixed)?.count ?: 1
    val grid = GridItems().apply(content)
    Composer.current.emit("LazyVerticalGrid", modifier, content.javaClass) {
        grid.items.forEachIndexed { i, (k, cell) -> key(k ?: "index-$i") { cell() } }
    }
}
