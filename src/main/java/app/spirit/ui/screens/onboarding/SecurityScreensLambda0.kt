/*
 * Draws one settings-style row: the sentence about saving the backup password takes all spare
 * width, a 12dp gap follows, and a SpiritToggle sits at the end, both centered vertically. The row
 * only reads its three constructor values and never changes them. A flip of the toggle goes
 * straight to onCheckedChange, so the caller must pass the new value back as checked for the
 * switch to move.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritToggle
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

class SecurityScreensLambda0(
    val onCheckedChange: (Boolean) -> Unit,
    val checked: Boolean,
    val enabled: Boolean,
) {
    @Composable
    fun ColumnScope.Content() {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BasicText(
                            text = "I've saved my backup password",
                            modifier = Modifier.weight(1f),
                            style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary),
                        )
                        Spacer(Modifier.width(12.dp))
                        SpiritToggle(checked, onCheckedChange, "I've saved my backup password", enabled = enabled)
                    }
                }
}
