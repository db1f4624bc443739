// Stand-in for Compose foundation's context menu (androidx.compose.foundation.contextmenu): the menu's
// colors and the scope a builder fills with item composables, which Content draws in a column.
package androidx.compose.foundation.contextmenu

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.graphics.Color

class ContextMenuColors(
    val backgroundColor: Color,
    val textColor: Color,
    val iconColor: Color,
    val disabledTextColor: Color,
    val disabledIconColor: Color,
)

class ContextMenuScope {
    val composables = ArrayList<@Composable (ContextMenuColors) -> Unit>()

    @Composable
    fun `Content$foundation`(colors: ContextMenuColors, composer: GapComposer, changed: Int) {
        Column { composables.forEach { it(colors) } }
    }
}
