/*
 * Holds the state of a protected-media send screen: the protection settings, the preview and the
 * flags for open options, download confirmation and sending.
 */
package app.spirit.ui.screens.spiritmode

import androidx.compose.ui.graphics.AndroidImageBitmap

data class ProtectedSendV2Ui(
    val `protected`: Boolean,
    val viewers: Int,
    val seconds: Int,
    val views: Int,
    val download: Boolean,
    val video: Boolean,
    val preview: AndroidImageBitmap?,
    val recipientWarning: String? = null,
    val cutTo30: Boolean,
    val optionsOpen: Boolean,
    val confirmingDownload: Boolean,
    val sending: Boolean = false,
) {
    /**
     * Viewer and view choices pair the stored number with its label, while second choices are
     * plain numbers.
     */
    companion object {
        val VIEWER_CHOICES = listOf(1 to "1 person", 2 to "Up to 2", 3 to "Up to 3")
        val SECOND_CHOICES = listOf(5, 10, 15, 30, 60)
        val VIEW_CHOICES = listOf(1 to "Once", 2 to "Twice", 3 to "3 times")
    }
}
