/*
 * Spirit Mode checks the settings screens and their function references call and no file declared.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.messenger.spiritmode.SpiritSessionState

/** Whether Spirit Mode must be recovered on this phone (its keys were invalidated) before it opens again. */
fun spiritRecoveryNeeded(): Boolean = SpiritModeRuntime.sessions.state == SpiritSessionState.RECOVERY_REQUIRED
