/*
 * Turning Spirit Mode off from the privacy settings (PinChooserLambda6 launches it): this phone's
 * capability flags drop the Spirit flag and are shared with contacts, then the settings and the
 * card show Off.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.saveOwnCapabilities
import app.spirit.messenger.data.textAndCallsEnabled
import app.spirit.ui.screens.spiritmode.SpiritModeSettingsUi
import app.spirit.ui.screens.spiritmode.SpiritScope
import kotlinx.coroutines.flow.update

/** Turns Spirit Mode off; [ui] is the settings snapshot the choice was made from. */
suspend fun SpiritPrivacyViewModel.turnOff(ui: SpiritModeSettingsUi) {
    // The protected-view flag stays as it was; only the Spirit flag goes off.
    spirit.work { spirit.saveOwnCapabilities(false, spirit.textAndCallsEnabled(), false) }
    settings.value = ui.copy(scope = SpiritScope.Off)
    cards.update { it.copy(spiritStatus = "Off") }
}
