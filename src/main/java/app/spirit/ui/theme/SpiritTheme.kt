/*
 * Supplies Figtree typography and selection colors. `style` turns a SpiritTypeSpec and a color
 * into a TextStyle that drops font padding and centers text within its line height. SpiritTheme
 * wraps content so that text selection uses the primary blue.
 */
package app.spirit.ui.theme

import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformParagraphStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit

import app.spirit.messenger.staging.R

/**
 * Only the Normal, Medium, SemiBold and Bold weights are bundled, so Compose's font matching maps
 * any other weight in a spec onto one of these four.
 */
val FigtreeFamily = FontFamily(
    Font(R.font.figtree_regular, FontWeight.Normal),
    Font(R.font.figtree_medium, FontWeight.Medium),
    Font(R.font.figtree_semibold, FontWeight.SemiBold),
    Font(R.font.figtree_bold, FontWeight.Bold),
)

/** Builds a Figtree text style from [spec] in the given [color]. */
fun style(spec: SpiritTypeSpec, color: Color): TextStyle = TextStyle(
    fontFamily = FigtreeFamily,
    fontSize = TextUnit(spec.size),
    fontWeight = spec.weight,
    letterSpacing = TextUnit(spec.tracking),
    lineHeight = TextUnit(spec.lineHeight),
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
    color = color,
)

/** Builds a Figtree text style from this spec in the given [color]. */
@JvmName("styleOf") fun SpiritTypeSpec.style(color: Color): TextStyle = style(this, color)

/** Provides the app's text selection colors to [content]. */
@Composable
fun SpiritTheme(content: @Composable () -> Unit) {
    // The handle uses the solid primary blue, and the highlight uses the same blue at 22% alpha so
    // the selected text stays readable.
    val selection = TextSelectionColors(
        handleColor = SpiritColors.bluePrimary,
        backgroundColor = SpiritColors.bluePrimary.copy(alpha = 0.22f),
    )
    // Only the selection colors are overridden; every other composition local reaches the content
    // unchanged from the caller.
    CompositionLocalProvider(
        LocalTextSelectionColors provides selection,
        content = content,
    )
}
