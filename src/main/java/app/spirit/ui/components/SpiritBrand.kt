/*
 * The brand pieces: the five-petal mark (SpiritMarkData) drawn as gradient petals, the header with
 * the wordmark, the slowly breathing mark shown while work runs, the compact brand row for bars, and
 * the soft background every screen sits on.
 */
package app.spirit.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.spirit.ui.brand.MarkPetal
import app.spirit.ui.brand.SpiritMarkData
import app.spirit.ui.icons.spiritPath
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritGradients
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/** The mark, [size] square, announced as the brand name. */
@Composable
fun SpiritMark(modifier: Modifier = Modifier, size: Dp = 64.dp) {
    val petals = remember { SpiritMarkData.petals.map { it as MarkPetal }.map { it to spiritPath(it.pathData) } }
    Canvas(modifier.size(size).semantics { heading(); contentDescription = "Spirit Messenger" }) {
        // The petals are laid out 840 units wide and scaled to the canvas; each gradient runs across its own path's bounds.
        scale(this.size.minDimension / 840f, pivot = Offset.Zero) {
        for ((petal, path) in petals) {
            val b = path.bounds
            drawPath(path, Brush.linearGradient(listOf(Color(petal.fromArgb), Color(petal.toArgb)),
                Offset(b.left + petal.x1 * b.width, b.top + petal.y1 * b.height), Offset(b.left + petal.x2 * b.width, b.top + petal.y2 * b.height)), alpha = 0.94f)
        }
        }
    }
}

/** The mark over the wordmark and, when [showSubtitle], the tagline. */
@Composable
fun SpiritBrandHeader(modifier: Modifier = Modifier, size: Dp = 72.dp, showSubtitle: Boolean = true) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        SpiritMark(size = size)
        Spacer(Modifier.height(12.dp))
        BasicText("Spirit", style = style(SpiritTypeScale.wordmark, SpiritColors.navyPrimary))
        if (showSubtitle) BasicText("MESSENGER", style = style(SpiritTypeScale.wordmarkSub, SpiritColors.textTagline))
    }
}

/** The mark on a soft halo, shown while something is being made. */
@Composable
fun SpiritBreathingMark(modifier: Modifier = Modifier, size: Dp = 96.dp) {
    Box(modifier.size(size * 1.5f).background(Brush.radialGradient(listOf(SpiritColors.ringHalo, Color.Transparent))), contentAlignment = Alignment.Center) {
        SpiritMark(size = size)
    }
}

/** The small mark beside the compact wordmark, for top bars. */
@Composable
fun SpiritBrandRow(modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        SpiritMark(size = 28.dp)
        Spacer(Modifier.width(8.dp))
        BasicText("Spirit", style = style(SpiritTypeScale.wordmarkCompact, SpiritColors.navyPrimary))
    }
}

/** The screen background: the soft vertical gradient under everything. */
@Composable
fun SpiritEnvironment(modifier: Modifier?) {
    Box((modifier ?: Modifier).fillMaxSize().background(Brush.verticalGradient(SpiritGradients.background)))
}
