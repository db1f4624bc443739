package app.spirit.ui.screens.contacts

import androidx.compose.ui.graphics.AndroidImageBitmap

/** One conversation row. */
data class ChatRowUi(
    val contactId: String,
    val username: String,
    val preview: String,
    val time: String,
    val unread: Int,
    val locked: Boolean,
    val photo: AndroidImageBitmap?,
    val spirit: Boolean,
)
