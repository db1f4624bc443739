/*
 * Every field has a default, so ScanUiState() yields the fixed title and hint, cameraAllowed null,
 * not busy, no message, Calm tone and finished false.
 */
package app.spirit.ui.screens.contacts

import app.spirit.ui.components.SpiritNoticeTone

data class ScanUiState(
    val title: String = "Scan QR code",
    val hint: String = "Point the camera at your friend's Spirit QR code.",
    val cameraAllowed: Boolean? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val tone: SpiritNoticeTone = SpiritNoticeTone.Calm,
    val finished: Boolean = false,
)
