// Stand-in for Jetpack Compose BoxWithConstraints (androidx.compose.foundation.layout): nothing is
// measured, so the constraints are the window's size in dp (from the Context's display metrics), and
// in pixels as `constraints`.
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

interface BoxWithConstraintsScope : BoxScope {
    val minWidth: Dp
    val maxWidth: Dp
    val minHeight: Dp
    val maxHeight: Dp
    val constraints: Constraints
}

private class WindowConstraints(override val maxWidth: Dp, override val maxHeight: Dp, override val constraints: Constraints) : BoxWithConstraintsScope {
    override val minWidth get() = 0.dp
    override val minHeight get() = 0.dp
}

@Composable fun BoxWithConstraints(modifier: Modifier = Modifier, contentAlignment: Alignment = Alignment.TopStart, propagateMinConstraints: Boolean = false, content: @Composable BoxWithConstraintsScope.() -> Unit) {
    val metrics = LocalContext.current.resources.displayMetrics
    val scope = WindowConstraints(Dp(metrics.widthPixels / metrics.density), Dp(metrics.heightPixels / metrics.density),
        Constraints(metrics.widthPixels.toLong() shl 32 or metrics.heightPixels.toLong()))
    Composer.current.emit("BoxWithConstraints", modifier, content.javaClass) { scope.content() }
}
