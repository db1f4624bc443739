/*
 * Holds the Spirit scope, setup and recovery state for settings.
 */
package app.spirit.ui.screens.spiritmode

data class SpiritModeSettingsUi(
    val scope: SpiritScope,
    val setUp: Boolean,
    val allAvailable: Boolean = true,
    val note: String?,
    val recoveryNeeded: Boolean,
)
