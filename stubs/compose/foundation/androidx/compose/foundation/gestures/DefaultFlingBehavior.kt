// Stand-in for Compose's DefaultFlingBehavior (androidx.compose.foundation.gestures): the fling of
// a scrollable, holding its decay spec (no fling is animated).
package androidx.compose.foundation.gestures

import androidx.compose.animation.core.DecayAnimationSpec

class DefaultFlingBehavior(val flingDecay: DecayAnimationSpec<Float>) : FlingBehavior
