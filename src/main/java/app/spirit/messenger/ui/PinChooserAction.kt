/*
 * The Spirit Mode settings' scope choice: shows the chosen scope at once and stores whether all
 * private chats are covered.
 */
package app.spirit.messenger.ui

import androidx.navigation.NavHostController
import app.spirit.ui.screens.spiritmode.SpiritScope
import kotlinx.coroutines.launch

class PinChooserAction(
    private val model: SpiritPrivacyViewModel,
    private val controller: NavHostController,
    private val classId: Int,
) : (SpiritScope) -> Unit {
    override fun invoke(scope: SpiritScope) {
        model.chosen(scope, null)
        if (scope != SpiritScope.Off) {
            model.scope.launch { runCatching { model.spirit.setAllPrivateChats(scope == SpiritScope.All) } }
        }
    }
}
