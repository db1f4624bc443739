/*
 * Writes the all-private-chats flag to the messenger, then passes the matching scope to chosen.
 */
package app.spirit.messenger.ui

import app.spirit.ui.screens.spiritmode.SpiritScope

// A failed store update still applies the chosen scope to the UI state.

suspend fun SpiritPrivacyViewModel.chooseSelectedScope() {
    try { spirit.setAllPrivateChats(false) } catch (e: Throwable) {}
    // Passing null clears any firstChatId kept in settings.
    chosen(SpiritScope.Selected, null)
}

suspend fun SpiritPrivacyViewModel.chooseAllScope() {
    try { spirit.setAllPrivateChats(true) } catch (e: Throwable) {}
    chosen(SpiritScope.All, null)
}
