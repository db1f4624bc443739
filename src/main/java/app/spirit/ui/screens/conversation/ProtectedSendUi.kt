/*
 * Immutable state of the protected-media send options, changed only through copy. The companion
 * lists pair each selectable value with the label shown for it.
 */
package app.spirit.ui.screens.conversation

data class ProtectedSendUi(
    val download: Boolean,
    val viewers: Int,
    val views: Int,
    val seconds: Int,
    val deleteAfterFinal: Boolean,
    val strict: Boolean,
    val confirmingDownload: Boolean,
) {
    companion object {
        val VIEWER_CHOICES = listOf(1 to "Only the recipient", 2 to "2 viewers allowed", 3 to "3 viewers allowed")
        /**
         * Value 0 is paired with the until-expiry label rather than a count.
         */
        val VIEW_CHOICES = listOf(1 to "Once", 2 to "Twice", 3 to "3 times", 0 to "Until it expires")
        val SECOND_CHOICES = listOf(5, 10, 15, 30, 60)
    }
}
