// Stand-in for Jetpack Compose pagers (androidx.compose.foundation.pager): the pager composes its
// current page; scrolling to a page changes it (no fling or animation, no measured page size).
package androidx.compose.foundation.pager

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

abstract class PagerState(currentPage: Int) {
    private val page = mutableIntStateOf(currentPage)
    abstract val pageCount: Int
    val currentPage: Int get() = page.intValue
    val settledPage: Int get() = page.intValue
    val isScrollInProgress: Boolean get() = false
    suspend fun scrollToPage(page: Int, pageOffsetFraction: Float = 0f) { this.page.intValue = page.coerceIn(0, (pageCount - 1).coerceAtLeast(0)) }
    suspend fun animateScrollToPage(page: Int, pageOffsetFraction: Float = 0f) = scrollToPage(page, pageOffsetFraction)

    var density: Density = PagerStateKt.UnitDensity
    val layoutInfo: PagerLayoutInfo get() = PagerLayoutInfo(Orientation.Horizontal, `getPageSize$foundation`())

    /** Pages aren't measured here, so a page has no size. */
    fun `getPageSize$foundation`(): Int = 0
}

class PagerLayoutInfo(val orientation: Orientation, val pageSize: Int)

object PagerStateKt {
    @JvmField val UnitDensity: Density = Density(1f)
}

/** Whether a fling of [velocity] moves toward later pages (pager internals R8 moved into okio's Options companion). */
@Suppress("UNUSED_PARAMETER")
fun okio.Options.Companion.isScrollingForward(state: PagerState, velocity: Float): Boolean = velocity > 0f

/** How far the current page has been dragged; nothing is dragged here. */
@Suppress("UNUSED_PARAMETER")
fun okio.Options.Companion.dragGestureDelta(state: PagerState): Float = 0f

class DefaultPagerState(currentPage: Int, var updatedPageCount: () -> Int) : PagerState(currentPage) {
    override val pageCount: Int get() = updatedPageCount()
}

@Composable fun rememberPagerState(initialPage: Int = 0, initialPageOffsetFraction: Float = 0f, pageCount: () -> Int): PagerState =
    remember { DefaultPagerState(initialPage, pageCount) }.also { it.updatedPageCount = pageCount }

interface PagerScope
private object PagerScopeImpl : PagerScope

sealed class PageSize { object Fill : PageSize() }

object PagerDefaults {
    fun flingBehavior(state: PagerState, snapAnimationSpec: AnimationSpec<Float>? = null): FlingBehavior = object : FlingBehavior {}
}

@Composable fun HorizontalPager(
    state: PagerState,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    pageSize: PageSize = PageSize.Fill,
    beyondViewportPageCount: Int = 0,
    pageSpacing: Dp = 0.dp,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    flingBehavior: FlingBehavior? = null,
    userScrollEnabled: Boolean = true,
    reverseLayout: Boolean = false,
    key: ((index: Int) -> Any)? = null,
    pageContent: @Composable PagerScope.(page: Int) -> Unit,
) {
    val page = state.currentPage
    Composer.current.emit("HorizontalPager", modifier, pageContent.javaClass) { n ->
        n.extras["page"] = page
        if (page < state.pageCount) key(key?.invoke(page) ?: page) { PagerScopeImpl.pageContent(page) }
    }
}
