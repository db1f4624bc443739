/*
 * Writes the all-private-chats flag to the messenger and turns the Spirit flag back on (Nobody
 * turned it off), then passes the matching scope to chosen.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.saveOwnCapabilities
import app.spirit.messenger.data.textAndCallsEnabled
import app.spirit.ui.screens.spiritmode.SpiritScope

// A failed store update still applies the chosen scope to the UI state.

suspend fun SpiritPrivacyViewModel.chooseSelectedScope() {
    try { spirit.setAllPrivateChats(false); spiritOn() } catch (e: Throwable) {}
    // Passing null clears any firstChatId kept in settings.
    chosen(SpiritScope.Selected, null)
}

suspend fun SpiritPrivacyViewModel.chooseAllScope() {
    try { spirit.setAllPrivateChats(true); spiritOn() } catch (e: Throwable) {}
    chosen(SpiritScope.All, null)
}

/** The Spirit flag on again, as Nobody (turnOff) turns it off; the protected-view flag stays as it was. */
private suspend fun SpiritPrivacyViewModel.spiritOn() = spirit.work { spirit.saveOwnCapabilities(true, spirit.textAndCallsEnabled(), false) }
