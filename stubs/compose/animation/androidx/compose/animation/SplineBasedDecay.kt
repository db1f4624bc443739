// Stand-in for Compose's rememberSplineBasedDecay (androidx.compose.animation), in its compiled
// form (the composer passed in): one decay spec remembered at the call site.
package androidx.compose.animation

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.runtime.Composer

class SplineBasedDecaySpec : DecayAnimationSpec<Float>

fun rememberSplineBasedDecay(composer: Composer): DecayAnimationSpec<Float> =
    composer.cache(false) { SplineBasedDecaySpec() }
