/*
 * Holds a chat's Spirit state, including lock, verification, the peer's request and recovery.
 */
package app.spirit.ui.screens.spiritmode

data class SpiritChatUi(
    val protects: Boolean = true,
    val locked: Boolean,
    val relocked: Boolean = false,
    val on: Boolean,
    val verifying: Boolean = false,
    val message: String? = null,
    val theirRequestOn: Boolean?,
    val recoveryNeeded: Boolean = false,
)
