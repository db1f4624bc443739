/*
 * Pairs the protect-by-default switch with its default protection settings.
 */
package app.spirit.ui.screens.spiritmode

data class ProtectedMediaSettingsUi(
    val protectByDefault: Boolean,
    val defaults: ProtectedDefaultsUi,
)
