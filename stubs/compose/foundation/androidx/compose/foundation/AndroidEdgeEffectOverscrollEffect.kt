// Stand-in for Compose's overscroll effect (androidx.compose.foundation): the edge-glow effect of
// a scrollable, remembered per call site in its compiled form; nothing is drawn.
package androidx.compose.foundation

import androidx.compose.runtime.Composer

interface OverscrollEffect

class AndroidEdgeEffectOverscrollEffect : OverscrollEffect

fun rememberOverscrollEffect(composer: Composer): AndroidEdgeEffectOverscrollEffect =
    composer.cache(false) { AndroidEdgeEffectOverscrollEffect() }
