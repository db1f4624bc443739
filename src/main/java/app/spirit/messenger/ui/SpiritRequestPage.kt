/*
 * Holds the request page state: an optional request and received item plus activation and setup
 * flags, defaulting to empty and false.
 */
package app.spirit.messenger.ui

import app.spirit.ui.screens.spiritmode.SpiritReceivedUi
import app.spirit.ui.screens.spiritmode.SpiritRequestUi

data class SpiritRequestPage(
    val request: SpiritRequestUi? = null,
    val received: SpiritReceivedUi? = null,
    val activated: Boolean = false,
    val needsSetUp: Boolean = false,
)
