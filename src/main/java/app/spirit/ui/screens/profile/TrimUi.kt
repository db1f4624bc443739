/*
 * Video trim state: clip length and chosen start in milliseconds, an optional preview frame, busy
 * and error status, and a note shown to the user.
 */
package app.spirit.ui.screens.profile

import androidx.compose.ui.graphics.AndroidImageBitmap

data class TrimUi(
    val durationMs: Long,
    val startMs: Long,
    val frame: AndroidImageBitmap?,
    val busy: Boolean = false,
    val error: String? = null,
    val note: String = "Gallery videos can be up to 30 seconds. Drag to choose where they start.",
)
