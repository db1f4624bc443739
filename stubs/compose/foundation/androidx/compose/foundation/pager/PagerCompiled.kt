// Stand-in for Compose's pager internals (androidx.compose.foundation.pager): the nested-scroll
// connection a pager remembers, and the internal Pager in the compiled argument order callers use,
// which emits what the HorizontalPager stand-in emits.
package androidx.compose.foundation.pager

import androidx.compose.foundation.AndroidEdgeEffectOverscrollEffect
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.unit.LayoutDirection

class DefaultPagerNestedScrollConnection(val state: PagerState, val layoutDirection: LayoutDirection) : NestedScrollConnection

@Suppress("UNCHECKED_CAST")
fun Pager(
    modifier: Modifier,
    state: PagerState,
    contentPadding: PaddingValues,
    flingBehavior: FlingBehavior,
    userScrollEnabled: Boolean,
    overscrollEffect: AndroidEdgeEffectOverscrollEffect,
    pageSize: PageSize,
    pageNestedScrollConnection: NestedScrollConnection,
    key: Function1<*, *>?,
    verticalAlignment: Alignment.Vertical,
    snapPosition: SnapPosition,
    pageContent: Function4<Any?, Any?, Any?, Any?, Any?>,
    composer: Composer,
    changed: Int,
    changed1: Int,
) = HorizontalPager(
    state, modifier, contentPadding, pageSize, verticalAlignment = verticalAlignment, flingBehavior = flingBehavior,
    userScrollEnabled = userScrollEnabled, key = key as ((Int) -> Any)?,
) { page -> pageContent.invoke(this, page, Composer.current, 0) }
