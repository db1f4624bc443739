/*
 * The category request form's submit, which the screens' action hub calls on its view model: the
 * suggestion goes to the market for review.
 */
package app.spirit.messenger.data

import app.spirit.messenger.ui.CategoryRequestViewModel
import app.spirit.messenger.ui.marketMessage
import app.spirit.ui.screens.services.CategoryRequestUi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Sends the category request form (trimmed) to the market; the form then shows as sent, or keeps
 * its text with the market's error.
 */
suspend fun CategoryRequestViewModel.submit(value: CategoryRequestUi) {
    try {
        market.io {
            market.client.requestCategory(value.name.trim(), value.description.trim(), value.expected.trim(), value.reason.trim())
        }
        state.update { it.copy(busy = false, sent = true) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        state.update { it.copy(busy = false, error = e.marketMessage()) }
    }
}
