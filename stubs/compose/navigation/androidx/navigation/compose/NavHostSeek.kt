// Stand-in for Navigation Compose's predictive-back seek step (androidx.navigation.compose, the
// NavHost coroutine that seeks the forward transition to the gesture's progress). Plain: no frames
// are animated; a seek that reaches the end lands the transition on the entry.
package androidx.navigation.compose

import androidx.compose.animation.core.SeekableTransitionState
import androidx.navigation.NavBackStackEntry

class `NavHostKt$NavHost$21$1$1$1`(
    private val fraction: Float,
    private val state: SeekableTransitionState<NavBackStackEntry>,
    private val entry: NavBackStackEntry,
    completion: Any?,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(scope: Any?, continuation: Any?): Any? {
        if (fraction >= 1f) state.currentState = entry
        return Unit
    }
}
