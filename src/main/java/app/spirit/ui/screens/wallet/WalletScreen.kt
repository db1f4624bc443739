/*
 * Builds the wallet tab screen and a set of payment-status marks in Compose. WalletScreen gives
 * SpiritScreen a title and a bottom navigation bar fixed to the Wallet tab, and puts placeholder
 * text in the body through Centered. PaymentProgress also lays its content out through Centered;
 * it turns a BuyUiState's amount and charged values into a label and a choice of colors for
 * ConfirmingMark. StaticMark, StepLine and SuccessMark are standalone pieces that draw only from
 * their arguments and the theme objects, and nothing here holds state.
 */
package app.spirit.ui.screens.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritBottomNavigation
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritTab
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritGradients
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

@Composable
fun WalletScreen(
    onTabSelected: (SpiritTab) -> Unit,
    modifier: Modifier = Modifier,
    primaryBadge: Int,
    secondaryBadge: Int,
) {
    // SpiritScreen's arguments are passed by position, so their order must match its parameter
    // order; the trailing lambda is the body.
    SpiritScreen(
        modifier,
        { BasicText("Wallet", style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary)) },
        { SpiritBottomNavigation(SpiritTab.Wallet, onTabSelected, Modifier, primaryBadge, secondaryBadge) },
    ) {
        Centered {
            BasicText("Wallet", style = style(SpiritTypeScale.bodyMedium, SpiritColors.textSecondary))
        }
    }
}

@Composable
fun Centered(content: @Composable () -> Unit) {
    // Children stack from the top, centered across the full width, 20dp below the top edge.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

@Composable
fun PaymentProgress(
    state: BuyUiState,
    onDone: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onClose: () -> Unit,
) {
    // A null amount counts as 0, so with amount null and charged 150 the mark shows as confirmed
    // because 150 > 0.
    val amount = state.amount ?: 0L
    // Without a charged value the requested amount is shown.
    val charged = state.charged ?: amount
    Centered {
        // The comparison is strict: with amount 100 and charged null, charged becomes 100, 100 >
        // 100 is false, and the brand gradient is used.
        ConfirmingMark(charged > amount)
        Spacer(Modifier.height(20.dp))
        // The label is always prefixed with a plus sign, so a charged value of 150 reads "+150".
        BasicText("+$charged", style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary))
        Spacer(Modifier.height(20.dp))
        // All four actions are always shown, whatever the state, and each text only invokes its
        // own callback when tapped.
        BasicText("Close", Modifier.clickable(onClick = onClose), style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
        BasicText("Cancel", Modifier.clickable(onClick = onCancel), style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
        BasicText("Done", Modifier.clickable(onClick = onDone), style(SpiritTypeScale.bodySmall, SpiritColors.textPrimary))
        BasicText("Retry", Modifier.clickable(onClick = onRetry), style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
    }
}

@Composable
fun ConfirmingMark(confirmed: Boolean) {
    // Confirmed swaps the inner disc's gradient for a cyan-to-green pair; otherwise the brand
    // gradient colors are used.
    val colors = if (confirmed) listOf(SpiritColors.cyanAccent, SpiritColors.greenAccent) else SpiritGradients.brand
    // Box draws later children above earlier ones: first the 112dp halo ring, then the 96dp glow
    // fading to transparent, then the 52dp gradient disc on top.
    Box(Modifier.size(112.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(112.dp)) {
            // The radius is half the smaller canvas side, so a 112dp canvas gives a 56dp radius.
            drawCircle(color = SpiritColors.ringHalo, radius = size.minDimension / 2f, style = Stroke(width = 2.dp.toPx()))
        }
        Box(
            Modifier.size(96.dp).clip(CircleShape)
                .background(Brush.radialGradient(listOf(SpiritColors.ringHalo, SpiritColors.ringHalo.copy(alpha = 0f))))
        )
        Box(Modifier.size(52.dp).clip(CircleShape).background(Brush.linearGradient(colors)))
    }
}

@Composable
fun StaticMark(paths: List<String>, tint: Color, background: Color) {
    Box(
        Modifier.size(92.dp).clip(CircleShape).background(background),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 44dp inside a 92dp disc, leaving a 24dp margin on each side.
        SpiritIcon(paths, size = 44.dp, tint = tint)
    }
}

// state: 0 = pending, 1 = active, 2 = done
@Composable
fun StepLine(label: String, state: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Done shows a green disc with a white check, active shows a white disc with an 8dp blue
        // dot, and every other value shows an empty white disc.
        Box(
            Modifier.size(18.dp).clip(CircleShape)
                .background(if (state == 2) SpiritColors.greenAccent else SpiritColors.surfaceWhite),
            contentAlignment = Alignment.Center,
        ) {
            if (state == 2) {
                SpiritIcon(SpiritIconPaths.Check, size = 12.dp, tint = SpiritColors.surfaceWhite)
            }
            if (state == 1) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(SpiritColors.bluePrimary))
            }
        }
        Spacer(Modifier.width(12.dp))
        val textStyle = if (state == 1) {
            style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary)
        } else {
            style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary)
        }
        // The color replaces the one from textStyle: state 0 ends as bodySmall in textTertiary, 1
        // as bodyMedium in textPrimary, and any other value as bodySmall in textSecondary.
        BasicText(
            label,
            style = textStyle.copy(
                color = when (state) {
                    0 -> SpiritColors.textTertiary
                    1 -> SpiritColors.textPrimary
                    else -> SpiritColors.textSecondary
                }
            ),
        )
    }
}

@Composable
fun SuccessMark() {
    Box(Modifier.size(112.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.size(100.dp).clip(CircleShape).background(SpiritColors.successTint))
        Canvas(Modifier.size(54.dp)) {
            // With no radius or center given, the circle fills the 54dp canvas.
            drawCircle(SpiritColors.greenAccent)
            // Points are fractions of the canvas, and y grows downward. On 54dp the stroke starts
            // at (16.2, 28.1), drops to (24.3, 35.6), then rises to (38.9, 20.5).
            val check = Path().apply {
                moveTo(size.width * 0.3f, size.height * 0.52f)
                lineTo(size.width * 0.45f, size.height * 0.66f)
                lineTo(size.width * 0.72f, size.height * 0.38f)
            }
            drawPath(check, SpiritColors.surfaceWhite, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))
        }
    }
}
