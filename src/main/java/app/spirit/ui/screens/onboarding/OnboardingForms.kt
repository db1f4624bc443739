/*
 * Form pieces the onboarding screens in VerifyScreens.kt share: the PIN form, a stack of action
 * buttons and a selectable choice row. Like the screens, they keep no state: input and taps go out
 * through the lambdas they are given.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritButton
import app.spirit.ui.components.SpiritErrorSlot
import app.spirit.ui.components.SpiritField
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style
import app.spirit.ui.icons.SpiritIcon

/**
 * A PIN form: heading, masked number field, an optional switch (shown only when [onSaveChange] is
 * given), the error, the continue button (loading and locked while [busy]) and the caller's extra
 * content below it.
 */
@Composable
fun PinFormLayout(
    title: String,
    continueLabel: String,
    pin: String,
    onPinChange: (String) -> Unit,
    onContinue: () -> Unit,
    saveSelected: Boolean,
    onSaveChange: ((Boolean) -> Unit)?,
    error: String?,
    busy: Boolean,
    customContent: @Composable ColumnScope.() -> Unit = {},
) {
    Column(Modifier.fillMaxWidth()) {
        BasicText(title, Modifier.semantics { heading() }, style = style(SpiritTypeScale.display, SpiritColors.textPrimary))
        Spacer(Modifier.height(16.dp))
        SpiritField(
            label = "App PIN",
            value = pin,
            onValueChange = onPinChange,
            enabled = !busy,
            visualTransformation = PasswordVisualTransformation(),
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done,
            onImeAction = onContinue,
        )
        if (onSaveChange != null) {
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = saveSelected, onCheckedChange = onSaveChange, enabled = !busy)
                BasicText("Save", Modifier.padding(start = 8.dp), style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
            }
        }
        SpiritErrorSlot(error)
        Spacer(Modifier.height(16.dp))
        SpiritButton(continueLabel, onClick = onContinue, loading = busy, enabled = !busy)
        customContent()
    }
}

/** The screen's buttons stacked full width with 8dp between them. */
@Composable
fun SpiritActionBar(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth().padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** A tappable choice row; the selected one carries a check mark and the selected semantics. */
@Composable
fun SpiritSelectableRow(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    SpiritListRow(
        label,
        modifier.semantics { this.selected = selected },
        onClick = onClick,
        trailing = if (selected) ({ SpiritIcon(SpiritIconPaths.Check, tint = SpiritColors.bluePrimary) }) else null,
    )
}
