/*
 * Renders a single SavedTick from the three stored values, passing changes back through
 * onSavedChange.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.runtime.Composable

class SecurityScreensLambda1(
    val saved: Boolean,
    val onSavedChange: (Boolean) -> Unit,
    val enabled: Boolean,
) {
    @Composable
    fun Content() {
                SavedTick(saved, onSavedChange, enabled = enabled)
            }
}
