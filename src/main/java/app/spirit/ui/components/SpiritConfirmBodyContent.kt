/*
 * Lays out the body of a confirmation dialog inside a column: title, message, optional extra
 * content, one confirm button and a Cancel button. It implements the column-scoped content type,
 * so the caller's ColumnScope arrives as the parameter of invoke and is handed on to the extra
 * slot. The isDanger flag, fixed at construction, picks the danger or the primary style for the
 * confirm button.
 */
package app.spirit.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

private class SpiritConfirmBodyContent(
    private val title: String,
    private val message: String,
    private val extra: (@Composable ColumnScope.() -> Unit)?,
    private val isDanger: Boolean,
    private val confirmText: String,
    private val confirmEnabled: Boolean,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The test tag lets UI tests find the title node, and mergeDescendants set to false keeps
        // it from absorbing the semantics of its children.
        BasicText(
            text = title,
            modifier = Modifier.fillMaxWidth().semantics(
                mergeDescendants = false,
                properties = { testTag = UiTestTags.ConfirmOverlayTitle }),
            style = style(SpiritTypeScale.title, SpiritColors.textPrimary))
        Spacer(Modifier.height(8.dp))
        BasicText(
            text = message,
            modifier = Modifier.fillMaxWidth(),
            style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
        // Without extra, the message and the confirm button are 20dp apart; with it, 16dp sits
        // above the extra block and 20dp below it.
        if (extra != null) {
            Spacer(Modifier.height(16.dp))
            extra(scope)
        }
        Spacer(Modifier.height(20.dp))
        if (isDanger) {
            // In this branch, clicks reach onConfirm only while confirmEnabled is true, in
            // addition to passing the enabled flag.
            SpiritDangerButton(
                text = confirmText,
                onClick = { if (confirmEnabled) onConfirm() },
                modifier = Modifier.fillMaxWidth(),
                enabled = confirmEnabled,
            )
        } else {
            SpiritPrimaryButton(
                text = confirmText,
                onClick = onConfirm,
                enabled = confirmEnabled,
            )
        }
        Spacer(Modifier.height(12.dp))
        SpiritSecondaryButton(
            text = "Cancel",
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
