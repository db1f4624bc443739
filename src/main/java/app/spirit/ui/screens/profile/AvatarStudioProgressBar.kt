/*
 * Draws a progress indicator inside `BoxWithConstraints`. The boxes overlay in order: a full-width
 * 4dp track, then a gradient fill sized from `percent` of the available width, then a 20dp
 * circular thumb on top. Later boxes cover earlier ones. The 999dp corner radius gives each bar
 * round ends at any height.
 */
package app.spirit.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import app.spirit.ui.theme.SpiritColors

internal class AvatarStudioProgressBar(
    private val percent: Int,
) : (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(
        scope: BoxWithConstraintsScope,
    ) = with(scope) {
        // `maxWidth` is the incoming constraint, so the fill scales with the width the parent
        // actually grants.
        val width = maxWidth
        Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(999.dp)).background(SpiritColors.backgroundCool))
        // For example, with 200dp available and `percent` 40, the fill is 200 × 0.4 = 80dp.
        val fill = width * (percent / 100f)
        Box(
            Modifier
                .width(fill)
                .height(4.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Brush.horizontalGradient(listOf(SpiritColors.cyanAccent, SpiritColors.bluePrimary))),
        )
        // Shifting the thumb left by half its 20dp size centres it on the fill's end. At 0 percent
        // it sits at -10dp, half of it left of the track.
        Box(
            Modifier
                .offset(x = fill - 10.dp)
                .size(20.dp)
                .clip(CircleShape)
                .background(SpiritColors.surfaceWhite)
                .border(3.dp, SpiritColors.bluePrimary, CircleShape),
        )
    }
}
