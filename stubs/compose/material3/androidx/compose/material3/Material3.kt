// Stand-in for Jetpack Compose Material 3 (androidx.compose.material3): the few pieces the app
// calls, emitting the same recorded nodes as foundation.
package androidx.compose.material3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

val LocalContentColor = staticCompositionLocalOf { Color.Black }

@Composable fun Text(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified, style: TextStyle = TextStyle.Default) =
    BasicText(text, modifier, style.copy(color = if (color == Color.Unspecified) style.color else color))

@Composable fun Switch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val m = if (onCheckedChange != null) modifier.clickable(enabled = enabled, role = Role.Switch) { onCheckedChange(!checked) } else modifier
    Composer.current.emit("Switch", m, null) { it.extras["checked"] = checked }
}

@Composable fun OutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
    Row(modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick), content = content)

/** An icon node; its description is recorded for the finder. */
@Composable fun Icon(imageVector: androidx.compose.ui.graphics.vector.ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    Composer.current.emit("Icon", modifier, null) { n -> n.extras["icon"] = imageVector; if (contentDescription != null) n.extras["contentDescription"] = contentDescription }
}

class ColorScheme(val primary: Color, val onPrimary: Color, val surface: Color, val onSurface: Color, val onSurfaceVariant: Color, val error: Color)
class Typography(val bodySmall: TextStyle, val bodyMedium: TextStyle, val bodyLarge: TextStyle, val labelLarge: TextStyle, val titleMedium: TextStyle)

/** The baseline light Material theme (the app draws with its own palette; these values are only what MaterialTheme reads return). */
object MaterialTheme {
    private val scheme = ColorScheme(Color(0xFF6750A4), Color.White, Color(0xFFFEF7FF), Color(0xFF1D1B20), Color(0xFF49454F), Color(0xFFB3261E))
    private val type = Typography(TextStyle(fontSize = 12.sp), TextStyle(fontSize = 14.sp), TextStyle(fontSize = 16.sp), TextStyle(fontSize = 14.sp), TextStyle(fontSize = 16.sp))
    val colorScheme: ColorScheme @Composable get() = scheme
    val typography: Typography @Composable get() = type
}
