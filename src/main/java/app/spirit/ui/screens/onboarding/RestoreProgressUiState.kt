/*
 * Restore screen state, starting with a finding-backup message and slow unset.
 */
package app.spirit.ui.screens.onboarding

data class RestoreProgressUiState(
    val progress: String = "Finding your backup…",
    val slow: Boolean = false,
)
