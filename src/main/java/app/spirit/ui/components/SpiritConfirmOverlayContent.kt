/*
 * Holds every argument of one SpiritConfirmOverlay call, including the visibility and danger flags
 * and an optional column-scoped body, and renders the overlay with them whenever invoked.
 */
package app.spirit.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class SpiritConfirmOverlayContent(
    private val title: String,
    private val message: String,
    private val confirmText: String,
    private val onConfirm: () -> Unit,
    private val onDismiss: () -> Unit,
    private val modifier: Modifier,
    private val visible: Boolean,
    private val isDanger: Boolean,
    private val body: (@Composable ColumnScope.() -> Unit)?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments go by position, so the field order must follow SpiritConfirmOverlay's
        // parameters.
        SpiritConfirmOverlay(
            title,
            message,
            confirmText,
            onConfirm,
            onDismiss,
            modifier,
            visible,
            isDanger,
            extraContent = body
        )
    }
}
