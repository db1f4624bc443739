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

val LocalContentColor = staticCompositionLocalOf { Color.Black }

@Composable fun Text(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified, style: TextStyle = TextStyle.Default) =
    BasicText(text, modifier, style.copy(color = if (color == Color.Unspecified) style.color else color))

@Composable fun Switch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val m = if (onCheckedChange != null) modifier.clickable(enabled = enabled, role = Role.Switch) { onCheckedChange(!checked) } else modifier
    Composer.current.emit("Switch", m, null) { it.extras["checked"] = checked }
}

@Composable fun OutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
    Row(modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick), content = content)
