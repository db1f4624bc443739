/*
 * Holds the order-start screen state: a busy flag, errors and an optional pin.
 */
package app.spirit.ui.screens.services

data class OrderStartUi(
    val busy: Boolean = false,
    val error: String? = null,
    val pin: String? = null,
    val pinError: String? = null,
)
