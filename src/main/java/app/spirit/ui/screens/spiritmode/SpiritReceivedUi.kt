package app.spirit.ui.screens.spiritmode

import androidx.compose.ui.graphics.AndroidImageBitmap

/** State of the screen that shows a received spirit photo. */
data class SpiritReceivedUi(
    /** Who sent it. */
    val username: String,
    val on: Boolean,
    /** The decoded photo, or null while it isn't available. */
    val photo: AndroidImageBitmap?,
    val busy: Boolean,
    val error: String?,
)
