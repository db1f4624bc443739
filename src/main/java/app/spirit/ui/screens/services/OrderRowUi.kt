/*
 * Compact summary of one order, with fewer fields than OrderDetailUi plus an unread flag.
 */
package app.spirit.ui.screens.services

data class OrderRowUi(
    val id: String,
    val title: String,
    val alias: String,
    val status: String,
    val price: String,
    val unread: Boolean,
)
