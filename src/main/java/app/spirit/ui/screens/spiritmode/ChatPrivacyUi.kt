/*
 * Holds the privacy statuses shown for one chat, with each status kept as display text.
 */
package app.spirit.ui.screens.spiritmode

data class ChatPrivacyUi(
    val username: String,
    val chatLockStatus: String = "Off",
    val spiritStatus: String = "Off",
    val privacyModeStatus: String = "Off",
    val protectedStatus: String = "On",
    val chatLockAvailable: Boolean = true,
)
