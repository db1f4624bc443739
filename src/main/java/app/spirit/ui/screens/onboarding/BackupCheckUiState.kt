/*
 * Holds a backup password check: the input, a checking flag, the result and the wait text.
 */
package app.spirit.ui.screens.onboarding

data class BackupCheckUiState(
    val password: String,
    val checking: Boolean,
    val result: Boolean?,
    val wait: String?,
) {
    /**
     * Leaves out the password and wait text, so only the two flags reach logs.
     */
    override fun toString(): String =
        "BackupCheckUiState(checking=$checking, result=$result)"
}
