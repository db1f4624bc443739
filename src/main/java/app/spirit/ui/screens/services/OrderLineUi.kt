/*
 * One message in an order's thread; outgoing marks lines the user sent.
 */
package app.spirit.ui.screens.services

data class OrderLineUi(
    val id: String, val text: String, val outgoing: Boolean, val time: String,
    val status: String?,
)
