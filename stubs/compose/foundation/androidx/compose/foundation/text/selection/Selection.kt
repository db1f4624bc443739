// Stand-in for Jetpack Compose foundation text selection colors (androidx.compose.foundation.text.selection).
package androidx.compose.foundation.text.selection

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

class TextSelectionColors(val handleColor: Color, val backgroundColor: Color)

val LocalTextSelectionColors = staticCompositionLocalOf { TextSelectionColors(Color(0xFF4286F4), Color(0x664286F4)) }
