// Stand-in for Compose's internal LazyList (androidx.compose.foundation.lazy), in the compiled
// argument order callers use; it emits the column the ordinary LazyColumn stand-in emits.
package androidx.compose.foundation.lazy

import androidx.compose.foundation.AndroidEdgeEffectOverscrollEffect
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

fun LazyList(
    changed: Int,
    changed1: Int,
    overscrollEffect: AndroidEdgeEffectOverscrollEffect,
    flingBehavior: FlingBehavior,
    verticalArrangement: Arrangement.Vertical,
    contentPadding: PaddingValues,
    state: LazyListState,
    composer: Composer,
    horizontalAlignment: Alignment.Horizontal,
    modifier: Modifier,
    content: (LazyListScope) -> Unit,
    userScrollEnabled: Boolean,
) = LazyColumn(modifier, state, contentPadding, false, verticalArrangement, horizontalAlignment, userScrollEnabled, content)
