// Stand-in for Jetpack Compose animation (androidx.compose.animation): nothing is animated; every
// animation is at its end state at once (visibility shows or drops its content, a crossfade shows the
// target, animated values are their targets).
package androidx.compose.animation

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier

/** The scope of an animated content (a navigation destination's content). */
interface AnimatedContentScope : AnimatedVisibilityScope
object AnimatedContentScopeImpl : AnimatedContentScope

interface AnimatedVisibilityScope

class EnterTransition internal constructor(val name: String) {
    operator fun plus(enter: EnterTransition) = EnterTransition("$name+${enter.name}")
    companion object { @JvmField val None = EnterTransition("None") }
}
class ExitTransition internal constructor(val name: String) {
    operator fun plus(exit: ExitTransition) = ExitTransition("$name+${exit.name}")
    companion object { @JvmField val None = ExitTransition("None") }
}

fun fadeIn(animationSpec: FiniteAnimationSpec<Float>? = null, initialAlpha: Float = 0f) = EnterTransition("fadeIn")
fun fadeOut(animationSpec: FiniteAnimationSpec<Float>? = null, targetAlpha: Float = 0f) = ExitTransition("fadeOut")
fun expandVertically() = EnterTransition("expandVertically")
fun shrinkVertically() = ExitTransition("shrinkVertically")

private object VisibilityScope : AnimatedVisibilityScope

@Composable fun AnimatedVisibility(visible: Boolean, modifier: Modifier = Modifier, enter: EnterTransition = fadeIn(), exit: ExitTransition = fadeOut(), label: String = "AnimatedVisibility", content: @Composable AnimatedVisibilityScope.() -> Unit) {
    if (visible) Box(modifier) { VisibilityScope.content() }
}

@Composable fun <T> Crossfade(targetState: T, modifier: Modifier = Modifier, animationSpec: FiniteAnimationSpec<Float>? = null, label: String = "Crossfade", content: @Composable (T) -> Unit) {
    Box(modifier) { key(targetState) { content(targetState) } }
}
