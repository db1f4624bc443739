/*
 * Immutable display text for a card, plus an openable flag and an optional titled notice.
 */
package app.spirit.ui.screens.conversation

data class ProtectedCardUi(
    val title: String,
    val details: String,
    val footer: String,
    val openable: Boolean,
    val notice: String? = null,
    val noticeTitle: String? = null
)
