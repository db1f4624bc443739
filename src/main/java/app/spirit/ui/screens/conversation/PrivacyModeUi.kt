/*
 * Privacy-mode screen state; only their request flag and history line are nullable.
 */
package app.spirit.ui.screens.conversation

data class PrivacyModeUi(
    val active: Boolean,
    val waitingForThem: Boolean,
    val myRequestOn: Boolean,
    val theirRequestOn: Boolean?,
    val canRequest: Boolean,
    val historyLine: String?,
)
